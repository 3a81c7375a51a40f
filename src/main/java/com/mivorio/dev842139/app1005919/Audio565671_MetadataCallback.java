/*
 * HtmlFetchTask listener bound to one activity and AudioItem; success forwards the metadata to
 * showTrackInfo, and failure may record the html in lastBadHtml.
 */
package com.mivorio.dev842139.app1005919;

final class Audio565671_MetadataCallback
		implements HtmlFetchTask.Listener
{
	final Audio565671 owner;
	final AudioItem item;



	Audio565671_MetadataCallback(Audio565671 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}



	@Override
	public final void onError(String html, int errorCode)
	{
		// The html is kept only for error codes -3 and -1. Other codes are ignored.
		if (errorCode == -3)
			owner.lastBadHtml = html;
		// Code -3 has already been stored and returns here, so only -1 reaches the line below;
		// code 0, for example, returns without storing anything.
		if (errorCode != -1)
			return;
		owner.lastBadHtml = html;
	}



	@Override
	public final void onMetadataFetched(TrackMetadata metadata)
	{
		// Hands this listener's item and the fetched metadata to the owner.
		owner.showTrackInfo(item, metadata);
	}
}
