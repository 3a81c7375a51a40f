/*
 * Resolves theme attributes to resource ids and colours, and derives text and off-state colours
 * from a colour's channels. getThemeColor applies a theme overlay before the lookup, so it reads
 * colorPrimary as that theme defines it.
 */
package com.mivorio.dev842139.app1005919;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme attribute lookups and the colours the controls take from them.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return the resource the theme attribute names, or 0
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final value; an attribute that does not
        // resolve gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return the colour of the theme attribute, or 0
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour given as a resource reference is loaded through ContextCompat; an inline colour
        // value is held in data itself.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * @return the primary colour under the given theme overlay
     */
    static int getThemeColor(Context context, int themeResId) {
        return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * @return black on a light colour, white on a dark one
     */
    static int getContrastColor(int color) {
        // Weighted sum of the channels, scaled to 0..1. For example, yellow (255, 255, 0) gives
        // about 0.89 and so black text, while pure red gives 0.299 and so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * @return the on colour at reduced alpha, for controls that are off
     */
    static int getSecondaryColor(int themeColor, int onColor) {
        // Keeps the RGB of onColor and sets its alpha to 0x80, e.g. 0xFFFFFFFF becomes 0x80FFFFFF.
        return (onColor & 0x00FFFFFF) | 0x80000000;
    }
}
