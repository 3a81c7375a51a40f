/*
 * TrackTagsListener bound to one activity and AudioItem: once tags are read, it fills the
 * activity's track info fields and opens D_TRACK_INFO, even when no tags came back.
 */
package com.mivorio.dev842139.app1005919;

final class Audio565671_TrackInfoCallback
		implements TrackTagsListener
{
	final Audio565671 owner;
	final AudioItem item;

	Audio565671_TrackInfoCallback(Audio565671 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTagsRead(TrackTags tags)
	{
		// The progress dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio565671.D_PROGRESS);
		// The request is over, so the pending item and the task references are dropped.
		owner.pendingTrackItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// Without tags, artist, album and year are blank, while title and description still come
		// from the item. trackInfoShoutcast is cleared in both cases.
		if (tags != null)
		{
			owner.trackInfoArtist = tags.artist;
			owner.trackInfoAlbum = tags.album;
			owner.trackInfoYear = tags.year;
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// Both branches reset the scroll to the top and set showingTrackInfo before
			// showDialog; they differ only in artist, album and year.
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(Audio565671.D_TRACK_INFO);
			return;
		}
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
