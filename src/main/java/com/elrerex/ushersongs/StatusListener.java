/*
 * Receives a cache entry's key together with its new status.
 */
package com.elrerex.ushersongs;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
