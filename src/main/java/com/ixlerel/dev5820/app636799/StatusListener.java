package com.ixlerel.dev5820.app636799;

/**
 * Told of every status change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState newStatus);
}
