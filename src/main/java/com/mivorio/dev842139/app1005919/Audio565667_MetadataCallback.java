/*
 * HtmlFetchTask listener for one AudioItem: fetched metadata goes straight to
 * Audio565671.showTrackInfo with that item, while some failures leave their html in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev842139.app1005919;

final class Audio565667_MetadataCallback
    implements HtmlFetchTask.Listener
{

    Audio565667_MetadataCallback(Audio565671 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 record the message. All other codes are dropped.
        if (errorCode == -3 || errorCode == -1)
        {
            // A later matching error overwrites the html that an earlier one stored.
            outer.lastBadHtml = html;
        }
    }

    final Audio565671 outer;
    final AudioItem item;
}
