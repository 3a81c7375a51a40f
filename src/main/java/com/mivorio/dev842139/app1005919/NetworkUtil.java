/*
 * Static checks that use the application context from MivorioApplication. Connectivity asks the
 * ConnectivityManager for an active, connected network, and the cache check uses the same test.
 * Auto-download reads the "auto_download" default preference, which is false when never set.
 */
package com.mivorio.dev842139.app1005919;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state and the download settings, through the application's context.
 */
final class NetworkUtil {
    private NetworkUtil() {
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isCacheAllowed() {
        return isAvailable();
    }

    static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getContext()).getBoolean("auto_download", false);
    }
}
