/*
 * Runs the shared song list screen against Audio554187_PlaylistManager. Each hook override points
 * the base class at that manager's action prefix, load intent and static current playlist. It does
 * not override extraPrefix, so the expand extras use the base prefix. The factory hooks create the
 * nested callback classes below, which keep a typed Audio554187 and repeat the base class's steps:
 * read the tags, fill the info fields, cancel the search and show dialog 2.
 */
package com.elrerex.ushersongs;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

/**
 * The song list screen of Audio554187_PlaylistManager, with its own callbacks.
 */
public class Audio554187 extends Audio554185
{
    /**
     * The expand intent in buildPlaylist is sent to this manager class.
     */
    @Override
    Class<? extends IntentService> playlistManager() {return Audio554187_PlaylistManager.class;}

    /**
     * Sets the prefix of both the registered broadcast actions and the EXPAND action.
     */
    @Override
    String actionPrefix() {return Audio554187_PlaylistManager.getActionPrefix();}
    @Override
    Intent createLoadIntent(final String filename) {return Audio554187_PlaylistManager.createLoadIntent(this, filename);}

    /**
     * The receiver refills the list from this playlist after a LOADED or EXPANDED broadcast.
     */
    @Override
    Playlist getCurrentPlaylist() {return Audio554187_PlaylistManager.getCurrentPlaylist();}

    /**
     * buildPlaylist stores its new playlist here before asking for the expansion.
     */
    @Override
    void setCurrentPlaylist(final Playlist playlist) {Audio554187_PlaylistManager.setCurrentPlaylist(playlist);}

    /**
     * Inside this class the simple name resolves to the nested class below, which hides the base
     * class's class of the same name.
     */
    @Override
    TrackInfoFetcher.Listener trackInfoListener(final AudioItem item) {return new TrackInfoListener(this, item);}

    @Override
    FileInfoCallback fileInfoCallback(final AudioItem item) {return new TrackDetailsCallback(this, item);}

    @Override
    Runnable trackInfoTimeOut(final AudioItem item) {return new TrackInfoTimeOut(this, item);}

    @Override
    Runnable trackInfoUnavailable() {return new TrackInfoUnavailable(this);}

    /**
     * Static, so it holds the screen through outer and carries the tapped item through to
     * onPlaylistItemChosen.
     */
    static final class TrackInfoListener implements TrackInfoFetcher.Listener
    {

        TrackInfoListener(final Audio554187 audio, final AudioItem item)
        {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info)
        {
            this.outer.onPlaylistItemChosen(this.item, info);
        }

        @Override
        public final void onError(final String error, final int reason)
        {
            // Records the message only for reasons -3 and -1; any other error leaves lastError as
            // it was.
            if (reason == -3 || reason == -1)
            {
                this.outer.lastError = error;
            }
        }

        final Audio554187 outer;
        final AudioItem   item;
    }

    static final class TrackDetailsCallback implements FileInfoCallback
    {

        TrackDetailsCallback(final Audio554187 audio, final AudioItem item)
        {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onFileInfo(final FileInfo fileInfo)
        {
            // Removing dialog 3 and cancelling the time-out first means only one path can open
            // dialog 2.
            this.outer.removeDialog(3);
            this.outer.stopTrackInfoSearch();
            this.outer.infoTitle = this.item.title;
            // With no tags, artist, album and year are set to empty strings so none keeps an
            // earlier track's value.
            if (fileInfo != null)
            {
                this.outer.infoArtist = fileInfo.artist;
                this.outer.infoAlbum = fileInfo.album;
                this.outer.infoYear = fileInfo.year;
            }
            else
            {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoYear = "";
            }
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            // Returns early on the first show; with trackInfoReady set, onPrepareDialog fills the
            // dialog when showDialog(2) creates it.
            this.outer.updateTrackDetails();
            this.outer.trackInfoReady = true;
            this.outer.fetchTrackArtwork();
            this.outer.showDialog(2);
        }

        final Audio554187 outer;
        final AudioItem   item;
    }

    /**
     * Runs only if the 20000 ms time-out from a tap is not cancelled by a callback first.
     */
    static final class TrackInfoTimeOut implements Runnable
    {

        TrackInfoTimeOut(final Audio554187 audio, final AudioItem item)
        {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.outer.removeDialog(3);
            // Cancels the fetcher, so a late result cannot open dialog 2 again.
            this.outer.stopTrackInfoSearch();
            // Runs before the info fields are set, so it does nothing before dialog 2 first
            // exists.
            this.outer.fetchTrackArtwork();
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            this.outer.updateTrackDetails();
            this.outer.trackInfoReady = true;
            this.outer.showDialog(2);
        }

        final Audio554187 outer;
        final AudioItem   item;
    }

    /**
     * Posted when the fetch cannot start; it closes the spinner and shows a long toast, and leaves
     * the info fields as they were.
     */
    static final class TrackInfoUnavailable implements Runnable
    {

        TrackInfoUnavailable(final Audio554187 audio)
        {
            this.outer = audio;
        }

        @Override
        public final void run()
        {
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio554187 outer;
    }
}
