package com.mivorio.dev842139.app1005919;

final class Audio565667$17
    implements TrackDetailsListener
{

    Audio565667$17(Audio565667 audio565667, AudioItem audioitem)
    {
        outer = audio565667;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        outer.removeDialog(3);
        Audio565667.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // Null details leave artist, album and genre as empty strings rather than null.
        if (details != null)
        {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoGenre = details.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audio565667.access$5100(outer);
        // trackInfoReady and the fields are all set before dialog 2 is shown, so the dialog reads
        // complete values.
        outer.trackInfoReady = true;
        Audio565667.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio565667 outer;
    final AudioItem item;
}
