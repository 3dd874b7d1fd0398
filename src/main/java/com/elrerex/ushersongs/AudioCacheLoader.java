/*
 * Loads a saved cache file in the background and reports the outcome as a local broadcast.
 * onHandleIntent runs on the service's worker thread and reads the file into a fresh map. The map
 * is registered with AudioCacheService only when the whole file was read. The stopped flag, set in
 * onDestroy, is polled by the read so teardown can cut it short. The broadcast's action ends in
 * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.elrerex.ushersongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with AudioCacheService
 * before broadcasting LOADED. Stopping the service stops a load midway.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix of the FILENAME and MERGE_AND_DELETE extras, in both the request and the reply.
     */
    private static final String EXTRA = "com.elrerex.ushersongs.extra.";

    /**
     * Atomic because onDestroy sets it on the main thread while readFrom polls it on the worker
     * thread.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped.set(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            // The map has no delete listener and is sized by AudioCacheService.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // False means the stopped flag was seen midway, so a partly read map is never
            // registered.
            if (map.readFrom(in, stopped)) {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            } else {
                result = "CANCELLED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.elrerex.ushersongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // Echoes the request's FILENAME and MERGE_AND_DELETE, defaulting to false, so the receiver
        // knows which file this was and how to handle it.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
