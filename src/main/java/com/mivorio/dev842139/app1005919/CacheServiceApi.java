/*
 * Declares the callback through which cache users hear a key's new status.
 */
package com.mivorio.dev842139.app1005919;

/**
 * The audio cache as its users see it.
 */
public interface CacheServiceApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
