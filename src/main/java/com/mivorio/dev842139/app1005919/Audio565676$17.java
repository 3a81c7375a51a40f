package com.mivorio.dev842139.app1005919;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio565676 outer;
    final AudioItem item;
    
    // Constructor
    TrackInfoCallback(Audio565676 out, AudioItem audioItem /** item to show info about */) {
        item = audioItem;
        outer = out;
    }

    // TrackInfoListener
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so both never stay open together.
        outer.removeDialog(3);

        outer.finishTrackInfoRequest();
        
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
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;

        // All fields are set first so updateTrackInfo and prepareTrackInfoDialog read this track's
        // values.
        outer.updateTrackInfo();

        outer.showingTrackInfo = true;
        
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
