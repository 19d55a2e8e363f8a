package com.ixlerel.dev5820.app636799;

/**
 * One entry of an AudioCacheMap: the cached copy and play state of a track, keyed by its uri.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String uri;
    /**
     * Name of the local copy in the cache directory, "" if none. AudioCacheService.getFilePath
     * turns it into the full path.
     */
    public String fileName = "";
    /**
     * The local copy is complete and kept.
     */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int size;
    /**
     * Resume position in milliseconds.
     */
    public int position;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    CacheItem(CacheItem other) {
        this(other.uri);
        fileName = other.fileName;
        downloaded = other.downloaded;
        state = other.state;
        size = other.size;
        position = other.position;
    }

    /**
     * Stands for a uri that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
