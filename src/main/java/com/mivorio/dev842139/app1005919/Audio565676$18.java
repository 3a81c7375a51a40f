package com.mivorio.dev842139.app1005919;

final class ShowTrackInfoTask implements Runnable {
    final Audio565676 outer;
    final AudioItem item;
    
    // Constructor
    ShowTrackInfoTask(Audio565676 out, AudioItem audioItem/**audioItem to show info about*/) {
        outer = out;
        item = audioItem;
    }
    
    // Runnable
    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.finishTrackInfoRequest();
        
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // This fallback has no fetched info, so these fields are cleared. Only title and
        // description show, and nothing from an earlier track remains.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        
        outer.updateTrackInfo();
        
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
