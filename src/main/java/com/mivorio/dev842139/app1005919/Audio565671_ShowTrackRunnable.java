/*
 * Fallback Runnable that opens D_TRACK_INFO for one AudioItem when no tags are available,
 * resetting Audio565671's track info state first.
 */
package com.mivorio.dev842139.app1005919;

final class Audio565671_ShowTrackRunnable
		implements Runnable
{
	final Audio565671 owner;
	final AudioItem item;

	Audio565671_ShowTrackRunnable(Audio565671 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows the track info with only the item's title and description, with every tag field
		// blank.
		owner.removeDialog(Audio565671.D_PROGRESS);
		owner.pendingTrackItem = null;
		// Clearing the pending item and the task marks the request as finished.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Each opening of the dialog starts at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio565671.D_TRACK_INFO);
	}
}
