/*
 * The three ways a track is played; only LIVE reports isLive.
 */
package com.mivorio.dev842139.app1005919;

/**
 * How a track is played: streamed from its url, played from a download, or a live stream.
 */
public enum StreamType {
    STREAM, DOWNLOAD, LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
