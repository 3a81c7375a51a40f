package com.mivorio.dev842139.app1005919;

/**
 * Fills the track fields from the received info, then swaps dialog 3 for dialog 2.
 */
final class Audio565679$17 implements TrackInfoListener {
	final Audio565679 outer;
	final AudioItem audioItem;
	
	Audio565679$17(Audio565679 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo response) {
		outer.removeDialog(3);
		Audio565679.hideProgress(outer);
		outer.trackTitle = audioItem.title;
		// A null response leaves artist, album and genre empty rather than stale from an earlier
		// track.
		if (response != null) {
			outer.artist = response.artist;
			outer.album = response.album;
			outer.genre = response.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.comment = "";
		outer.trackPath = audioItem.path;
		// All fields are set before the dialog is prepared and before dialogReady turns true.
		Audio565679.prepareTrackDialog(outer);
		outer.dialogReady = true;
		Audio565679.updateTrackView(outer);
		outer.showDialog(2);
	}
}
