/*
 * Holds the artist, album and year read from a song file's tags, fixed at construction.
 */
package com.elrerex.ushersongs;

/**
 * The tags read from a song's file.
 */
class FileInfo
{
    final String artist;
    final String album;
    final String year;

    FileInfo(final String artist, final String album, final String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
