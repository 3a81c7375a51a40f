package com.mivorio.dev842139.app1005919;

import android.app.Activity;

/**
 * Stand-in for the ad network's state: no ads are ever loaded.
 */
final class AdStateHelper {
    static final int NO_ADS_LOADED = 0;

    static int getAdState(Activity activity) {
        return NO_ADS_LOADED;
    }
}
