/*
 * Static helpers give the app's display label, loaded through the package manager, and the
 * colorAccent value resolved from the current theme.
 */
package com.mivorio.dev842139.app1005919;

import android.content.Context;

/**
 * The app's own name and colour.
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * @return the application label
     */
    static String getAppTitle(Context context, int color) {
        // loadLabel yields a CharSequence, hence String.valueOf.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * @return the theme's accent colour
     */
    static int getAppTitleColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }
}
