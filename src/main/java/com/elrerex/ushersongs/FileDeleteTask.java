/*
 * Deletes the file at the first path given, on a background thread, and hands File.delete's
 * boolean to the callback on the main thread; false covers both a missing file and a failed
 * delete, and only paths[0] is used.
 */
package com.elrerex.ushersongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background, then tells its callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
