/*
 * A single method, so one lambda can serve as the whole callback.
 */
package com.elrerex.ushersongs;

/**
 * Gets the tags of a song's file on the main thread; null when the file has none.
 */
interface FileInfoCallback
{
    void onFileInfo(FileInfo fileInfo);
}
