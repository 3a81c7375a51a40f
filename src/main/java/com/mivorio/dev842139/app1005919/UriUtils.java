/*
 * Classifies URIs by scheme or prefix, and turns them into display text or a tel URI by dropping
 * the scheme and any leading "//".
 */
package com.mivorio.dev842139.app1005919;

import android.net.Uri;

/**
 * Kinds of links the web page screen handles, and their text for messages.
 */
final class UriUtils {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /**
     * @return whether the uri names a screen of this app, as {@code mivorio://Screen}
     */
    static boolean isAppUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * @return whether the uri is a page bundled with the app
     */
    static boolean isInternalUri(Uri uri) {
        // Compares the whole string, so a match needs the exact scheme and the exact casing of the
        // prefix.
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /**
     * @return the tel uri with the number alone, also for a {@code tel://number} link
     */
    static Uri getTelUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceFirst("^//", ""), null);
    }

    /**
     * @return the uri without its scheme, as a person reads it
     */
    static String getDisplayText(Uri uri) {
        return uri.getSchemeSpecificPart().replaceFirst("^//", "");
    }

    /**
     * @return the file name of a bundled page's display text
     */
    static String formatDisplayText(String text) {
        // lastIndexOf gives -1 when there is no slash, so the whole text is kept;
        // "help/about.html" gives "about.html".
        return text.substring(text.lastIndexOf('/') + 1);
    }
}
