/*
 * A TrackInfoTask that reads one packed asset's tags on the background thread through
 * MediaMetadataRetriever and the inherited read, and turns any runtime failure into
 * TrackMetadata.empty().
 */
package com.mivorio.dev842139.app1005919;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags and bitrate of an audio file among the app's assets.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetMetadataTask(TrackMetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is used; the start offset and length pick the track's bytes out of the
            // packed asset file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                // Runs on success and failure alike, releasing the retriever before the descriptor
                // is closed.
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
