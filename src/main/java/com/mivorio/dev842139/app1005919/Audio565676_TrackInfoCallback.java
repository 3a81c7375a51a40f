/*
 * TrackTagsListener for one AudioItem that closes Audio565671's progress dialog, copies the item's
 * title and description plus any tags into the activity's track info fields, and opens
 * D_TRACK_INFO.
 */
package com.mivorio.dev842139.app1005919;

final class Audio565676_TrackInfoCallback implements TrackTagsListener {
    final Audio565671 outer;
    final AudioItem item;
    
    // Constructor
    Audio565676_TrackInfoCallback(Audio565671 out, AudioItem audioItem /** item to show info about */) {
        item = audioItem;
        outer = out;
    }

    // TrackTagsListener
    @Override
    public final void onTagsRead(TrackTags info) {
        // The progress dialog is removed before the track info dialog is shown, so both never stay
        // open together.
        outer.removeDialog(Audio565671.D_PROGRESS);

        // Clearing pendingTrackItem and trackInfoTask tells the activity that no request is
        // running any more.
        outer.pendingTrackItem = null;

        outer.trackInfoTask = null;
        
        // The title always comes from the item, never from the tags.
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            // A null info clears these fields so values from an earlier track do not linger.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is not part of the tags, so it is blanked for every track.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // All fields are set first so the dialog reads this track's
        // values.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        
        outer.showDialog(Audio565671.D_TRACK_INFO);
    }
}
