/*
 * Outcomes of the load, expand and save stages, each with a running state and its end states, plus
 * UNKNOWN.
 */
package com.mivorio.dev842139.app1005919;

/**
 * What a playlist manager did last; stored in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
