package com.mivorio.dev842139.app1005919;

/**
 * Listener for HtmlFetchTask
 *
 */
final class MetadataCallback implements HtmlFetchTask.Listener {

    final Audio565671 owner;
    final AudioItem item;

    /**
     * Constructor for this Callback
     * @param owner The owner which is to receive the metadata
     * @param item The AudioItem
     */
    MetadataCallback(Audio565671 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadataFetched(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String error, int code) {
        // Only codes -3 and -1 record the error on the owner; every other code is dropped.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = error;
        }
    }

}
