package com.mivorio.dev842139.app1005919;

/**
 * Shows the track dialog with only title and path, leaving the other fields empty.
 */
final class Audio565679$18 implements Runnable {
	final Audio565679 outer;
	final AudioItem audioItem;
	
	Audio565679$18(Audio565679 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio565679.hideProgress(outer);
		// Here the track view refreshes before the fields change, whereas the TrackInfoListener
		// path refreshes after.
		Audio565679.updateTrackView(outer);
		outer.trackTitle = audioItem.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";
		outer.trackPath = audioItem.path;
		Audio565679.prepareTrackDialog(outer);
		outer.dialogReady = true;
		outer.showDialog(2);
	}
}
