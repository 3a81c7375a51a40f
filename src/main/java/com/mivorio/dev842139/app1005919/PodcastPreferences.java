/*
 * Reads the stream_type preference as a StreamType by its constant name, and returns STREAM when
 * the preference is unset.
 */
package com.mivorio.dev842139.app1005919;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings of the app's preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", null);
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return name != null ? StreamType.valueOf(name) : StreamType.STREAM;
    }
}
