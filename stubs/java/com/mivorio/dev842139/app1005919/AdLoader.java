package com.mivorio.dev842139.app1005919;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader: no ad is loaded and the container stays empty.
 */
final class AdLoader {
    static void loadAds(Activity activity, LinearLayout container, AdConfig.Placement placement) {
    }
}
