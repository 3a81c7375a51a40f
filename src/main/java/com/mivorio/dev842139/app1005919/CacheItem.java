/*
 * Holds one cache entry's mutable state: file name, whether it is stored, a status and a progress
 * value, starting as an empty name and NONE.
 */
package com.mivorio.dev842139.app1005919;

/**
 * One entry of the audio cache: the file it is stored in and the state of its download or play.
 */
public final class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Whether the file is on disk.
     */
    public boolean stored;
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /**
     * Returns a new entry with those defaults on each call, never a shared one.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
