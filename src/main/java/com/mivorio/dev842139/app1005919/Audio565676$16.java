package com.mivorio.dev842139.app1005919;

final class TrackInfoMetadataListener implements MetadataFetchTask.Listener {
    final Audio565676 outer;
    final AudioItem item;
    
    // Constructor
    TrackInfoMetadataListener(Audio565676 out, AudioItem audioItem /** item to show info about */) {
        item = audioItem;
        outer = out;
    }

    // MetadataFetchTask.Listener
    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        outer.handleTrackMetadata(item, metadata);
    }

    // MetadataFetchTask.Listener
    @Override
    public final void onMetadataError(String message, int errorCode) {
        // Only error codes -3 and -1 record the message. Any other code is dropped and leaves the
        // previous metadataErrorMessage in place.
        if (errorCode == -3 || errorCode == -1) {
            outer.metadataErrorMessage = message;
        }
    }
}
