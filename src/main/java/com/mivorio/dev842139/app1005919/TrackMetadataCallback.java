/*
 * A TrackInfoTask calls onComplete with its result, or onCancelled when it is cancelled.
 */
package com.mivorio.dev842139.app1005919;

/**
 * Hears how a track info lookup ended.
 */
public interface TrackMetadataCallback {
    void onComplete(TrackMetadata metadata);

    void onCancelled();
}
