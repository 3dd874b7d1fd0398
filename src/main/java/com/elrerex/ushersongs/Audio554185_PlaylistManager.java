/*
 * Runs playlist work on an IntentService worker thread: loading a stored playlist, expanding the
 * current one from string-array resources, and saving it. The current playlist lives in a static
 * field, so other components read what a load or expand produced. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, where readStatus and
 * the is* helpers read it from outside the service. Results go out as local broadcasts whose
 * extras carry the filename, the playlist id and the status name. CANCEL is acted on in
 * onStartCommand, which runs on the main thread, so it can reach a LOAD or EXPAND already running
 * on the worker.
 */
package com.elrerex.ushersongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings({ "ReturnOfNull", "FieldCanBeLocal" })
public class Audio554185_PlaylistManager extends IntentService
{
    // Storage object for the current load or save. The fields below are volatile because
    // onStartCommand and onDestroy touch them on the main thread while onHandleIntent uses them on
    // the worker thread.
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    // Set only by CANCEL_ACTION. The LOAD path checks it after loading and the EXPAND path checks
    // it before expanding.
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    // Its name is sent in the status extra of error and not-loaded broadcasts. setStatus keeps the
    // preference copy in step with it.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Static, so it outlives any single service instance. It is replaced after each successful
    // load or expand, before the matching broadcast is sent.
    static private Playlist thePlaylist;

    static void setCurrentPlaylist(final Playlist plist)
    {
        Audio554185_PlaylistManager.thePlaylist = plist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio554185_PlaylistManager.thePlaylist;
    }

    public Audio554185_PlaylistManager()
    {
        super("Audio554185_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needed by every broadcast the worker sends, so it is created before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is marked cancelled when the service stops, but while status is SAVING
        // the storage object is left alone, so a save in progress is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
            (this.loader.isLoading() || this.loader.isSaving()))
        {
            this.loader.loadState = Playlist.PlaylistStorage.PlaylistLoadState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isQueued()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs before the intent is queued for the worker, so a CANCEL takes effect even while an
        // earlier intent is still being handled. The intent still goes to super, and reaches
        // onHandleIntent later, where it does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (Audio554185_PlaylistManager.CANCEL_ACTION.equals(action))
            {
                this.cancelled = true;

                if (this.loader != null)
                {
                    this.loader.loadState = Playlist.PlaylistStorage.PlaylistLoadState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) {return;}
        final String action = intent.getAction();

        //noinspection LocalVariableNamingConvention
        Playlist plist;
        if (Audio554185_PlaylistManager.LOAD_ACTION.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(Audio554185_PlaylistManager.FILENAME_EXTRA);
            // The extra's absence means DEFAULT_MAX_AGE; createLoadIntent passes 0, which turns
            // off the age check in loadPlaylist.
            final long maxAge =
                intent.getLongExtra(Audio554185_PlaylistManager.MAX_AGE_MILLISECS_EXTRA,
                        Audio554185_PlaylistManager.DEFAULT_MAX_AGE);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            plist = loadPlaylist(filename, maxAge);

            // Cancellation is tested before the result, so a cancelled load reports
            // CANCELLED_LOADING even when a playlist came back.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                (this.expander != null && this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if (plist != null)
            {
                if (plist != null)
                {
                    final Intent ci = new Intent();
                    ci.setAction(
                            Audio554185_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
                    ci.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers can fetch it through
                    // getCurrentPlaylist using the id in the extra.
                    Audio554185_PlaylistManager.setCurrentPlaylist(plist);
                    ci.putExtra(Audio554185_PlaylistManager.FILENAME_EXTRA, filename);
                    ci.putExtra(Audio554185_PlaylistManager.PLAYLIST_ID_EXTRA, plist.id);
                    this.broadcastManager.sendBroadcast(ci);
                }
                return;
            }
            else
            {
                // The status extra tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                final Intent ci = new Intent();
                ci.setAction(
                        Audio554185_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
                ci.addCategory(Intent.CATEGORY_DEFAULT);
                ci.putExtra(Audio554185_PlaylistManager.STATUS_EXTRA, this.status.name());
                ci.putExtra(Audio554185_PlaylistManager.FILENAME_EXTRA, filename);
                this.broadcastManager.sendBroadcast(ci);
                return;
            }
        }
        else if (Audio554185_PlaylistManager.EXPAND_ACTION.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            plist = Audio554185_PlaylistManager.getCurrentPlaylist();
            if (plist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Keep the id from before expanding: error broadcasts carry it.
            final String oldPlaylistId = plist.id;
            // Each of the four extras defaults to 0 and is passed to getStringArray, so the sender
            // must supply ids of existing string-array resources.
            final int intent_files_res_id =
                intent.getIntExtra(Audio554185_PlaylistManager.FILES_RES_ID_EXTRA, 0);
            final int intent_titles_res_id =
                intent.getIntExtra(Audio554185_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
            final int intent_descriptions_res_id =
                intent.getIntExtra(Audio554185_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int intent_track_types_res_id =
                intent.getIntExtra(Audio554185_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
            final String saveFilename = intent.getStringExtra(Audio554185_PlaylistManager.FILENAME_EXTRA);
            // Saving needs the flag set and a filename that is not empty. A null filename still
            // passes here, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                !"".equals(saveFilename) && intent.getBooleanExtra(
                        Audio554185_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);

            if (this.cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plist.id);
                return;
            }
            else if (plist != null)
            {
                final Resources r = getResources();
                if (r != null)
                {
                    // The expander gets id and title at construction, the other metadata is copied
                    // from the current playlist, and build() yields a new Playlist that replaces
                    // plist.
                    this.expander =
                        new Playlist.PlaylistExpander(plist.id, plist.title);
                    if (this.expander != null)
                    {
                        final String[] _files = r.getStringArray(intent_files_res_id);
                        final String[] _titles = r.getStringArray(intent_titles_res_id);
                        final String[] _desc = r.getStringArray(intent_descriptions_res_id);
                        final String[] _track_types = r.getStringArray(intent_track_types_res_id);

                        this.expander.creator = plist.creator;
                        this.expander.artwork = plist.artwork;
                        this.expander.summary = plist.summary;
                        this.expander.options = plist.options;
                        plist = this.expander.expand(_files, _titles, _desc, _track_types)
                                        .build();
                    }
                    else
                    {
                        plist = null;
                    }
                }
                else
                {
                    plist = null;
                }
            }

            // The expander's own cancellation comes from a CANCEL handled in onStartCommand.
            // Errors carry the id from before expanding.
            if (this.expander != null && this.expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }
            else if (plist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the new playlist before the broadcast goes out, and before
                // any save.
                AudioService.onPlaylistExpanded(plist);

                if (plist != null)
                {
                    final Intent ei = new Intent();
                    ei.setAction(
                            Audio554185_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
                    ei.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio554185_PlaylistManager.setCurrentPlaylist(plist);
                    ei.putExtra(Audio554185_PlaylistManager.PLAYLIST_ID_EXTRA, plist.id);
                    this.broadcastManager.sendBroadcast(ei);
                }

                if (saveAfterExpanding)
                {
                    savePlaylist(plist, saveFilename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
        }
        else if (Audio554185_PlaylistManager.SAVE_ACTION.equals(action))
        {
            // Saves the static current playlist; a null playlist or filename ends in ERROR_SAVING
            // with an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(Audio554185_PlaylistManager.FILENAME_EXTRA);
            savePlaylist(Audio554185_PlaylistManager.getCurrentPlaylist(), filename);
        }
        else if (Audio554185_PlaylistManager.CANCEL_ACTION.equals(action))
        {
            // Cancellation is handled in onStartCommand()
        }
    }

    // Returns the playlist only when it loaded, was not cancelled and is fresh; in every other
    // case it returns null, and status shows why (STALE, NOT_FOUND or ERROR_LOADING). A load
    // cancelled without failing leaves status at LOADING.
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist plist = null;
        boolean loaded = true;
        this.loader = new Playlist.PlaylistStorage();
        if (this.loader != null)
        {
            try
            {
                // Captured before the load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed())
                {
                    loaded = false;
                }
                if (this.loader.isFailed()) {setStatus(PlaylistStatus.ERROR_LOADING);}

                if (loaded)
                {
                    final long age = now - this.loader.timestamp;
                    // Example: maxAge 86400000 with a timestamp two hours before now gives age
                    // 7200000, so the playlist is fresh. A timestamp later than now gives a
                    // negative age and counts as stale, and maxAge 0 or below skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        plist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(plist);
                    }
                }
            }
            catch (final FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);}
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    private void savePlaylist(final Playlist plist, final String filename)
    {
        // Only a successful save returns early; null or empty input and an IOException all fall
        // through to ERROR_SAVING and an error broadcast.
        if (plist != null && filename != null && !"".equals(filename))
        {
            // Set again here because a save after expanding arrives with status EXPANDED, and
            // onDestroy leaves a running save alone only while status is SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later CANCEL or onDestroy acts on this save's
            // storage object.
            this.loader = new Playlist.PlaylistStorage(plist);
            if (this.loader == null)
            {
                return;
            }
            try
            {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (final IOException e) {e.printStackTrace();}
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The field serves this instance; the preference lets other components read the status through
    // readStatus.
    private void setStatus(final PlaylistStatus s)
    {
        this.status = s;
        writeStatusPref(Audio554185_PlaylistManager.STATUS_PREF_KEY, s);
    }

    private void writeStatusPref(final String key, final PlaylistStatus s)
    {
        final SharedPreferences sp = getSharedPreferences(Audio554185_PlaylistManager.PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);

        if (sp == null) {return;}
        final SharedPreferences.Editor spe = sp.edit();

        if (spe == null) {return;}
        spe.putString(key, s.name());
        // commit writes synchronously, so a readStatus right after setStatus already sees the new
        // value.
        spe.commit();
    }

    // Returns UNKNOWN when nothing has been stored yet. Stored values come only from
    // writeStatusPref as enum names, which valueOf maps back.
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(
            Audio554185_PlaylistManager.PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);

        if (sp == null || !sp.contains(Audio554185_PlaylistManager.STATUS_PREF_KEY)) {return  status;}
        final String statusString =
            sp.getString(Audio554185_PlaylistManager.STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusString);

        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Reads the stored status, so it reflects the last step the service recorded, even after the
    // service has stopped.
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // A max age of 0 makes the load accept a playlist of any age.
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent load = new Intent(Audio554185_PlaylistManager.LOAD_ACTION, null, context,
                                       Audio554185_PlaylistManager.class);
        load.putExtra(Audio554185_PlaylistManager.FILENAME_EXTRA, filename);
        load.putExtra(Audio554185_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
        return load;
    }

    private void broadcastSaved(final String filename)
    {
        final Intent si = new Intent();
        si.setAction(Audio554185_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        si.addCategory(Intent.CATEGORY_DEFAULT);
        si.putExtra(Audio554185_PlaylistManager.FILENAME_EXTRA, filename);
        this.broadcastManager.sendBroadcast(si);
    }

    // The status extra is always present; filename and playlist id are added only when non-null,
    // so receivers have to allow for either missing.
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent error = new Intent();
        error.setAction(Audio554185_PlaylistManager.ERROR_BROADCAST);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Audio554185_PlaylistManager.STATUS_EXTRA, this.status.name());
        if (filename != null)
        {
            error.putExtra(Audio554185_PlaylistManager.FILENAME_EXTRA, filename);
        }
        if (playlistId != null)
        {
            error.putExtra(Audio554185_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcastManager.sendBroadcast(error);
    }

    public static String getActionPrefix()
    {
        // _ACTION_PREFIX is a compile-time constant, so this returns it even while the static
        // fields below are still being initialized.
        return _ACTION_PREFIX;
    }

    private static final String     _ACTION_PREFIX              = "com.elrerex.ushersongs.Audio554185.PlaylistManager.";
    private static final String     _EXTRA_PREFIX               = "com.elrerex.ushersongs.PlaylistManager.extra.";
    static private final String     PLAYLIST_MANAGER_PREFS_FILE = "com.elrerex.ushersongs.Audio554185.PlaylistManager";
    private static final String     STATUS_PREF_KEY             = "STATUS";

    static final String             LOAD_ACTION                 = Audio554185_PlaylistManager.getActionPrefix() + "action.LOAD";
    static final String             EXPAND_ACTION               = Audio554185_PlaylistManager.getActionPrefix() + "action.EXPAND";
    static final String             SAVE_ACTION                 = Audio554185_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String     CANCEL_ACTION               = Audio554185_PlaylistManager.getActionPrefix() + "action.CANCEL";

    static final String             PLAYLIST_LOADED_BROADCAST   = Audio554185_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String             PLAYLIST_NOT_LOADED_BROADCAST = Audio554185_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String             PLAYLIST_EXPANDED_BROADCAST = Audio554185_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String             PLAYLIST_SAVED_BROADCAST    = Audio554185_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String     ERROR_BROADCAST             = Audio554185_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    // Extras use a prefix that differs from the action and broadcast prefix.
    private static final String     FILENAME_EXTRA              = _EXTRA_PREFIX + "FILENAME";
    private static final String     MAX_AGE_MILLISECS_EXTRA     = _EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String      FILES_RES_ID_EXTRA          = _EXTRA_PREFIX + "FILES_RES_ID";
    public static final String      TITLES_RES_ID_EXTRA         = _EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String      DESCRIPTIONS_RES_ID_EXTRA   = _EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String      TRACK_TYPES_RES_ID_EXTRA    = _EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String      SAVE_AFTER_EXPANDING_EXTRA  = _EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String     STATUS_EXTRA                = _EXTRA_PREFIX + "STATUS";
    static final String             PLAYLIST_ID_EXTRA           = _EXTRA_PREFIX + "PLAYLIST_ID";

    // 24 hours, in milliseconds; the maximum age used when a LOAD intent has no max-age extra.
    private static final long       DEFAULT_MAX_AGE    = 86400000L;
}
