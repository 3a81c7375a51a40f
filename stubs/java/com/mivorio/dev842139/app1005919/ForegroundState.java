package com.mivorio.dev842139.app1005919;

import android.content.Context;

/**
 * Stand-in for the foreground and background hooks of the left-out ad and analytics SDKs: nothing
 * is reported.
 */
final class ForegroundState {
    static void onForeground() {
    }

    static void onBackground(Context context) {
    }
}
