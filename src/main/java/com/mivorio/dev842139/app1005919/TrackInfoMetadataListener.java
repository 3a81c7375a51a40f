/*
 * Receives the result of an HtmlFetchTask for one track: fetched metadata goes to
 * Audio565671.showTrackInfo together with that track, and some error messages are kept in
 * lastBadHtml.
 */
package com.mivorio.dev842139.app1005919;

final class TrackInfoMetadataListener implements HtmlFetchTask.Listener {
    final Audio565671 outer;
    final AudioItem item;
    
    // Constructor
    TrackInfoMetadataListener(Audio565671 out, AudioItem audioItem /** item to show info about */) {
        item = audioItem;
        outer = out;
    }

    // HtmlFetchTask.Listener
    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        // The item captured at construction is passed along, so the info shown belongs to the
        // track the fetch was started for.
        outer.showTrackInfo(item, metadata);
    }

    // HtmlFetchTask.Listener
    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 record the message. Any other code is dropped and leaves the
        // previous lastBadHtml in place.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = message;
        }
    }
}
