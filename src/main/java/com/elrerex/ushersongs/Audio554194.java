/*
 * Runs the shared song list screen against Audio554194_PlaylistManager. Its hook overrides supply
 * that manager's class, action prefix, load intent and static current playlist, and an extra
 * prefix of its own for the expand request. The nested callbacks are typed to this class but
 * follow the base class's flow: a fetch result is read for tags, then the info fields are filled,
 * the search is cancelled and dialog 2 opens. A time-out fills the fields from the item alone, and
 * a failed start shows a toast.
 */
package com.elrerex.ushersongs;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

/**
 * The song list screen of Audio554194_PlaylistManager, with its own callbacks.
 */
public class Audio554194 extends Audio554185
{
    /**
     * buildPlaylist sends its EXPAND intent to this manager class.
     */
    @Override
    Class<? extends IntentService> playlistManager() {return Audio554194_PlaylistManager.class;}

    /**
     * Prefixes both the broadcast actions registered in onCreate and the EXPAND action.
     */
    @Override
    String actionPrefix() {return Audio554194_PlaylistManager.getActionPrefix();}

    /**
     * Every extra name in the expand request, such as FILES_RES_ID, starts with this prefix.
     */
    @Override
    String extraPrefix() {return "com.example.ushersongs.PlaylistManager.extra.";}

    @Override
    Intent createLoadIntent(final String filename) {return Audio554194_PlaylistManager.createLoadIntent(this, filename);}

    /**
     * Read by the receiver to refill the list, and by fetchTrackArtwork for the artwork URI.
     */
    @Override
    Playlist getCurrentPlaylist() {return Audio554194_PlaylistManager.getCurrentPlaylist();}

    /**
     * buildPlaylist stores its new playlist here before the expansion.
     */
    @Override
    void setCurrentPlaylist(final Playlist playlist) {Audio554194_PlaylistManager.setCurrentPlaylist(playlist);}

    /**
     * Inside this class the simple name resolves to the nested class below, not to the base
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

    //----------------------------------------------------------------------------------------
    // Playlist Item Chosen
    //----------------------------------------------------------------------------------------

    static final class TrackInfoListener implements TrackInfoFetcher.Listener {

        /**
         * Keeps the item the track info is fetched for; it is passed back together with that info.
         */
        final Audio554194 outer;
        /**
         * The tapped item, passed on with the fetched info so the tags are read for the right
         * song.
         */
        final AudioItem item;

        TrackInfoListener(Audio554194 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

    	//----------------------------------------------------------------------------------------
    	// onTrackInfo
    	//----------------------------------------------------------------------------------------

        @Override
        public final void onTrackInfo(TrackInfo info) {
    		// Starts the background tag read on the downloaded file at info.path.
    		outer.onPlaylistItemChosen(item, info);
    	}

    	//----------------------------------------------------------------------------------------
    	// onError
    	//----------------------------------------------------------------------------------------

    	@Override
    	public final void onError(String errorMessage, int result) {
    		// Only results -3 and -1 keep the message. Any other result leaves lastError unchanged.
    		if (result == -3 || result == -1) {
    			outer.lastError = errorMessage;
    		}
    	}
    }

    //----------------------------------------------------------------------------------------
    // Internet Audio Track Info Chosen
    //----------------------------------------------------------------------------------------

    static final class TrackDetailsCallback implements FileInfoCallback {

        /**
         * The screen whose info fields are filled and whose dialogs are shown.
         */
        final Audio554194 outer;
        final AudioItem item;

        TrackDetailsCallback(Audio554194 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

    	//----------------------------------------------------------------------------------------
    	// onFileInfo
    	//----------------------------------------------------------------------------------------

    	@Override
    	public final void onFileInfo(FileInfo fileInfo) {
    		// Same steps as the time-out runnable, except that artwork is fetched after the details
    		// are set.
    		outer.removeDialog(3);
    		// Cancels the pending time-out, so it cannot run for the same tap after dialog 2 is
    		// open.
    		outer.stopTrackInfoSearch();
    		outer.infoTitle = item.title;
    		// A null fileInfo clears artist, album and year to empty strings rather than keeping
    		// earlier values.
    		if (fileInfo != null) {
    			outer.infoArtist = fileInfo.artist;
    			outer.infoAlbum = fileInfo.album;
    			outer.infoYear = fileInfo.year;
    		}
    		else {
    			outer.infoArtist = "";
    			outer.infoAlbum = "";
    			outer.infoYear = "";
    		}
    		outer.infoComment = "";
    		outer.infoDescription = item.description;
    		// Returns early on the first show, because dialog 2 does not exist yet;
    		// onPrepareDialog then fills it.
    		outer.updateTrackDetails();
    		outer.trackInfoReady = true;
    		outer.fetchTrackArtwork();
    		// Opened last, after the fields are filled and marked changed.
    		outer.showDialog(2);
    	}
    }

    //----------------------------------------------------------------------------------------
    // trackinfoTimedOutThread
    //----------------------------------------------------------------------------------------

    static final class TrackInfoTimeOut implements Runnable {

        /**
         * The screen and the item captured at the tap; the item supplies the title and description
         * shown.
         */
        final Audio554194 outer;
        final AudioItem item;

        TrackInfoTimeOut(Audio554194 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

    	//----------------------------------------------------------------------------------------
    	// run
    	//----------------------------------------------------------------------------------------

        @Override
        public final void run() {
    		// Time-out fallback: keeps the item's title and description, blanks the other fields, still marks
    		// details changed, then opens dialog 2.
    		outer.removeDialog(3);
    	    // Cancels the fetcher, so a late result cannot reopen dialog 2.
    	    outer.stopTrackInfoSearch();
    		// Called before the fields are set; the artwork comes from the playlist, not from
    		// them.
    		outer.fetchTrackArtwork();
    		outer.infoTitle = item.title;
    		outer.infoArtist = "";
    		outer.infoAlbum = "";
    		outer.infoYear = "";
    		outer.infoComment = "";
    		outer.infoDescription = item.description;
    		outer.updateTrackDetails();
    		outer.trackInfoReady = true;
    		outer.showDialog(2);
    	}
    }

    //----------------------------------------------------------------------------------------
    // Track info unavailable
    //----------------------------------------------------------------------------------------

    static final class TrackInfoUnavailable implements Runnable {

        /**
         * Only the screen is needed, since nothing of the item is shown.
         */
        final Audio554194 outer;

        TrackInfoUnavailable(Audio554194 outer) {
            this.outer = outer;
        }

    	//----------------------------------------------------------------------------------------
    	// run
    	//----------------------------------------------------------------------------------------

        @Override
        public final void run() {
    	    // Closes dialog 3 and shows a toast only. Unlike the time-out path, track details stay
    	    // unchanged and no other dialog opens.
    	    outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
