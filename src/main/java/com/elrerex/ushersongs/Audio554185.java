/*
 * Shows one playlist as a tappable song list and, for a tapped song, a dialog of its track
 * details. At creation it registers for the playlist manager's broadcasts, asks the manager to
 * load the saved playlist, and binds the audio cache service. If nothing is saved, it builds the
 * playlist from resources and asks the manager to expand and save it. A tap shows progress dialog
 * 3 and starts a fetch through the cache. Either the fetch result, read for tags on a background
 * task, or a 20 second time-out fills the shared info fields and opens dialog 2. Subclasses swap
 * in their own manager and callbacks by overriding the hook methods.
 */
package com.elrerex.ushersongs;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists the songs of this screen's playlist, loaded by its playlist manager or, the first time,
 * built from the song arrays and saved. A tapped song is fetched into the audio cache and its
 * track info shown in dialog 2. Audio554187 and Audio554194 are the same screen with their own
 * playlist manager and callbacks.
 */
public class Audio554185 extends ListActivity
{
    /**
     * How long a fetch may run before the time-out runnable shows dialog 2 with only the item's
     * own title and description.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 20000L;

    /**
     * Set by the fetch listener, and only for reasons -3 and -1.
     */
    String lastError;
    /**
     * The info fields are shared state: the callbacks write them, and updateTrackDetails copies
     * them into dialog 2 in this order.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Starts false, so onPrepareDialog leaves dialog 2 alone until a callback has filled the info
     * fields.
     */
    boolean trackInfoReady;

    /**
     * Built along with the activity, so the time-out and the unavailable runnable run on the main
     * thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the list rows and is refilled from the current playlist on each playlist broadcast.
     */
    private ArrayAdapter<AudioItem> adapter;
    /**
     * Null until the bind in onCreate connects and again after a disconnect.
     */
    private AudioCacheService cacheService;
    private TrackInfoFetcher fetcher;
    /**
     * Kept so a later tap or teardown can cancel the pending time-out.
     */
    private Runnable timeOut;
    /**
     * Created once by onCreateDialog(2) and reused, because managed dialogs are cached.
     */
    private Dialog trackDialog;

    /**
     * Handles the broadcasts registered in onCreate, each named as the manager's prefix plus a
     * suffix.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Matches on the suffix, because the full action carries a prefix that depends on the
            // screen.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
            {
                // No saved playlist was found, so one is built and expanded instead.
                buildPlaylist();
            }
            else if (getCurrentPlaylist() != null)
            {
                // LOADED and EXPANDED both replace every row with the items of the manager's
                // current playlist.
                adapter.clear();
                adapter.addAll(getCurrentPlaylist().items);
            }
        }
    };

    /**
     * Keeps the bound cache service and points it at this screen's cache file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // The binder returned by AudioCacheService is a LocalBinder that hands back the
            // service object.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // getClass gives the runtime class, so each screen uses its own file, for example
            // Audio554187.cache.
            cacheService.setActiveFilename(getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            cacheService = null;
        }
    };

    // What names this screen's playlist manager and callbacks; the other screens override these.

    Class<? extends IntentService> playlistManager() {return Audio554185_PlaylistManager.class;}

    /**
     * The hooks name the playlist manager, its action and extra prefixes, its static current
     * playlist and the callback objects; everything else in this class goes through them.
     */
    String actionPrefix() {return Audio554185_PlaylistManager.getActionPrefix();}

    String extraPrefix() {return "com.elrerex.ushersongs.PlaylistManager.extra.";}

    Intent createLoadIntent(final String filename) {return Audio554185_PlaylistManager.createLoadIntent(this, filename);}

    Playlist getCurrentPlaylist() {return Audio554185_PlaylistManager.getCurrentPlaylist();}

    void setCurrentPlaylist(final Playlist playlist) {Audio554185_PlaylistManager.setCurrentPlaylist(playlist);}

    TrackInfoFetcher.Listener trackInfoListener(final AudioItem item) {return new TrackInfoListener(this, item);}

    FileInfoCallback fileInfoCallback(final AudioItem item) {return new TrackDetailsCallback(this, item);}

    Runnable trackInfoTimeOut(final AudioItem item) {return new TrackInfoTimeOut(this, item);}

    Runnable trackInfoUnavailable() {return new TrackInfoUnavailable(this);}

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // The adapter must exist before the receiver is registered, since a broadcast refills it.
        super.onCreate(savedInstanceState);
        this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(this.adapter);
        // Builds three actions, such as the prefix plus broadcast.PLAYLIST_LOADED.
        final IntentFilter filter = new IntentFilter();
        for (final String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
        {
            filter.addAction(actionPrefix() + "broadcast." + broadcast);
        }
        // Adds the default category so that broadcasts which carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so a quick reply from the manager is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        // The manager answers this load with one of the broadcasts registered above.
        startService(createLoadIntent(playlistFilename()));
        // BIND_AUTO_CREATE starts the cache service if it is not running yet.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a pending time-out and fetch first, so neither can open a dialog on a destroyed
        // screen.
        stopTrackInfoSearch();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        unbindService(this.cacheConnection);
        super.onDestroy();
    }

    private String playlistFilename()
    {
        // For example Audio554194.playlist, so each screen saves its playlist under its own name.
        return getClass().getSimpleName() + ".playlist";
    }

    // The first start: a playlist from the string resources, expanded with the song arrays and saved.
    private void buildPlaylist()
    {
        // Becomes the manager's current playlist before EXPAND is sent, so the expand step has a
        // playlist to fill.
        final Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
        playlist.creator = getString(R.string.playlist_creator);
        playlist.summary = getString(R.string.playlist_summary);
        // The same artwork is shown for every track by fetchTrackArtwork.
        playlist.artwork = "android.resource://" + getPackageName() + "/drawable/artwork";
        setCurrentPlaylist(playlist);
        final String extra = extraPrefix();
        // Passes the four song arrays and the file name; SAVE_AFTER_EXPANDING lets the next start
        // load the saved file instead of rebuilding.
        startService(new Intent(actionPrefix() + "action.EXPAND", null, this, playlistManager())
                .putExtra(extra + "FILES_RES_ID", R.array.song_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.song_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.song_track_types)
                .putExtra(extra + "FILENAME", playlistFilename())
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id)
    {
        // Stops any earlier search first, so a stale time-out or fetcher cannot report against the
        // new item.
        final AudioItem item = this.adapter.getItem(position);
        stopTrackInfoSearch();
        showDialog(3);
        // The time-out is posted before the fetch starts, so even a fetch that never calls back
        // ends in dialog 2.
        this.timeOut = trackInfoTimeOut(item);
        this.handler.postDelayed(this.timeOut, TRACK_INFO_TIMEOUT_MILLIS);
        this.fetcher = new TrackInfoFetcher(this.cacheService, trackInfoListener(item));
        // A false return means the fetch did not start; posting the unavailable runnable lets it
        // run after this click handler returns.
        if (!this.fetcher.fetch(item.url))
        {
            stopTrackInfoSearch();
            this.handler.post(trackInfoUnavailable());
        }
    }

    // Reads the tags of the downloaded file off the main thread and hands them to the callback.
    void onPlaylistItemChosen(final AudioItem item, final TrackInfo info)
    {
        // The callback is built on the main thread before the task starts, and onPostExecute hands
        // the result to it there.
        final FileInfoCallback callback = fileInfoCallback(item);
        new AsyncTask<String, Void, FileInfo>()
        {
            @Override
            protected FileInfo doInBackground(final String... path)
            {
                // Runs on the task's worker thread, with path[0] being info.path.
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try
                {
                    retriever.setDataSource(path[0]);
                    final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // Gives null when none of the three tags is present, so the callback shows
                    // empty fields instead.
                    return artist == null && album == null && year == null ? null : new FileInfo(artist, album, year);
                }
                catch (final RuntimeException e)
                {
                    // A file that cannot be read also gives null, not a crash.
                    return null;
                }
                finally
                {
                    // Released on every path; an error while releasing is ignored, so the result
                    // returned above is kept.
                    try {retriever.release();}
                    catch (final Exception ignored) {}
                }
            }

            @Override
            protected void onPostExecute(final FileInfo fileInfo)
            {
                callback.onFileInfo(fileInfo);
            }
        }.execute(info.path);
    }

    /**
     * Called before each new search, by every callback and on destroy; a second call does nothing
     * more.
     */
    void stopTrackInfoSearch()
    {
        this.handler.removeCallbacks(this.timeOut);
        if (this.fetcher != null)
        {
            this.fetcher.cancel();
            this.fetcher = null;
        }
    }

    void updateTrackDetails()
    {
        // Returns early before dialog 2 exists; onPrepareDialog fills it when it is first shown.
        if (this.trackDialog == null) {return;}
        // ids and values are parallel arrays: the i-th text view gets the i-th value.
        final int[] ids = {R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_year, R.id.track_comment,
                           R.id.track_description};
        final String[] values = {this.infoTitle, this.infoArtist, this.infoAlbum, this.infoYear, this.infoComment,
                                 this.infoDescription};
        for (int i = 0; i < ids.length; i++)
        {
            ((TextView) this.trackDialog.findViewById(ids[i])).setText(values[i]);
        }
    }

    void fetchTrackArtwork()
    {
        final Playlist playlist = getCurrentPlaylist();
        // Does nothing without dialog 2, a playlist or an artwork URI.
        if (this.trackDialog == null || playlist == null || playlist.artwork == null) {return;}
        ((AspectRatioImageView) this.trackDialog.findViewById(R.id.track_artwork)).setImageURI(Uri.parse(playlist.artwork));
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Dialog 2 holds the track details and is kept in trackDialog so later updates can reach
        // its views.
        if (id == 2)
        {
            this.trackDialog = new Dialog(this);
            this.trackDialog.setTitle(R.string.track_info);
            this.trackDialog.setContentView(R.layout.track_info);
            return this.trackDialog;
        }
        // Dialog 3 is the spinner shown while fetching; the callbacks call removeDialog(3), so
        // each tap builds a new one.
        if (id == 3)
        {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is reused, so its views are refilled each time it is shown, but only once the
        // info fields are ready.
        if (id == 2 && this.trackInfoReady)
        {
            updateTrackDetails();
            fetchTrackArtwork();
        }
    }

    /**
     * Static, so it holds this activity through outer; it carries the tapped item through to
     * onPlaylistItemChosen.
     */
    static final class TrackInfoListener implements TrackInfoFetcher.Listener
    {

        TrackInfoListener(final Audio554185 audio, final AudioItem item)
        {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info)
        {
            // Passes the item on together with the fetched info, whose path is read for tags.
            this.outer.onPlaylistItemChosen(this.item, info);
        }

        @Override
        public final void onError(final String error, final int reason)
        {
            // Only reason codes -3 and -1 record the message in lastError. Any other error is dropped.
            if (reason == -3 || reason == -1)
            {
                this.outer.lastError = error;
            }
        }

        final Audio554185 outer;
        final AudioItem   item;
    }

    /**
     * Fills the info fields from the tags read from the file plus the item, then shows dialog 2.
     */
    static final class TrackDetailsCallback implements FileInfoCallback
    {

        TrackDetailsCallback(final Audio554185 audio, final AudioItem item)
        {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onFileInfo(final FileInfo fileInfo)
        {
            // Removes the spinner and cancels the time-out, so the time-out cannot open dialog 2 a
            // second time.
            this.outer.removeDialog(3);
            this.outer.stopTrackInfoSearch();
            this.outer.infoTitle = this.item.title;
            // A null fileInfo still opens the dialog. Artist, album and year are cleared so none keeps
            // an earlier track's value.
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
            // Comment is always cleared, and description comes from the item, not the file.
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            // On the first show this call returns early, since trackDialog is still null;
            // trackInfoReady then lets onPrepareDialog fill the new dialog.
            this.outer.updateTrackDetails();
            this.outer.trackInfoReady = true;
            this.outer.fetchTrackArtwork();
            this.outer.showDialog(2);
        }

        final Audio554185 outer;
        final AudioItem   item;
    }

    /**
     * Posted for 20000 ms when a song is tapped; it runs only if no callback has cancelled it
     * first.
     */
    static final class TrackInfoTimeOut implements Runnable
    {

        TrackInfoTimeOut(final Audio554185 audio, final AudioItem item)
        {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Same result as the file-info path with no file data: artist, album, year and comment are
            // always empty. Here fetchTrackArtwork runs before the fields are set.
            this.outer.removeDialog(3);
            // Cancels the fetcher, so a late result cannot open dialog 2 again.
            this.outer.stopTrackInfoSearch();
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

        final Audio554185 outer;
        final AudioItem   item;
    }

    /**
     * Posted when the fetch cannot start at all.
     */
    static final class TrackInfoUnavailable implements Runnable
    {

        TrackInfoUnavailable(final Audio554185 audio)
        {
            this.outer = audio;
        }

        @Override
        public final void run()
        {
            // Closes dialog 3 first, then reports the failure in a long toast.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio554185 outer;
    }
}
