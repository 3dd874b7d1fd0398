package com.elrerex.ushersongs;

import android.app.IntentService;
import android.content.Intent;

/**
 * The song list screen of Audio554194_PlaylistManager, with its own callbacks.
 */
public class Audio554194 extends Audio554185
{
    @Override
    Class<? extends IntentService> playlistManager() {return Audio554194_PlaylistManager.class;}

    @Override
    String actionPrefix() {return Audio554194_PlaylistManager.getActionPrefix();}

    @Override
    String extraPrefix() {return "com.example.ushersongs.PlaylistManager.extra.";}

    @Override
    Intent createLoadIntent(final String filename) {return Audio554194_PlaylistManager.createLoadIntent(this, filename);}

    @Override
    Playlist getCurrentPlaylist() {return Audio554194_PlaylistManager.getCurrentPlaylist();}

    @Override
    void setCurrentPlaylist(final Playlist playlist) {Audio554194_PlaylistManager.setCurrentPlaylist(playlist);}

    @Override
    TrackInfoFetcher.Listener trackInfoListener(final AudioItem item) {return new Audio554194$16(this, item);}

    @Override
    FileInfoCallback fileInfoCallback(final AudioItem item) {return new Audio554194$17(this, item);}

    @Override
    Runnable trackInfoTimeOut(final AudioItem item) {return new Audio554194$18(this, item);}

    @Override
    Runnable trackInfoUnavailable() {return new Audio554194$19(this);}
}
