package com.mivorio.dev842139.app1005919;

final class Audio565667$18
    implements Runnable
{

    Audio565667$18(Audio565667 audio565667, AudioItem audioitem)
    {
        outer = audio565667;
        item = audioitem;
    }

    /**
     * Used when no details can be fetched. It shows the same dialog with the item's title and
     * description, and the other fields emptied.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio565667.access$5300(outer);
        Audio565667.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audio565667.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    final Audio565667 outer;
    final AudioItem item;
}
