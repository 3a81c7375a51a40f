/*
 * Runnable bound to one activity and AudioItem that resets the activity's track info state and
 * opens D_TRACK_INFO in place of the progress dialog.
 */
package com.mivorio.dev842139.app1005919;

/**
 * Shows the track dialog with only title and description, leaving the other fields empty.
 */
final class Audio565679_ShowTrackRunnable implements Runnable {
	final Audio565671 outer;
	final AudioItem audioItem;
	
	Audio565679_ShowTrackRunnable(Audio565671 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio565671.D_PROGRESS);
		outer.pendingTrackItem = null;
		// Clearing pendingTrackItem and trackInfoTask marks the request as done.
		outer.trackInfoTask = null;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		// The scroll position starts at the top for this item.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio565671.D_TRACK_INFO);
	}
}
