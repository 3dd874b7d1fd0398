/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and keeps the newest result in a static current playlist. A CANCEL intent is seen at
 * once in onStartCommand on the main thread, and the volatile fields carry it to the running job.
 * Each job records its stage through setStatus, both in a field and in private SharedPreferences,
 * so that readStatus and the is* helpers can check it from other components. Results go out as
 * local broadcasts carrying a filename, a playlist id or a status name.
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

public class Audio554194_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance of the service and by package code through the static accessors; it
     * is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    
   	/**
   	 * Written on the worker thread and read in onDestroy on the main thread, which is why it is
   	 * volatile.
   	 */
   	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * The trailing dot is cut off to form the preferences file name, so both sides use the file
	 * "com.example.ushersongs.Audio554194.PlaylistManager".
	 */
	public static String getActionPrefix() { return "com.example.ushersongs.Audio554194.PlaylistManager."; }
	/**
	 * Once set, this is never cleared, so every later job in this instance reports itself as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	public Audio554194_PlaylistManager()
    {
        super("Audio554194_PlaylistManager");
    }

	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set here because onCreate runs before any intent reaches onHandleIntent, and
		// every broadcast method relies on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress, or a storage that is neither loading nor saving, is left alone; only
		// an active load or save that isn't tagged SAVING is marked CANCELLED.
		if (status==PlaylistStatus.SAVING || storage==null || (!storage.isLoading() && !storage.isSaving()))
		{}
		else storage.loadState = Playlist.PlaylistStorage.PlaylistLoadState.CANCELLED;
		if (expander!=null && (expander.isQueued() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here rather than in onHandleIntent, because that queue would only
		// reach it after the running job has finished.
		if (intent!=null && "com.example.ushersongs.Audio554194.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (storage!=null) storage.loadState = Playlist.PlaylistStorage.PlaylistLoadState.CANCELLED;
			if (expander!=null) expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on, so it joins the queue and is ignored when it
		// reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * blocks until done/cancelled
     * @param intent intent identifying action to take and extra data
     */
	@Override
    protected void onHandleIntent(Intent intent)
    {
		if (intent==null) return;
        final String action = intent.getAction();
        if ("com.example.ushersongs.Audio554194.PlaylistManager.action.LOAD".equals(action))
        {
			String filename=null;
			Playlist newPlaylist=null;
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.example.ushersongs.PlaylistManager.extra.FILENAME");
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra("com.example.ushersongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename==null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			newPlaylist = loadPlaylist(filename, maxAgeMillis);
			// A cancelled load leaves the status at LOADING inside loadPlaylist, so it is only
			// moved to CANCELLED_LOADING here.
			if (cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (newPlaylist==null)
			{
				final Intent i = new Intent();
				i.setAction("com.example.ushersongs.Audio554194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				i.putExtra("com.example.ushersongs.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.example.ushersongs.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(i);
			}
			else
			{
				if (newPlaylist!=null)
				{
					final Intent i = new Intent();
					i.setAction("com.example.ushersongs.Audio554194.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is swapped before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = newPlaylist;
					i.putExtra("com.example.ushersongs.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.example.ushersongs.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(i);
				}
			}
        }
		else if ("com.example.ushersongs.Audio554194.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expanded=null;
			final Playlist p = currentPlaylist;
			String playlistId = null;
			String targetFilename = null;
			boolean saveAfterExpanding = false;
			if (p!=null)
			{
				playlistId = p.id;
				// Each resource id defaults to 0 when its extra is missing, and that id is then
				// passed straight to getStringArray.
				final int filesRes = intent.getIntExtra("com.example.ushersongs.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesRes = intent.getIntExtra("com.example.ushersongs.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsRes = intent.getIntExtra("com.example.ushersongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesRes = intent.getIntExtra("com.example.ushersongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				targetFilename = intent.getStringExtra("com.example.ushersongs.PlaylistManager.extra.FILENAME");
				// A null filename gets past the empty check, so with SAVE_AFTER_EXPANDING set it
				// still reaches savePlaylist, which rejects it and broadcasts ERROR_SAVING.
				if (!"".equals(targetFilename) && intent.getBooleanExtra("com.example.ushersongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					saveAfterExpanding = true;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				else if (p!=null)
				{
					final Resources res = getResources();
					if (res!=null)
					{
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander!=null)
						{
							final String[] filenames = res.getStringArray(filesRes);
							final String[] titles = res.getStringArray(titlesRes);
							final String[] descriptions = res.getStringArray(descriptionsRes);
							final String[] trackTypes = res.getStringArray(trackTypesRes);
							// The track, position, shuffle and repeat settings are copied from the
							// current playlist, so the expanded list keeps its playback state.
							expander.currentTrack = p.currentTrack;
							expander.shuffleMode = p.shuffleMode;
							expander.currentPosition = p.currentPosition;
							expander.repeatMode = p.repeatMode;
							expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Cancellation is checked before the result, so an expander cancelled mid-run reports
			// CANCELLED_EXPANDING even if build returned a playlist.
			if (expander!=null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expanded!=null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the broadcast and before any save.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded!=null)
				{
					final Intent i = new Intent();
					i.setAction("com.example.ushersongs.Audio554194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					i.putExtra("com.example.ushersongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcaster.sendBroadcast(i);
				}
				if (saveAfterExpanding)
					savePlaylist(expanded, targetFilename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.example.ushersongs.Audio554194.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.example.ushersongs.PlaylistManager.extra.FILENAME");
			final Playlist p = currentPlaylist;
			// A null current playlist or a missing filename ends in ERROR_SAVING and an error
			// broadcast from savePlaylist.
			savePlaylist(p, filename);
		}
		else if ("com.example.ushersongs.Audio554194.PlaylistManager.action.CANCEL".equals(action))
		{}
    }

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		// Each load makes a new storage object, which becomes the one that onDestroy and CANCEL
		// mark as cancelled.
		storage = new Playlist.PlaylistStorage();
		if (storage!=null)
		{
			try
			{
				// The time is taken before load, so the time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (storage.isCancelled() || storage.isFailed()) {}
				else
				{
					final long age = now - storage.timestamp;
					// A maxAgeMillis of 0 or less turns the age check off, as createLoadIntent
					// does with 0L; a negative age, meaning a timestamp in the future, also counts
					// as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						p = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null unless the state was FRESH; the status tells the caller which of ERROR_LOADING,
		// STALE or NOT_FOUND applied, while a cancelled load leaves it at LOADING.
		return p;
	}

	private void savePlaylist(Playlist p, String filename)
	{
		// Every path that does not reach the line that sets this flag to true, whether through bad
		// input or an IOException, ends in the single error step at the end.
		boolean saved = false;
		if (p==null || filename==null || "".equals(filename)) {}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(p);
			if (storage==null) return;
			try
			{
				storage.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		if (!saved) { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
	}

	private void setStatus(PlaylistStatus status)
	{
		// Set before any broadcast, because broadcastError and the PLAYLIST_NOT_LOADED intent send
		// this field's name as the status.
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs!=null)
		{
			final SharedPreferences.Editor e = prefs.edit();
			if (e!=null)
			{
				e.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				e.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has yet been stored; otherwise it returns the last stage
	 * written, which stays in the file after the service stops.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the stored status rather than the instance field, so it works without a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus savedStatus = readStatus(contextWrapper);
		return (savedStatus==PlaylistStatus.LOADING || savedStatus==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus savedStatus = readStatus(contextWrapper);
		return (savedStatus==PlaylistStatus.SAVING || savedStatus==PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent("com.example.ushersongs.Audio554194.PlaylistManager.action.LOAD", null, context, Audio554194_PlaylistManager.class);
		intent.putExtra("com.example.ushersongs.PlaylistManager.extra.FILENAME", filename);
		// An age limit of 0 turns off the staleness check, so a load from this intent accepts a
		// file of any age.
		intent.putExtra("com.example.ushersongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	private void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.ushersongs.Audio554194.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.ushersongs.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.ushersongs.Audio554194.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field at send time, so callers must call setStatus first for
		// the broadcast to carry the right reason.
		intent.putExtra("com.example.ushersongs.PlaylistManager.extra.STATUS", status.name());
		// The filename and playlist id extras are left out when null, so receivers must handle
		// their absence.
		if (filename!=null)
			intent.putExtra("com.example.ushersongs.PlaylistManager.extra.FILENAME", filename);
		if (playlistId!=null)
			intent.putExtra("com.example.ushersongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
