package com.mivorio.dev842139.app1005919;

final class Audio565667$16
    implements MetadataFetchTask.Listener
{

    Audio565667$16(Audio565667 audio565667, AudioItem audioitem)
    {
        outer = audio565667;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata)
    {
        Audio565667.access$3300(outer, item, trackmetadata);
    }

    @Override
    public final void onMetadataError(String s, int i)
    {
        // Only error codes -3 and -1 record the message. All other codes are dropped.
        if (i == -3 || i == -1)
        {
            outer.metadataError = s;
        }
    }

    final Audio565667 outer;
    final AudioItem item;
}
