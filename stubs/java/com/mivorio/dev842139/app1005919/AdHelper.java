package com.mivorio.dev842139.app1005919;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's helper: no ad is loaded and the container stays empty.
 */
final class AdHelper {
    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void reset() {
    }
}
