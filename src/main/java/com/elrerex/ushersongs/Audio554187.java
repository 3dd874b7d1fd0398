package com.elrerex.ushersongs;

import android.app.IntentService;
import android.content.Intent;

/**
 * The song list screen of Audio554187_PlaylistManager, with its own callbacks.
 */
public class Audio554187 extends Audio554185
{
    @Override
    Class<? extends IntentService> playlistManager() {return Audio554187_PlaylistManager.class;}

    @Override
    String actionPrefix() {return Audio554187_PlaylistManager.getActionPrefix();}
    @Override
    Intent createLoadIntent(final String filename) {return Audio554187_PlaylistManager.createLoadIntent(this, filename);}

    @Override
    Playlist getCurrentPlaylist() {return Audio554187_PlaylistManager.getCurrentPlaylist();}

    @Override
    void setCurrentPlaylist(final Playlist playlist) {Audio554187_PlaylistManager.setCurrentPlaylist(playlist);}

    @Override
    TrackInfoFetcher.Listener trackInfoListener(final AudioItem item) {return new Audio554187$16(this, item);}

    @Override
    FileInfoCallback fileInfoCallback(final AudioItem item) {return new Audio554187$17(this, item);}

    @Override
    Runnable trackInfoTimeOut(final AudioItem item) {return new Audio554187$18(this, item);}

    @Override
    Runnable trackInfoUnavailable() {return new Audio554187$19(this);}
}
