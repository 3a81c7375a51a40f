package com.mivorio.dev842139.app1005919;

/**
 * Receives the track info and shows the details dialog.
 */
final class TrackInfoCallback implements TrackTagsListener {

    final Audio565671 owner;
    final AudioItem item;

    /**
     * Constructor for this Callback
     * @param owner The owner which is to receive the info
     * @param item The AudioItem requested
     */
    TrackInfoCallback(Audio565671 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTagsRead(TrackTags trackInfo) {
        // The progress dialog is removed before the track info dialog is shown.
        owner.removeDialog(Audio565671.D_PROGRESS);
        owner.pendingTrackItem = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the details, with artist, album and year blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Fields and views are filled before showingTrackInfo is set and the dialog is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio565671.D_TRACK_INFO);
    }

}
