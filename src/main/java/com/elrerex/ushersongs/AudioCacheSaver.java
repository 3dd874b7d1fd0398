/*
 * Saves an audio cache map to a private app file from a foreground IntentService and reports the
 * outcome as a local broadcast. onHandleIntent looks the map up by the FILENAME extra, and write
 * streams it through openFileOutput, handing writeTo the shared stopped flag. onDestroy raises
 * that flag. The result, SAVED, CANCELLED or ERROR, is appended to the broadcast action, and the
 * filename is echoed back so receivers can match the broadcast to their request.
 */
package com.elrerex.ushersongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name.
 * It runs in the foreground, as it is started as a foreground service; stopping it stops a save
 * midway. AudioCacheUpdater saves the same way.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Prefix of every extra key, inherited by AudioCacheUpdater, so both services read and write
     * extras under the same names, e.g. EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.elrerex.ushersongs.extra.";

    /**
     * Shared with subclasses. It is set only in onDestroy and never reset, and write passes it to
     * writeTo on every save.
     */
    final AtomicBoolean stopped = new AtomicBoolean();

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass give the worker thread its own name.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    // Writes the map to the app's file; false when stopped midway.
    final boolean write(AudioCacheMap map, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, and try-with-resources closes the
        // stream even when writeTo throws.
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            return map.writeTo(out, stopped);
        }
    }

    // The notification of the cache file services, on the channel that AudioCacheService makes.
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public void onDestroy() {
        // Raised before the superclass tears the service down, while a write may still be running
        // on the worker thread.
        stopped.set(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // Stays ERROR when findCache returns null, so a missing map is reported rather than
        // silently skipped.
        String result = "ERROR";
        // RuntimeException is caught as well, so any failure during the write still ends in an
        // ERROR broadcast instead of escaping the worker.
        try {
            if (map != null) result = write(map, filename) ? "SAVED" : "CANCELLED";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The action carries the result as its suffix, e.g. ...AudioCacheSaver.broadcast.SAVED.
        // Because CATEGORY_DEFAULT is added, a receiver's filter must list that category to match.
        Intent broadcast = new Intent("com.elrerex.ushersongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
