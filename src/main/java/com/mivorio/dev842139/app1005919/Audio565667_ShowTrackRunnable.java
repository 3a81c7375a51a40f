/*
 * Fallback Runnable for one AudioItem that fills Audio565671's track info fields and opens
 * D_TRACK_INFO without any fetched tags.
 */
package com.mivorio.dev842139.app1005919;

final class Audio565667_ShowTrackRunnable
    implements Runnable
{

    Audio565667_ShowTrackRunnable(Audio565671 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    /**
     * Used when no details can be fetched. It shows the same dialog with the item's title and
     * description, and the other fields emptied.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(Audio565671.D_PROGRESS);
        // Clearing pendingTrackItem and trackInfoTask marks the request as finished on the
        // activity.
        outer.pendingTrackItem = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top, not where a previous track left it.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio565671.D_TRACK_INFO);
    }

    final Audio565671 outer;
    final AudioItem item;
}
