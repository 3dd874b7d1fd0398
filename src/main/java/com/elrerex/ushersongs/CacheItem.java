/*
 * Holds one cache entry's fixed key and its mutable download state, which starts as READY with an
 * empty path, zero progress and not completed; empty() gives an entry whose key is empty.
 */
package com.elrerex.ushersongs;

/**
 * One entry of an AudioCacheMap: the source URI it is kept under, the file it is downloaded to
 * and how far that download is.
 */
public class CacheItem {
    public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public final String key;
    public String filePath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean completed;

    CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
