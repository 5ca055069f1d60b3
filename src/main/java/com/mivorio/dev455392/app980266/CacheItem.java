package com.mivorio.dev455392.app980266;

/**
 * The cache record of one remote track
 */
public class CacheItem {
    /**
     * Download or playback status; the names are broadcast
     */
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * True when the track's file is downloaded
     */
    public boolean pinned;
    /**
     * Empty, not null, until a file is cached.
     */
    public String fileName = "";
    public String path = "";
    public int bytes;
    /**
     * NONE until a download or playback status is set.
     */
    public CacheStatus status = CacheStatus.NONE;

    /**
     * @return a new record with nothing cached
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
