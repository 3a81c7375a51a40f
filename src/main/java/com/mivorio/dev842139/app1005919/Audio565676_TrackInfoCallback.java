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
        // Dialog 3 is removed before dialog 2 is shown, so both never stay open together.
        outer.removeDialog(3);

        outer.pendingTrackItem = null;

        outer.trackInfoTask = null;
        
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // All fields are set first so the dialog reads this track's
        // values.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        
        outer.showDialog(2);
    }
}
