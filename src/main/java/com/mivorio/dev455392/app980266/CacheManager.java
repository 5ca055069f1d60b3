package com.mivorio.dev455392.app980266;

/**
 * Keeps the cache records of downloaded tracks
 */
public interface CacheManager {
    /**
     * Told when the status of a cached track changes
     */
    interface StatusListener {
        /**
         * key names the cached track whose status changed.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
