/*
 * Holds a description string plus public counters for listener figures and bitrate; empty()
 * returns one shared instance for the case of no metadata.
 */
package com.mivorio.dev842139.app1005919;

/**
 * What is known of a track beyond its title: a live stream's status, or a file's tags and bitrate.
 */
public class TrackMetadata {
    /**
     * Built once; every empty() call returns this same object, so its public fields are shared by
     * everyone who receives it.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int online, currentListeners, totalListeners, peakListeners, maxListeners, bitrate;
    private final String description;

    public TrackMetadata(String description) {
        // Null is stored as "", which keeps getDescription from ever returning null.
        this.description = description != null ? description : "";
    }

    /**
     * @return the one instance that stands for no metadata
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the song title of a live stream or the tags of a file; never null
     */
    public String getDescription() {
        return description;
    }
}
