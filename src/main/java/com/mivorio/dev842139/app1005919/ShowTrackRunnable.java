/*
 * A Runnable that closes the progress dialog, clears the pending request, and shows the track info
 * dialog using only the item's title and description. Artist, album, year and Shoutcast are left
 * blank, and the scroll position is reset to the top.
 */
package com.mivorio.dev842139.app1005919;

final class ShowTrackRunnable implements Runnable {

    final Audio565671 owner;
    final AudioItem item;

    ShowTrackRunnable(Audio565671 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public void run() {
        owner.removeDialog(Audio565671.D_PROGRESS);
        owner.pendingTrackItem = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio565671.D_TRACK_INFO);
    }

}
