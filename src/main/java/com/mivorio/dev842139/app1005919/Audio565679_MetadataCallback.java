/*
 * HtmlFetchTask listener bound to one activity and AudioItem; success passes both to
 * showTrackInfo, while a failure can leave its message in lastBadHtml for the activity.
 */
package com.mivorio.dev842139.app1005919;

/**
 * Hands loaded metadata to Audio565671 and keeps an error message only for some error codes.
 */
final class Audio565679_MetadataCallback implements HtmlFetchTask.Listener {
	final Audio565671 outer;
	final AudioItem audioItem;
	
	Audio565679_MetadataCallback(Audio565671 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}
	
	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		outer.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 store the message. All other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			// Each matching error replaces the message kept by an earlier one.
			outer.lastBadHtml = errorMessage;
		}
	}
}
