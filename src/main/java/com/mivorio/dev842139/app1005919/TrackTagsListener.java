/*
 * Single callback that receives the tags read from an audio file.
 */
package com.mivorio.dev842139.app1005919;

/**
 * Hears the tags read from an audio file; null when it has none.
 */
public interface TrackTagsListener {
    void onTagsRead(TrackTags tags);
}
