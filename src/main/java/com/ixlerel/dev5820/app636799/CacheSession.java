package com.ixlerel.dev5820.app636799;

/**
 * The cache service as its bound clients hold it. The session belongs to the connection and is
 * discarded with it; no members are used through it.
 */
public interface CacheSession {
}
