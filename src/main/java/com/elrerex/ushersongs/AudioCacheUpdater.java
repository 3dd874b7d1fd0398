/*
 * Records a finished download in an audio cache map and saves the map, on the foreground worker
 * inherited from AudioCacheSaver. onHandleIntent uses the registered map for AUDIO_CACHE_FILENAME,
 * or else builds one and fills it from the file. It marks KEY as downloaded at PATH, writes the
 * map back with the inherited write, and broadcasts SAVED, CANCELLED or ERROR. Only a SAVED
 * broadcast passes on the path and the autoplay extras.
 */
package com.elrerex.ushersongs;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records a finished download in the map of the cache file it was queued under
 * (the registered map, else the one read from its file, else a new one) and saves that file.
 * Runs in the foreground and saves as AudioCacheSaver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without sending a broadcast.
        if (intent == null || !"com.elrerex.ushersongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                // A fresh map sized by defaultCacheSize. readFrom is handed the same stopped flag,
                // so a stop can also reach the read.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.readFrom(in, stopped);
                } catch (FileNotFoundException e) {
                    // no file yet: the new map starts it
                }
            }
            // Checked after loading, so a stop that came during the read does not go on to mark
            // and save the entry.
            if (stopped.get()) {
                result = "CANCELLED";
            } else {
                // Path, completed flag and DOWNLOADED status are all set before the single write,
                // so the saved file holds all three together.
                map.setFilePath(key, path);
                map.setCompleted(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                result = write(map, filename) ? "SAVED" : "CANCELLED";
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.elrerex.ushersongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        // Path and autoplay extras ride only on SAVED; CANCELLED and ERROR broadcasts carry just
        // the key.
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplay = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplay != null) broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
