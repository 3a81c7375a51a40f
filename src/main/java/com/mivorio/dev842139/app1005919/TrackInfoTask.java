/*
 * Base for background metadata lookups. A subclass does the work in doInBackground, then AsyncTask
 * hands the result to the callback on the main thread, or calls onCancelled instead if the task
 * was cancelled. The static read method turns a MediaMetadataRetriever's tags into one
 * TrackMetadata.
 */
package com.mivorio.dev842139.app1005919;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's metadata off the main thread and reports it to the callback.
 *
 * @param <P> what names the track
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final TrackMetadataCallback callback;

    protected TrackInfoTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A null result from a subclass is passed on unchanged.
        callback.onComplete(metadata);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }

    /**
     * @return the tags and bitrate the retriever found, or TrackMetadata.empty() when there are none
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        StringBuilder tags = new StringBuilder();
        for (int key : new int[] {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR}) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                // Tags that are present join in artist, album, year order with ", "; e.g. artist
                // "A" and year "2001" with no album give "A, 2001".
                tags.append(tags.length() > 0 ? ", " : "").append(value);
            }
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (tags.length() == 0 && bitrate == null) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata(tags.toString());
        // The retriever reports bitrate in bits per second and it is stored in kilobits, e.g.
        // "128000" becomes 128; tags without a bitrate leave 0.
        metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return metadata;
    }
}
