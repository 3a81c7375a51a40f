/*
 * Runs a MediaMetadataRetriever on the first url passed to execute and returns what read finds, or
 * TrackMetadata.empty() if the retriever throws.
 */
package com.mivorio.dev842139.app1005919;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags and bitrate of an audio file at an http url.
 */
public class UrlMetadataTask extends TrackInfoTask<String> {
    public UrlMetadataTask(TrackMetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is used, and no request headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                // The retriever is released on every path, including a failed setDataSource.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
