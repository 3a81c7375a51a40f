/*
 * Both methods return the given uri unchanged, whatever the request code, so callers get the same
 * instance back.
 */
package com.mivorio.dev842139.app1005919;

import android.net.Uri;

/**
 * Gives the uri that a link hands to another app.
 */
final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * @param requestCode the caller's code for the kind of link; the uri is handed on as it is
     */
    static Uri buildUri(Uri uri, int requestCode) {
        return uri;
    }

    static Uri resolveUri(Uri uri) {
        return uri;
    }
}
