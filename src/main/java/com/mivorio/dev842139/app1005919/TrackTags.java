/*
 * Plain holder for an audio file's artist, album and year strings; any of them may be null.
 */
package com.mivorio.dev842139.app1005919;

/**
 * The tags read from an audio file.
 */
public class TrackTags {
    public String artist, album, year;
}
