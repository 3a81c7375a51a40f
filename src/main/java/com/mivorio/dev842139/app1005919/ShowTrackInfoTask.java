/*
 * Shows the track info dialog from the item's own title and description. It closes the progress
 * dialog, clears the pending lookup state on Audio565671 and fills the info fields, then opens
 * D_TRACK_INFO.
 */
package com.mivorio.dev842139.app1005919;

final class ShowTrackInfoTask implements Runnable {
    final Audio565671 outer;
    final AudioItem item;
    
    // Constructor
    ShowTrackInfoTask(Audio565671 out, AudioItem audioItem/**audioItem to show info about*/) {
        outer = out;
        item = audioItem;
    }
    
    // Runnable
    @Override
    public final void run() {
        outer.removeDialog(Audio565671.D_PROGRESS);

        outer.pendingTrackItem = null;

        outer.trackInfoTask = null;
        
        outer.trackInfoTitle = item.title;
        // This fallback has no fetched info, so these fields are cleared. Only title and
        // description show, and nothing from an earlier track remains.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        // The new text starts scrolled to the top.
        outer.trackInfoScrollY = 0;
        
        outer.showingTrackInfo = true;
        outer.showDialog(Audio565671.D_TRACK_INFO);
    }
}
