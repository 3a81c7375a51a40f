package com.mivorio.dev842139.app1005919;

final class ShowTrackRunnable implements Runnable {

    final Audio565661 owner;
    final AudioItem item;

    ShowTrackRunnable(Audio565661 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows details with only title and description. Other fields are cleared so values from a
     * previous item do not remain.
     */
    public void run() {
        owner.removeDialog(3);
        owner.finishTrackLookup();
        owner.refreshDetails();
        owner.detailTitle = item.title;
        owner.detailArtist = "";
        owner.detailAlbum = "";
        owner.detailGenre = "";
        owner.detailComment = "";
        owner.detailDescription = item.description;
        owner.updateDetailsViews();
        owner.detailsReady = true;
        owner.showDialog(2);
    }

}
