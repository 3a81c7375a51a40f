/*
 * TrackTagsListener bound to one activity and AudioItem, called once tags have been read, possibly
 * with null; it writes the activity's track info fields and opens D_TRACK_INFO.
 */
package com.mivorio.dev842139.app1005919;

/**
 * Fills the track fields from the received info, then swaps the progress dialog for the track
 * info dialog.
 */
final class Audio565679_TrackInfoCallback implements TrackTagsListener {
	final Audio565671 outer;
	final AudioItem audioItem;
	
	Audio565679_TrackInfoCallback(Audio565671 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void onTagsRead(TrackTags response) {
		outer.removeDialog(Audio565671.D_PROGRESS);
		// The request is finished, so the pending item and the task reference are dropped.
		outer.pendingTrackItem = null;
		outer.trackInfoTask = null;
		outer.trackInfoTitle = audioItem.title;
		// A null response leaves artist, album and year empty rather than stale from an earlier
		// track.
		if (response != null) {
			outer.trackInfoArtist = response.artist;
			outer.trackInfoAlbum = response.album;
			outer.trackInfoYear = response.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast text isn't part of the tags and is cleared for every track.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		// All fields are set before showingTrackInfo turns true.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio565671.D_TRACK_INFO);
	}
}
