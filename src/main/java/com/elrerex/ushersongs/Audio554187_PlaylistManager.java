/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome to in-process receivers through local broadcasts. onStartCommand handles cancel requests
 * on the main thread by flagging the loader, the expander and the cancelled field. onHandleIntent
 * processes load, expand and save intents one at a time on the worker thread. A successful load or
 * expansion publishes its result in the static currentPlaylist, which later expand and save
 * requests read, so one of them must come first. Every status change is written to shared
 * preferences, so other components can query progress through the static helpers without a
 * reference to the service.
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

//----------------------------------------------------------------------------------------
// Audio554187_PlaylistManager
//----------------------------------------------------------------------------------------

public class Audio554187_PlaylistManager extends IntentService {
	
	// Constants
	private static final String ACTION_PREFIX = "com.elrerex.ushersongs.Audio554187.PlaylistManager.";
	/**
	 * The four action names all start with ACTION_PREFIX. ACTION_CANCEL is acted on in
	 * onStartCommand rather than on the worker thread.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcast names share ACTION_PREFIX but add a "broadcast." segment where actions have
	 * "action.", so the two sets never collide.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_FILENAME = "com.elrerex.ushersongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrerex.ushersongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrerex.ushersongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.elrerex.ushersongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.elrerex.ushersongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.elrerex.ushersongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrerex.ushersongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrerex.ushersongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries the PlaylistStatus name in NOT_LOADED and ERROR broadcasts, so receivers can tell
	 * why a request ended.
	 */
	private static final String EXTRA_STATUS = "com.elrerex.ushersongs.PlaylistManager.extra.STATUS";
	private static final String PREFERENCES_PLAYLIST_MANAGER = "com.elrerex.ushersongs.Audio554187.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";
	/**
	 * Used when a load intent has no max-age extra. A value of zero or less turns the freshness
	 * check off.
	 */
	private static final long DEFAULT_MAX_FRESH_PLAYLIST = 86400000L;	// 24 hours
	
	// Members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// volatile, read from other threads
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance. It is written by successful loads and
	 * expansions, and read by expand and save requests and by the package-level accessors.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistStorage playlistLoader;	// volatile for stopping from other threads
	private volatile Playlist.PlaylistExpander playlistExpander;	// ditto
	/**
	 * Set on the main thread by a cancel request and checked by the load and expand paths on the
	 * worker thread.
	 */
	private volatile boolean cancelled;	
	
	//----------------------------------------------------------------------------------------
	// static setCurrentPlaylist
	//----------------------------------------------------------------------------------------

	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other classes in the package replace the shared playlist, for example so that a
		// later ACTION_SAVE writes it.
		currentPlaylist = playlist;
	}
	
	//----------------------------------------------------------------------------------------
	// static getCurrentPlaylist
	//----------------------------------------------------------------------------------------

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//----------------------------------------------------------------------------------------
	// constructor
	//----------------------------------------------------------------------------------------
	
	public Audio554187_PlaylistManager() {
		super("Audio554187_PlaylistManager");
	}

	//----------------------------------------------------------------------------------------
	// onCreate
	//----------------------------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every broadcast sent by this class goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	//----------------------------------------------------------------------------------------
	// onDestroy
	//----------------------------------------------------------------------------------------
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left alone so a save under way is not cut off.
		// Otherwise, a loading or saving loader is stopped by marking it CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.loadState = Playlist.PlaylistStorage.PlaylistLoadState.CANCELLED;	// Stop loading
				}
			}
		}
		// The expander is cancelled only if it is queued or running, so a finished expander is
		// left untouched.
		if (playlistExpander != null) {
			if (playlistExpander.isQueued() || playlistExpander.isRunning()) {
				playlistExpander.cancel();	// Stop expanding
			}
		}
		super.onDestroy();
	}

	//----------------------------------------------------------------------------------------
	// onStartCommand
	//----------------------------------------------------------------------------------------

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect even while
		// the worker is busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;	// Stop executing in onHandleIntent()
				if (playlistLoader != null) {
					playlistLoader.loadState = Playlist.PlaylistStorage.PlaylistLoadState.CANCELLED;	// Stop loading
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();	// Stop expanding
				}
				// Stopping the service leads to onDestroy, which also cancels any running
				// expander, and any loading or saving loader unless the status is SAVING.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	//----------------------------------------------------------------------------------------
	// onHandleIntent
	//----------------------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist playlist = null;
		final String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so the persisted status reads LOADING while work
				// is under way. An empty or missing filename then changes it to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with the default of 86,400,000 ms, a file saved 30 hours earlier is
				// 108,000,000 ms old, so loadPlaylist marks it STALE and returns null.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_FRESH_PLAYLIST);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested before the result. A cancel seen through the service
					// flag, the loader or the expander is reported as CANCELLED_LOADING in an
					// ERROR broadcast.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers reacting to PLAYLIST_LOADED can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reached when loadPlaylist returns null without a cancel. The status
						// extra is then the one loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is captured once, so a concurrent setCurrentPlaylist cannot
				// change the source during expansion. Its id is also kept for later error
				// broadcasts.
				final Playlist initialPlaylist = currentPlaylist;
				final String initialPlaylistId = (initialPlaylist != null) ? initialPlaylist.id : null;
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// A missing extra defaults to resource id 0, so callers are expected to pass
					// all four string-array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows expansion only when the extra is true and the filename is not
					// empty. A null filename passes this test and is then rejected by savePlaylist
					// with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Is this expansion cancelled?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					}
					else if (initialPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field so onStartCommand and onDestroy can cancel it
							// from the main thread while expand runs here.
							playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Title, creator, summary and artwork are copied from the
								// initial playlist before expanding.
								playlistExpander.title = initialPlaylist.title;
								playlistExpander.creator = initialPlaylist.creator;
								playlistExpander.summary = initialPlaylist.summary;
								playlistExpander.artwork = initialPlaylist.artwork;
								// The four resource arrays are passed to expand together, and
								// build turns the result into the new playlist.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation seen here discards the built playlist and reports
					// CANCELLED_EXPANDING, using the id captured before expansion.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist, before currentPlaylist is
						// swapped.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Swapped before broadcasting, so receivers of PLAYLIST_EXPANDED read
							// the expanded playlist from getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save moves the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				;	// Processed in onStartCommand()
			}
		}
	}
		
	//----------------------------------------------------------------------------------------
	// loadPlaylist
	//----------------------------------------------------------------------------------------
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so a cancel on the main thread can set its load state while load runs
		// on this thread.
		playlistLoader = new Playlist.PlaylistStorage();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the measured age does not include how long
				// the load itself took.
				long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {	// !cancelled
					long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
					// A playlist counts as fresh when the limit is zero or less, or when its age
					// is between zero and the limit inclusive. A timestamp later than now gives a
					// negative age and counts as stale. For example, the 0 limit from
					// createLoadIntent accepts any age.
					boolean isFresh = (maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs));
					if (!isFresh) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is built and AudioService is told only on the fresh path. A
						// stale file yields null with status STALE.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	//----------------------------------------------------------------------------------------
	// savePlaylist 
	//----------------------------------------------------------------------------------------
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename is rejected up front with ERROR_SAVING and an ERROR
		// broadcast, which carries the filename when there is one.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The storage object wraps the playlist to be written and is kept in playlistLoader,
			// where onStartCommand can mark it cancelled.
			playlistLoader = new Playlist.PlaylistStorage(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED is set and broadcast only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	//----------------------------------------------------------------------------------------
	// setStatus 
	//----------------------------------------------------------------------------------------
	
	private void setStatus(PlaylistStatus status) {
		// The field is updated first for readers inside this instance, then the same value is
		// persisted for the static queries.
		this.status = status;
		saveStatus(PREFERENCES_STATUS, status);
	}
	
	//----------------------------------------------------------------------------------------
	// saveStatus 
	//----------------------------------------------------------------------------------------
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit blocks until the value is stored. setStatus is called from onHandleIntent
				// and the methods it calls, so this runs on the worker thread.
				prefsEditor.commit();
			}
		}		
	}
	
	//----------------------------------------------------------------------------------------
	// getStatus 
	//----------------------------------------------------------------------------------------
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status has been stored yet. Otherwise the stored name is turned
		// back into the enum with valueOf.
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
			statusValue = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}
	
	//----------------------------------------------------------------------------------------
	// isExpanding 
	//----------------------------------------------------------------------------------------
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read the persisted status, so any component with a context can call them,
		// even when the service is not running. They reflect the last status that was set.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING); 
	}
	
	//----------------------------------------------------------------------------------------
	// isLoadingOrExpanding 
	//----------------------------------------------------------------------------------------
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	
	//----------------------------------------------------------------------------------------
	// isSavingOrExpanding 
	//----------------------------------------------------------------------------------------
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	//----------------------------------------------------------------------------------------
	// createLoadIntent
	//----------------------------------------------------------------------------------------

	static Intent createLoadIntent(Context context, String filename) {
		// Names this service explicitly, so startService delivers it to onHandleIntent as
		// ACTION_LOAD.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio554187_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Force loading
		return intent;
	}
	
	//----------------------------------------------------------------------------------------
	// broadcastPlaylistSaved 
	//----------------------------------------------------------------------------------------
	
	private void broadcastPlaylistSaved(String filename) {
		// Announces a completed save with its filename, so receivers can match it to their
		// request.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);	
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	//----------------------------------------------------------------------------------------
	// broadcastError 
	//----------------------------------------------------------------------------------------
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);	
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure or cancellation occurred. The
		// filename and playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	//----------------------------------------------------------------------------------------
	// getActionPrefix 
	//----------------------------------------------------------------------------------------
	
	public static String getActionPrefix() {
		// Exposes the prefix shared by every action and broadcast name, so callers can match them
		// by prefix.
		return ACTION_PREFIX;
	}
}
