/*
 * Runs once per process before any activity, service or receiver starts, giving
 * ConnectivityChecker the application Context and giving AudioCacheMap the "audio" subdirectory of
 * the app's cache directory.
 */
package com.elrerex.ushersongs;

import android.app.Application;

import java.io.File;

/**
 * Hands the app-wide helpers what they need from the Context, once at start.
 */
public class UsherSongsApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.setContext(this);
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());
    }
}
