/*
 * Keeps the latest playlist from either a load or an expansion in one static volatile field, so
 * each call replaces it and every thread reads the newest one.
 */
package com.elrerex.ushersongs;

/**
 * Keeps the playlist that the playlist managers last loaded or expanded, for playback. Playback
 * itself is not part of this code.
 */
final class AudioService
{
    private static volatile Playlist playlist;

    private AudioService() {}

    static void onPlaylistLoaded(final Playlist loaded)
    {
        AudioService.playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded)
    {
        AudioService.playlist = expanded;
    }
}
