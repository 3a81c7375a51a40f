package com.mivorio.dev842139.app1005919;

/**
 * Callback for MetadataFetchTask
 *
 */
final class MetadataCallback implements MetadataFetchTask.Callback {

    final Audio565661 owner;
    final AudioItem item;

    /**
     * Constructor for this Callback
     * @param owner The owner which is to receive the metadata
     * @param item The AudioItem
     */
    MetadataCallback(Audio565661 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        owner.onMetadataReceived(item, metadata);
    }

    @Override
    public void onError(String error, int code) {
        // Only codes -3 and -1 record the error on the owner; every other code is dropped.
        if (code == -3 || code == -1) {
            owner.metadataError = error;
        }
    }

}
