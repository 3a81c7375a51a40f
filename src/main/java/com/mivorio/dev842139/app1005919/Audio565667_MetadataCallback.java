package com.mivorio.dev842139.app1005919;

final class Audio565667_MetadataCallback
    implements HtmlFetchTask.Listener
{

    Audio565667_MetadataCallback(Audio565671 audio565667, AudioItem audioitem)
    {
        outer = audio565667;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message. All other codes are dropped.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    final Audio565671 outer;
    final AudioItem item;
}
