package com.mivorio.dev842139.app1005919;

/**
 * Hands loaded metadata to Audio565679 and keeps an error message only for some error codes.
 */
final class Audio565679$16 implements MetadataFetchTask.Listener {
	final Audio565679 outer;
	final AudioItem audioItem;
	
	Audio565679$16(Audio565679 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio565679.handleMetadata(outer, audioItem, metadata);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 store the message. All other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.errorMessage = errorMessage;
		}
	}
}
