package com.mivorio.dev842139.app1005919;

/**
 * Receives the track info and shows the details dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Audio565661 owner;
    final AudioItem item;

    /**
     * Constructor for this Callback
     * @param owner The owner which is to receive the info
     * @param item The AudioItem requested
     */
    TrackInfoCallback(Audio565661 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.finishTrackLookup();
        owner.detailTitle = item.title;
        // A null result still shows the details, with artist, album and genre blank.
        if (trackInfo != null) {
            owner.detailArtist = trackInfo.artist;
            owner.detailAlbum = trackInfo.album;
            owner.detailGenre = trackInfo.genre;
        } else {
            owner.detailArtist = "";
            owner.detailAlbum = "";
            owner.detailGenre = "";
        }
        owner.detailComment = "";
        owner.detailDescription = item.description;
        owner.updateDetailsViews();
        // Fields and views are filled before detailsReady is set and the dialog is shown.
        owner.detailsReady = true;
        owner.refreshDetails();
        owner.showDialog(2);
    }

}
