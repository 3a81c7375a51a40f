/*
 * TrackTagsListener for one AudioItem: when tags are read, it swaps the progress dialog for
 * D_TRACK_INFO, taking the title and description from the item and the artist, album and year from
 * the tags.
 */
package com.mivorio.dev842139.app1005919;

final class Audio565667_TrackInfoCallback
    implements TrackTagsListener
{

    Audio565667_TrackInfoCallback(Audio565671 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTagsRead(TrackTags details)
    {
        outer.removeDialog(Audio565671.D_PROGRESS);
        // Nulling pendingTrackItem and trackInfoTask marks the request done before the dialog
        // appears.
        outer.pendingTrackItem = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Null details leave artist, album and year as empty strings rather than null.
        if (details != null)
        {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoYear = details.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text never comes from the tags, so this field is cleared on both branches.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position resets to the top for each new track.
        outer.trackInfoScrollY = 0;
        // showingTrackInfo and the fields are all set before the track info dialog is shown, so it
        // reads complete values.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio565671.D_TRACK_INFO);
    }

    final Audio565671 outer;
    final AudioItem item;
}
