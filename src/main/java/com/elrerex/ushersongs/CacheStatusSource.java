/*
 * Declares a setter for the single listener that status changes reach.
 */
package com.elrerex.ushersongs;

/**
 * Something that reports cache status changes to one listener.
 */
public interface CacheStatusSource {
    void setStatusListener(StatusListener listener);
}
