/*
 * Keeps track of downloaded audio files for one active cache file and coordinates the helper
 * services that do the work. Callers reach it through start intents, which onStartCommand
 * dispatches, or through a bound LocalBinder. enqueueDownload starts FileDownloader and raises a
 * foreground count. Four local receivers take the broadcasts of the downloader, saver, loader and
 * updater services, update the current AudioCacheMap, and re-send AudioCache.broadcast.* events.
 * When the count drops to zero, the cache is saved if it changed and the service leaves the
 * foreground. Maps are shared by filename through the static cacheMaps registry, and
 * savingFilename and loadingFilename stop a second save or load of the same name from starting
 * while one is running.
 */
package com.elrerex.ushersongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheMap this service uses gets deleteListener and forwardingListener attached.
 * Status changes from the map therefore mark the cache dirty, are broadcast, and are passed on to
 * the listener set through CacheStatusSource.
 */
public class AudioCacheService extends Service implements CacheStatusSource {
    /**
     * Name of the private SharedPreferences file where cache files that could not be found are
     * remembered across runs.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Preference keys are this prefix followed by the cache filename. A file is marked by storing
     * true under that key, so any name not yet marked reads as false.
     */
    private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

    /**
     * Package-private and reached from the inner receivers. Every send and register here goes
     * through it, so all events stay inside this app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused afterwards. Progress updates change its
     * text and bar and re-post under the same notification id, so one ongoing notification is
     * updated in place.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so it outlives any single service instance. It stays null until the first
     * registerCache call with a non-empty key. ConcurrentHashMap allows lookups from threads other
     * than the main one.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Number of started downloads not yet finished, cancelled or failed. It is never left below 0:
     * each receiver clamps it back to 0 before saving and calling stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last status change or merge, set by forwardingListener and
     * the loader receiver.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the name in savingFilename. A cancelled or failed
     * save leaves it unchanged, so the cache stays dirty.
     */
    private long lastSaveTime;

    /**
     * Keys of downloads this instance is waiting for. It is reset to null whenever it empties, so
     * null means no pending keys, and addPending recreates it when needed.
     */
    private Set<String> pendingDownloads;
    /**
     * An empty value means no cache file has been chosen yet. In that state setActiveFilename
     * merges the items gathered so far into the chosen file instead of saving them under a name.
     */
    private String currentFilename = "";
    /**
     * Name of the save now in progress, or empty. It is null until onCreate registers the saver
     * receiver. startSave compares against it to drop a repeat request for the same name.
     */
    private String savingFilename;
    /**
     * Name of the load now in progress, or empty. The loader receiver clears it on a load, cancel,
     * not-found or error result for that name.
     */
    private String loadingFilename;
    /**
     * When not empty, the saver receiver starts a load for this name once the running save ends.
     * startLoad clears it when it starts that same name itself.
     */
    private String queuedFilename = "";

    @Override
    public void onCreate() {
        // The field initializers, including currentCache with its deleteListener, have already run
        // by this point, because Java runs them before onCreate.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channel id "audio_cache" must match the id given to NotificationCompat.Builder in
        // getNotificationBuilder. Channels exist only from API 26, so older systems skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map only when it is missing or is the shared AudioCacheMap.EMPTY. A map set
        // up by the field initializer is kept.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
        }

        // forwardingListener is declared after currentCache, so it was still null when the field
        // initializer built the map. It has to be attached here.
        this.currentCache.statusListener = this.forwardingListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters each one
        // and sets it back to null, so a recreated service registers them again, once.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrerex.ushersongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrerex.ushersongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrerex.ushersongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elrerex.ushersongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrerex.ushersongs.FileDownloader.broadcast.ERROR");
            // The filter carries CATEGORY_DEFAULT, matching the category that every AudioCache
            // broadcast in this class adds to its intents.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrerex.ushersongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrerex.ushersongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrerex.ushersongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcastManager.registerReceiver(this.saverReceiver, filter);
                // savingFilename starts as empty here, so the first startSave for any non-empty
                // name passes its name check.
                this.savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrerex.ushersongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrerex.ushersongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elrerex.ushersongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrerex.ushersongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // loadingFilename starts empty here for the same reason, so the first startLoad is
                // not blocked.
                this.loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrerex.ushersongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elrerex.ushersongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elrerex.ushersongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null, because equals is called on the action
        // directly. START and SET_ITEM fall through every branch and do nothing beyond creating
        // the service.
        final String action = intent.getAction();
        if (!action.equals("com.elrerex.ushersongs.AudioCache.action.START")) {
            if (action.equals("com.elrerex.ushersongs.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.elrerex.ushersongs.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to the current file name. If both
                // are empty, startSave drops the request.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                    filename = this.currentFilename;
                // With ONLY_IF_CHANGED set, the save runs only when isDirty is true. Without it,
                // the save always runs, subject to startSave's checks.
                if (!intent.getBooleanExtra("com.elrerex.ushersongs.extra.ONLY_IF_CHANGED", false) || this.isDirty())
                    this.saveCache(filename);
            } else if (action.equals("com.elrerex.ushersongs.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.elrerex.ushersongs.extra.FILENAME");
                // Same fallback as for SAVE_CACHE. startLoad ignores the request if the name is
                // empty or a load of that name is already running.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                    filename = this.currentFilename;
                this.startLoad(filename);
            } else if (!action.equals("com.elrerex.ushersongs.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.elrerex.ushersongs.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("com.elrerex.ushersongs.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.elrerex.ushersongs.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.elrerex.ushersongs.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrerex.ushersongs.extra.AUTOPLAY_INTENT");
                    // autoplayIntent may be null. It is added to the downloader intent only when
                    // present.
                    this.enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.elrerex.ushersongs.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.elrerex.ushersongs.extra.FROM_URI");
                    this.deleteFromCache(fromUri);
                }
            }
        }
        // With START_NOT_STICKY, the system does not restart the service on its own after killing
        // it, unless start requests are still pending.
        return START_NOT_STICKY;
    }

    private void showForegroundNotification(Notification notification) {
        // The count goes up for each download that enqueueDownload starts. The receivers take one
        // off for each finished, cancelled or failed pending key and leave foreground when the
        // count reaches 0.
        ++activeDownloads;
        // The same notification id is used every time, so repeated calls replace the shown
        // notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this instance. Clients call the public
        // methods below directly on the service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Called after the last active download ends, and from onDestroy. It writes to
     * currentFilename, so nothing happens while no file has been chosen, because startSave ignores
     * an empty name.
     */
    private void saveIfChanged() {
        if (this.isDirty()) {
            this.startSave(this.currentFilename, this.currentCache);
        }
    }

    private void saveCache(String name) {
        this.startSave(name, this.currentCache);
    }

    /**
     * The cache is put into the static registry under the name before the saver starts, so a
     * lookup with findCache(name) returns this map. The saver is started as a foreground service.
     * A second request for the same name is dropped until the saver receiver clears
     * savingFilename.
     */
    private void startSave(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0 && cache != null && !name.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(name, cache);
            intent.putExtra("com.elrerex.ushersongs.extra.FILENAME", name);
            this.savingFilename = name;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader with plain startService, unlike the saver. Requests with an empty
     * name, or for a name already loading, are ignored. The result comes back to
     * AudioCacheLoaderReceiver.
     */
    final void startLoad(String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elrerex.ushersongs.extra.FILENAME", name);
            this.loadingFilename = name;
            startService(intent);
            if (name.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * A null cache removes the entry instead of storing it. Empty or null keys are ignored, and
     * the map is created on first use.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (AudioCacheService.cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (AudioCacheService.cacheMaps != null) {
                if (cache != null)
                    AudioCacheService.cacheMaps.put(key, cache);
                else
                    AudioCacheService.cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, when no cache has been registered yet, or when the
     * name has no map.
     */
    public static AudioCacheMap findCache(String key) {
        return key != null && key.length() > 0 && AudioCacheService.cacheMaps != null ? AudioCacheService.cacheMaps.get(key) : null;
    }

    /**
     * The filename must not be null, since length() is called on it first. Files marked not-found,
     * and the current file, are skipped. MERGE_AND_DELETE tells the loader receiver to merge the
     * loaded map, delete its file and mark it not-found.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !AudioCacheService.isMarkedNotFound(this, filename) && !filename.equals(this.currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elrerex.ushersongs.extra.FILENAME", filename);
            intent.putExtra("com.elrerex.ushersongs.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers, then saves, the map under its current name before setActiveFilename replaces it.
     * Unsaved changes are therefore written out before the switch.
     */
    private void commitCurrentCache() {
        AudioCacheService.registerCache(currentFilename, currentCache);
        this.saveCache(this.currentFilename);
    }

    /**
     * If no map is registered for the name, an empty map is registered and a load is started. The
     * loader receiver later calls this method again with mergeCurrent set to true. If a map is
     * registered, it gets this service's listeners, and the current entries are merged in when
     * asked, unless both are the same object.
     */
    private void switchCache(String intentFilename, boolean mergeCurrent) {
        AudioCacheMap newCache = AudioCacheService.findCache(intentFilename);
        if (newCache == null) {
            this.currentCache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            this.currentCache.statusListener = this.forwardingListener;
            AudioCacheService.registerCache(intentFilename, this.currentCache);
            this.startLoad(intentFilename);
        } else {
            newCache.deleteListener = this.deleteListener;
            newCache.statusListener = this.forwardingListener;
            if (mergeCurrent && this.currentCache != null && newCache != this.currentCache)
                newCache.mergeFrom(this.currentCache);
            this.currentCache = newCache;
        }
        // Set in both branches, so the loader receiver's check that the loaded name equals
        // currentFilename passes for the load started above.
        this.currentFilename = intentFilename;
    }

    /**
     * Example with a current name of "" and three tracked items: choosing "a" switches with merge,
     * so the three items carry over into "a". With a current name of "b", "b" is registered and
     * saved first, then "a" is switched to without merging. The same name, or an empty name,
     * changes nothing.
     */
    public final void setActiveFilename(String filename) {
        if (filename.length() <= 0) return;

        if (currentCache != null) {
            if (filename.equals(currentFilename)) return;

            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            commitCurrentCache();
        }
        switchCache(filename, false);
    }

    // true when the cache changed after the last completed save
    private boolean isDirty() {
        // Both times start at 0, so a new service is not dirty until a status change or merge.
        // Example: lastChangeTime 1000 and lastSaveTime 900 make it dirty. A later SAVED at 1200
        // clears it.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Adding a key that is already present has no effect, so the receivers can call this again for
     * a download that is already pending.
     */
    private void addPending(String key) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(key);
    }

    /**
     * False when the key is null or nothing is pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Plain download for callers that need no overwrite and no autoplay. It returns the same
     * result as enqueueDownload.
     */
    public final boolean requestDownload(String uriStr) {
        return enqueueDownload(uriStr, false, false, null);
    }

    /**
     * Built with getApplicationContext on the "audio_cache" channel. It is ongoing, alerts only
     * once, and shows no time, so the frequent progress re-posts stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true at once, without a second download or a second
        // increment of activeDownloads.
        if (this.isPending(key)) return true;

        if (this.currentCache != null && key != null && key.length() > 0) {
            // Without overwrite, a cached key whose file still exists is not downloaded again. It
            // is set to READY and announced with ALREADY_IN_CACHE. A cached key whose file is gone
            // falls through to a new download.
            if (!overwrite && this.currentCache.isCached(key)) {
                String filePath = this.currentCache.getFilePath(key);
                if (new File(filePath).exists()) {
                    this.currentCache.setStatus(key, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(key, filePath);
                    return true;
                }
            }
            // With no connection the method returns false and leaves the status unchanged. A null
            // current cache or an empty key also return false.
            if (ConnectivityChecker.isConnected()) {
                // The count is raised and foreground entered before the downloader starts. Every
                // pending key is therefore matched by one decrement in a receiver when it
                // finishes, is cancelled or fails.
                this.showForegroundNotification(getNotificationBuilder().setContentText("").build());
                this.currentCache.setStatus(key, CacheItem.Status.QUEUED);
                // The cache directory is created if missing before a target path inside it is
                // generated. The result of mkdirs is not checked.
                new File(this.currentCache.getDirectory()).mkdirs();
                String filePath = this.currentCache.generateFilePath(key);
                this.currentCache.setFilePath(key, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elrerex.ushersongs.extra.FROM_URI", key);
                intent.putExtra("com.elrerex.ushersongs.extra.TO_PATH", this.currentCache.getFilePath(key));
                intent.putExtra("com.elrerex.ushersongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elrerex.ushersongs.extra.AUTOPLAY", autoplay);
                // The cache filename travels with the download so the receivers can tell whether a
                // result belongs to the file that is active when the result arrives.
                intent.putExtra("com.elrerex.ushersongs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.elrerex.ushersongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.elrerex.ushersongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.elrerex.ushersongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.elrerex.ushersongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The key is marked pending only after startService returns, so isPending stays
                // false while the download intent is being built.
                this.addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a CANCEL action to FileDownloader only for QUEUED or DOWNLOADING items. The status
     * changes later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final String key) {
        if (this.currentCache == null || key == null || key.length() <= 0) return;
        final CacheItem.Status status = this.currentCache.getStatus(key);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.elrerex.ushersongs.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.elrerex.ushersongs.extra.FROM_URI", key);
            cancelIntent.putExtra("com.elrerex.ushersongs.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.elrerex.ushersongs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false only when the key is not cached. Otherwise it returns true at once, even
     * though a file delete runs in the background and may report failure later through an ERROR
     * broadcast.
     */
    public final boolean deleteFromCache(final String key) {
        if (this.currentCache == null || key == null || key.length() <= 0 || !this.currentCache.isCached(key))
            return false;
        final String path = this.currentCache.getFilePath(key);
        // A cached key with no file path is reported as handled without changing its state.
        if (path == null || path.length() <= 0)
            return true;
        if (new File(path).exists()) {
            // On success the item becomes not completed and READY again, so a later
            // enqueueDownload downloads it anew. On failure the item stays as it was and an error
            // message naming the path is broadcast.
            new FileDeleteTask(success -> {
                if (success) {
                    this.currentCache.setCompleted(key, false);
                    this.currentCache.setStatus(key, CacheItem.Status.READY);
                    this.broadcastDeleted(key, path);
                } else {
                    this.broadcastErrorMessage(key, this.getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);
        } else {
            // With the file already gone, the item is reset directly, and no DELETED broadcast is
            // sent.
            this.currentCache.setCompleted(key, false);
            this.currentCache.setStatus(key, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * The getters below return an empty string, CacheItem.empty(), or false while no cache exists,
     * which is the case after onDestroy sets currentCache to null.
     */
    public final String getCacheDirectory() {
        if (this.currentCache != null)
            return this.currentCache.getDirectory();
        else
            return "";
    }

    public final CacheItem getItem(String key) {
        if (this.currentCache != null)
            return this.currentCache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return this.currentCache != null && this.currentCache.isTracked(key);
    }

    public final boolean isCached(String key) {
        return this.currentCache != null && this.currentCache.isCached(key);
    }

    /**
     * Setters from here down forward to the current map and do nothing when no map exists.
     */
    public final void setCompleted(String key, boolean completed) {
        if (this.currentCache != null)
            this.currentCache.setCompleted(key, completed);
    }

    public final void setProgress(String key, int progress) {
        if (this.currentCache != null)
            this.currentCache.setProgress(key, progress);
    }

    public final void onStatusChanged(String key, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (this.currentCache != null)
            return this.currentCache.getFilePath(key);
        else
            return "";
    }

    public final String getFileName(String key) {
        if (this.currentCache != null)
            return this.currentCache.getFileName(key);
        else
            return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast can touch this instance while it is being
        // torn down.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // This save starts after the saver receiver has been removed, so its SAVED result is not
        // seen by this instance and lastSaveTime is not updated.
        this.saveIfChanged();

        // The map may still be held in the static registry, so its listeners are cleared to stop
        // it calling back into this destroyed service.
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    /**
     * Each broadcast helper below sends an AudioCache.broadcast.* action with CATEGORY_DEFAULT
     * through the local manager. FROM_URI carries the download key, TO_PATH the local file, and
     * FILENAME the cache file.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.ushersongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.ushersongs.extra.FROM_URI", key);
        intent.putExtra("com.elrerex.ushersongs.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.ushersongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.ushersongs.extra.FROM_URI", key);
        intent.putExtra("com.elrerex.ushersongs.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.ushersongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.ushersongs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.ushersongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.ushersongs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.ushersongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.ushersongs.extra.FROM_URI", key);
        intent.putExtra("com.elrerex.ushersongs.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE extra, used when no message is
     * known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.ushersongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.ushersongs.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra carries whatever is passed as filename. deleteFromCache and deleteListener
     * pass the download key here.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.ushersongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.ushersongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrerex.ushersongs.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses apply, so the write is queued in the background and the method does not wait for it.
     * Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean(AudioCacheService.NOT_FOUND_KEY_PREFIX + filename, true);
        editor.apply();
    }

    /**
     * Names never marked, null names, and empty names all read as not found = false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return false;
        return prefs.getBoolean(AudioCacheService.NOT_FOUND_KEY_PREFIX + filename, false);
    }

    /**
     * The same value, 1024, is passed as the first constructor argument of every AudioCacheMap
     * created in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }


    /**
     * Handles the results of SET_DOWNLOADED updates, which FileDownloaderReceiver starts for
     * downloads tagged with a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrerex.ushersongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elrerex.ushersongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elrerex.ushersongs.extra.PATH");
                    // The autoplay PendingIntent is sent when AUTOPLAY is set. If its target has
                    // been cancelled, the CanceledException is ignored and processing continues.
                    if (intent.getBooleanExtra("com.elrerex.ushersongs.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.elrerex.ushersongs.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a key this instance still counts as pending lowers activeDownloads.
                    // Other keys get the DOWNLOADED broadcast only, so the count is not lowered
                    // twice for one download.
                    if (isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // When the last download ends, the count is clamped to 0, a changed cache
                        // is saved, and foreground is left with the notification removed. The same
                        // sequence appears in every completion path below.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.elrerex.ushersongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elrerex.ushersongs.extra.KEY");
                // A cancelled or failed update only clears the pending key and the count. Nothing
                // is broadcast for it.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.elrerex.ushersongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elrerex.ushersongs.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Takes downloader events. A result applies to the current map when it is tagged with
     * currentFilename, or, if the current file changed after the download started, when the
     * current map still tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elrerex.ushersongs.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing. The broadcasts then fall back to
            // currentCache.isTracked, which requires currentCache to be non-null.
            boolean sameCache = filename != null && filename.equals(AudioCacheService.this.currentFilename);

            if ("com.elrerex.ushersongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.elrerex.ushersongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameCache || currentCache.isTracked(key))) {
                    String path = intent.getStringExtra("com.elrerex.ushersongs.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Marks the key pending here too, so downloads started by another path are
                    // still matched when their result arrives.
                    addPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.elrerex.ushersongs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.elrerex.ushersongs.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.elrerex.ushersongs.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.elrerex.ushersongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.elrerex.ushersongs.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameCache || currentCache.isTracked(key)) {
                        String path = intent.getStringExtra("com.elrerex.ushersongs.extra.TO_PATH");
                        currentCache.setCompleted(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.elrerex.ushersongs.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.elrerex.ushersongs.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // A result for the current file counts as pending even when the key is
                        // missing from the set. activeDownloads is then lowered for it as well.
                        boolean wasPending = sameCache || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above has already updated the current map, because
                    // the key was tracked. Both the current map and the tagged file then record
                    // the download.
                    if (!sameCache) {
                        // the download belongs to another cache file, so record it there
                        String filePath = intent.getStringExtra("com.elrerex.ushersongs.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.elrerex.ushersongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the downloader broadcast, including AUTOPLAY
                            // and AUTOPLAY_INTENT when present, before the three extras below are
                            // set.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.elrerex.ushersongs.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.elrerex.ushersongs.extra.KEY", key);
                            updateIntent.putExtra("com.elrerex.ushersongs.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.elrerex.ushersongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String progressKey = intent.getStringExtra("com.elrerex.ushersongs.extra.FROM_URI");
                // Progress only updates the notification, not the cache map.
                if (progressKey != null && progressKey.length() > 0 && (sameCache || currentCache.isTracked(progressKey))) {
                    long bytesCopied = intent.getLongExtra("com.elrerex.ushersongs.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.elrerex.ushersongs.extra.TOTAL_BYTES", 0L);
                    String progressPath = intent.getStringExtra("com.elrerex.ushersongs.extra.TO_PATH");
                    String fileName = "";
                    if (progressPath != null) {
                        // The shown text is the part after the last '/', or after the last '\'
                        // when there is no '/'. Example: "/files/audio/song.mp3" shows "song.mp3",
                        // and a path with neither separator is shown whole.
                        int sep = progressPath.lastIndexOf('/');
                        if (sep < 0)
                            sep = progressPath.lastIndexOf('\\');
                        fileName = sep >= 0 ? progressPath.substring(sep + 1) : progressPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) bytesCopied, false)
                            .build();
                    // Posted under the same id as the foreground notification, so it replaces that
                    // notification's content.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.elrerex.ushersongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledKey = intent.getStringExtra("com.elrerex.ushersongs.extra.FROM_URI");
                if (cancelledKey != null && cancelledKey.length() > 0 && (sameCache || currentCache.isTracked(cancelledKey))) {
                    // The status is set before the pending check, so a tracked key becomes
                    // CANCELLED even when it does not lower the count.
                    currentCache.setStatus(cancelledKey, CacheItem.Status.CANCELLED);
                    if (sameCache || isPending(cancelledKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cancelledKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elrerex.ushersongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String errorKey = intent.getStringExtra("com.elrerex.ushersongs.extra.FROM_URI");
                if (errorKey != null && errorKey.length() > 0 && (sameCache || currentCache.isTracked(errorKey))) {
                    currentCache.setStatus(errorKey, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra("com.elrerex.ushersongs.extra.ERROR_MESSAGE");
                    // Forwards the downloader's message when there is one. Otherwise it sends the
                    // generic error with an empty FILE extra.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elrerex.ushersongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elrerex.ushersongs.extra.ERROR_MESSAGE", errorMsg);
                        errorIntent.putExtra("com.elrerex.ushersongs.extra.FILE", errorKey);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    if (sameCache || isPending(errorKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(errorKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes loader results. A plain load finishes a switch to the current file. A MERGE_AND_DELETE
     * load, started by loadAndMerge, folds another file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrerex.ushersongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.elrerex.ushersongs.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elrerex.ushersongs.extra.MERGE_AND_DELETE", false);
                    boolean handled = false;
                    if (mergeAndDelete) {
                        // The merged map must be registered under cacheName. If it is not, nothing
                        // changes, handled stays false, and no LOADED broadcast is sent.
                        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(currentFilename)) {
                            AudioCacheMap entry = AudioCacheService.findCache(cacheName);
                            if (entry != null) {
                                if (entry != null) {
                                    entry.deleteListener = deleteListener;
                                    entry.statusListener = forwardingListener;
                                    // The current entries are merged into the loaded map. That map
                                    // then becomes the current one and is registered under the
                                    // unchanged currentFilename, so the next save writes the
                                    // combined entries under that name.
                                    if (entry != currentCache && currentCache != null)
                                        entry.mergeFrom(currentCache);
                                    currentCache = entry;
                                    AudioCacheService.registerCache(currentFilename, currentCache);
                                }
                                // The merged file is looked up in the app's private file storage
                                // by its name and deleted in the background.
                                File file = getFileStreamPath(cacheName);
                                final String absPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // the merged file is deleted; the result is not used
                                    new FileDeleteTask(success -> {
                                    }).execute(absPath);
                                }
                                // Marking the file not-found stops loadAndMerge from loading it
                                // again. The file's entry is also removed from the static
                                // registry.
                                AudioCacheService.markNotFound(AudioCacheService.this, cacheName);
                                if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(cacheName);
                                }
                                handled = true;
                            }
                        }
                        if (handled) {
                            // Setting lastChangeTime makes isDirty true, so the merged state is
                            // written at the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                        }
                    } else if (cacheName.equals(currentFilename)) {
                        // The current file's registered map is taken up, and entries added since
                        // the switch started are merged into it when it is a different object.
                        switchCache(cacheName, true);
                        if (cacheName.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheName);
                        loadingFilename = "";
                    }
                }
            } else if ("com.elrerex.ushersongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.elrerex.ushersongs.extra.FILENAME");
                // Events for a name other than the one being loaded are ignored. The same check
                // guards the not-found and error results below.
                if (cacheName != null && cacheName.equals(loadingFilename)) {
                    broadcastCancelled(cacheName);
                    loadingFilename = "";
                }
            } else if ("com.elrerex.ushersongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName = intent.getStringExtra("com.elrerex.ushersongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elrerex.ushersongs.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only remembered as not-found, so it is not
                // tried again. No error is broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheName);
                } else {
                    if (cacheName != null && cacheName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.elrerex.ushersongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.elrerex.ushersongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elrerex.ushersongs.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped, without marking the file not-found, so a
                // later loadAndMerge can try it again.
                if (!mergeAndDelete) {
                    if (cacheName != null && cacheName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Takes saver results. Only a result for savingFilename counts. Each outcome clears
     * savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrerex.ushersongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveName = intent.getStringExtra("com.elrerex.ushersongs.extra.FILENAME");
                if (saveName != null && saveName.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime forward. After a cancel or error
                    // below, the cache stays dirty and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elrerex.ushersongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elrerex.ushersongs.extra.FILENAME", saveName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.elrerex.ushersongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saveName = intent.getStringExtra("com.elrerex.ushersongs.extra.FILENAME");
                if (saveName != null && saveName.equals(savingFilename)) {
                    broadcastCancelled(saveName);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.elrerex.ushersongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveName = intent.getStringExtra("com.elrerex.ushersongs.extra.FILENAME");
                if (saveName != null && saveName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service creates or takes over. It turns the map's delete reports
     * into DELETED broadcasts, or into ERROR broadcasts naming the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, ok) -> {
        if (ok) {
            this.broadcastDeleted(key, path);
        } else {
            this.broadcastErrorMessage(key, this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Declared after deleteListener on purpose: field initializers run in textual order, so the
     * listener is already set when this map is built. Declared before it, the map would get null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Every status change marks the cache dirty, broadcasts STATUS_CHANGE with the status name and
     * key, and then calls the external listener, if one is set.
     */
    private StatusListener forwardingListener = (key, newStatus) -> {
        this.lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.elrerex.ushersongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.ushersongs.extra.STATUS", newStatus.name());
        intent.putExtra("com.elrerex.ushersongs.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, newStatus);
        }
    };

    /**
     * Set through CacheStatusSource. A null value means status changes are only broadcast.
     */
    private StatusListener statusListener;

    @Override
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

}
