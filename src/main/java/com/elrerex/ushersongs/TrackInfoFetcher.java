/*
 * Resolves a song URL to a local file through the audio cache and answers its Listener once, with
 * either a TrackInfo or an error. fetch answers at once when the cache lists the URL and the file
 * exists. Otherwise it registers itself as the cache's status listener and requests a download.
 * onStatusChanged ignores other keys and every status except DOWNLOADED, ERROR and CANCELLED, each
 * of which unregisters the fetcher before it answers.
 */
package com.elrerex.ushersongs;

import java.io.File;

/**
 * Gets a song's file into the audio cache and tells its listener where it is. A file already in the
 * cache answers at once; else it follows the song's download through the cache's status changes.
 */
class TrackInfoFetcher implements StatusListener
{
    interface Listener
    {
        void onTrackInfo(TrackInfo info);

        // reason -1: the download failed, -2: it was cancelled, -3: it was refused.
        void onError(String error, int reason);
    }

    private final AudioCacheService cache;
    private final Listener listener;
    private String url;
    /**
     * True while this fetcher waits for its download; it makes late status calls and a later
     * cancel do nothing.
     */
    private boolean listening;

    TrackInfoFetcher(final AudioCacheService cache, final Listener listener)
    {
        this.cache = cache;
        this.listener = listener;
    }

    // False when the lookup can't start.
    boolean fetch(final String url)
    {
        if (this.cache == null) {return false;}
        this.url = url;
        // Both checks are needed, because an entry the cache still lists can point to a file that
        // no longer exists.
        if (this.cache.isCached(url) && new File(this.cache.getFilePath(url)).exists())
        {
            this.listener.onTrackInfo(new TrackInfo(url, this.cache.getFilePath(url)));
            return true;
        }
        // Registered before requestDownload, so a status change that the request reports straight
        // away still reaches this fetcher.
        this.cache.setStatusListener(this);
        this.listening = true;
        if (!this.cache.requestDownload(url))
        {
            stopListening();
            this.listener.onError(this.cache.getString(R.string.download_refused, url), -3);
            return false;
        }
        return true;
    }

    @Override
    public void onStatusChanged(final String key, final CacheItem.Status status)
    {
        // The key check drops status changes of other downloads that reach this listener.
        if (!this.listening || !key.equals(this.url)) {return;}
        if (status == CacheItem.Status.DOWNLOADED)
        {
            stopListening();
            this.listener.onTrackInfo(new TrackInfo(this.url, this.cache.getFilePath(this.url)));
        }
        else if (status == CacheItem.Status.ERROR)
        {
            stopListening();
            this.listener.onError(this.cache.getString(R.string.download_failed, this.url), -1);
        }
        else if (status == CacheItem.Status.CANCELLED)
        {
            stopListening();
            this.listener.onError(this.cache.getString(R.string.download_cancelled, this.url), -2);
        }
    }

    private void stopListening()
    {
        this.listening = false;
        // Sets the cache's listener to null, whichever listener is registered at that moment.
        this.cache.setStatusListener(null);
    }

    // Stops following the song and cancels its download if it is still running.
    void cancel()
    {
        // Only a fetch still waiting on its download cancels it; a fetch answered from the cache,
        // or one already finished, does nothing.
        if (this.listening)
        {
            stopListening();
            this.cache.cancelDownload(this.url);
        }
    }
}
