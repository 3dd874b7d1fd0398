/*
 * Exercises AudioCacheService end to end under Robolectric, against a local HTTP server that
 * serves a 40000-byte song, a short second song and an HTML page. Each test gets a Host, which
 * keeps one instance per service class and feeds started intents into their onStartCommand. Every
 * cache and downloader broadcast is recorded by the last segment of its action, so tests can
 * compare sequences such as DOWNLOADING, DOWNLOADED. Most tests follow the same order: queue work
 * through onStartCommand or the public methods, call host.run() to drain services and loopers,
 * then check item status, files on disk and the text of the named cache file. The last test drives
 * AudioCacheMap directly with room for two entries.
 */
package com.elrerex.ushersongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Downloads, deletes, saves and loads through the real AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of every extra key; commands append FROM_URI, FILENAME or ONLY_IF_CHANGED to it.
     */
    private static final String EXTRA = "com.elrerex.ushersongs.extra.";
    /**
     * Static, so it is shared across tests; setUp refills it with the same value each time, and
     * downloadsTwoSongsAndSavesTheNamedCache compares the downloaded file to it byte for byte.
     */
    private static final byte[] SONG = new byte[40000];
    /**
     * Replaced mid-test in savedCacheComesBackInANewService, where a second Host and service play
     * the part of a restarted app.
     */
    private Host host;
    private HttpServer server;
    private AudioCacheService cache;
    private String song;

    @Before
    public void setUp() throws Exception
    {
        Arrays.fill(SONG, (byte) 7);
        // Each entry is path to {content type, bytes}, the layout Host.songServer reads: index 0 a
        // String, index 1 a byte[].
        final Map<String, Object[]> files = new HashMap<>();
        files.put("/song.mp3", new Object[] {"audio/mpeg", SONG});
        files.put("/other.mp3", new Object[] {"audio/mpeg", "other song".getBytes("UTF-8")});
        // A reachable URL that answers 200 with a non-audio type, so refusedDownloadsEndInError
        // can check that the type alone leads to ERROR.
        files.put("/page.html", new Object[] {"text/html; charset=utf-8", "<html></html>".getBytes("UTF-8")});
        // The server binds an ephemeral port, so every URL must be built with Host.url rather than
        // written out.
        server = Host.songServer(files);
        song = Host.url(server, "/song.mp3");
        host = new Host();
        // The same instance that the Host constructor registered for binding, because service()
        // keeps one instance per class.
        cache = host.service(AudioCacheService.class);
        final List<String> actions = new ArrayList<>();
        // Registered before any work, so nothing is missed; the receiver keeps only the text after
        // the last dot, which turns each action here into the bare word used in assertions.
        for (final String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"})
        {
            actions.add("com.elrerex.ushersongs.AudioCache.broadcast." + a);
        }
        actions.add("com.elrerex.ushersongs.FileDownloader.broadcast.PROGRESS");
        host.listen(actions.toArray(new String[0]));
    }

    @After
    public void tearDown()
    {
        // A delay of 0 frees the port at once instead of waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Builds an explicit intent for a cache command; tests pass it straight to onStartCommand
     * instead of starting it.
     */
    private Intent command(final String action)
    {
        return new Intent("com.elrerex.ushersongs.AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Writes one tab-separated record: key, file path, DOWNLOADED, progress 100, completed true.
     * This is the same layout the assertions later look for in files the service saves itself.
     */
    private void writeCacheFile(final String name, final String key, final String path) throws Exception
    {
        Files.write(host.app.getFileStreamPath(name).toPath(), (key + "\t" + path + "\tDOWNLOADED\t100\ttrue\n").getBytes("UTF-8"));
    }

    /**
     * Reads the whole named file from the app's files directory, where writeCacheFile also writes.
     */
    private String cacheFile(final String name) throws Exception
    {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), "UTF-8");
    }

    @Test
    public void downloadsTwoSongsAndSavesTheNamedCache() throws Exception
    {
        // Set before the first host.run, so the attempt to load a cache.txt that does not exist
        // yet comes first and produces the leading ERROR broadcast.
        cache.setActiveFilename("cache.txt");
        host.run();
        // One song comes in through a DOWNLOAD intent and the other through enqueueDownload, so
        // both entry points feed the same queue.
        cache.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song), 0, 1);
        final String other = Host.url(server, "/other.mp3");
        assertTrue(cache.enqueueDownload(other, false, false, null));
        // Nothing runs until host.run, so the first song still reads QUEUED here.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(song).status);
        host.run();

        // ERROR: cache.txt has no file yet.
        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED", "SAVED"),
                host.broadcasts.stream().filter(b -> !b.equals("STATUS_CHANGE") && !b.equals("PROGRESS")).collect(Collectors.toList()));
        // PROGRESS is filtered out of the sequence above because how many times it arrives is not
        // fixed, so here it is only required to appear.
        assertTrue(host.broadcasts.contains("PROGRESS"));
        for (final String key : new String[] {song, other})
        {
            final CacheItem item = cache.getItem(key);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(cache.isCached(key) && cache.isTracked(key));
            assertEquals(item.filePath, cache.getFilePath(key));
            assertEquals(new File(item.filePath).getName(), cache.getFileName(key));
            assertEquals(cache.getCacheDirectory(), new File(item.filePath).getParent());
            // Both downloads are recorded in cache.txt, which was saved after the queue drained
            // (the final SAVED).
            assertTrue(cacheFile("cache.txt").contains(key + "\t" + item.filePath + "\tDOWNLOADED"));
        }
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(song)).toPath()));
        // The stored name is the last segment of the URL path.
        assertEquals("other.mp3", cache.getFileName(other));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Cleared so the next sequence is compared on its own.
        host.broadcasts.clear();
        final String path = cache.getFilePath(song);
        // Asking again for a song already on disk still returns true, but starts no service.
        // Idling only the main looper is enough to see STATUS_CHANGE then ALREADY_IN_CACHE, and
        // the file path stays the same.
        assertTrue(cache.requestDownload(song));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.broadcasts);
        assertEquals(path, cache.getFilePath(song));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception
    {
        // The page answers 200 as text/html and the missing path gets 404 from songServer; both
        // must end as ERROR with no file left behind.
        final String page = Host.url(server, "/page.html");
        final String missing = Host.url(server, "/missing.mp3");
        cache.requestDownload(page);
        cache.requestDownload(missing);
        host.run();
        for (final String key : new String[] {page, missing})
        {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(key).status);
            // getFilePath still gives a path for a failed item; only the file itself must be
            // absent.
            assertFalse(cache.isCached(key) || new File(cache.getFilePath(key)).exists());
        }
        assertEquals(2, host.broadcasts.stream().filter("ERROR"::equals).count());

        // With no active network, enqueueDownload refuses and returns false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.enqueueDownload(song, false, false, null));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception
    {
        // The cancel is issued before host.run, so by the time the queue drains the item is
        // CANCELLED and no partial file remains.
        cache.requestDownload(song);
        cache.cancelDownload(song);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(song).status);
        assertFalse(new File(cache.getFilePath(song)).exists());
        assertFalse(cache.isCached(song));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        cache.requestDownload(song);
        host.run();
        final String path = cache.getFilePath(song);
        host.broadcasts.clear();
        // Start id 2 follows the id 1 that host.run used; idling the main looper alone is enough
        // for DELETED to arrive.
        cache.onStartCommand(command("DELETE").putExtra(EXTRA + "FROM_URI", song), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        // After delete the key is still tracked, back in READY, but no longer cached.
        assertEquals(CacheItem.Status.READY, cache.getItem(song).status);
        assertFalse(cache.isCached(song));
    }

    @Test
    public void savedCacheComesBackInANewService() throws Exception
    {
        // Saving with ONLY_IF_CHANGED before anything has changed starts no service.
        cache.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c.txt").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(host.app).peekNextStartedService());

        cache.setActiveFilename("c.txt");
        host.run();
        cache.requestDownload(song);
        host.run();
        // Without FILENAME, the save goes to the active file c.txt; the ONLY_IF_CHANGED save right
        // after it finds nothing new and starts nothing.
        cache.onStartCommand(command("SAVE_CACHE"), 0, 2);
        host.run();
        cache.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The app starts again: a new host with a new service.
        host = new Host();
        // The new Host cleared AudioCacheService.cacheMaps, so whatever this service knows must
        // come from c.txt.
        final AudioCacheService fresh = host.service(AudioCacheService.class);
        fresh.setActiveFilename("c.txt");
        host.run();
        assertTrue(fresh.isCached(song));
        // The path read back from c.txt equals the one the first service recorded.
        assertEquals(cache.getFilePath(song), fresh.getFilePath(song));
    }

    @Test
    public void switchingCacheFilesSavesTheOldAndLoadsTheNew() throws Exception
    {
        // b.txt is prepared before the switch so that loading it has an entry to bring in.
        writeCacheFile("b.txt", "http://b.invalid/b.mp3", "/b.mp3");
        cache.setActiveFilename("a.txt");
        host.run();
        // These two calls mark the a.invalid key as a completed download without any network, so
        // a.txt has something to save.
        cache.setCompleted("http://a.invalid/a.mp3", true);
        cache.setProgressAndStatus("http://a.invalid/a.mp3", 100, CacheItem.Status.DOWNLOADED);
        // Switching the active file saves a.txt and loads b.txt in its place, so the a.invalid key
        // stops being tracked.
        cache.setActiveFilename("b.txt");
        host.run();
        assertTrue(cacheFile("a.txt").startsWith("http://a.invalid/a.mp3\t"));
        assertTrue(cache.isCached("http://b.invalid/b.mp3"));
        assertFalse(cache.isTracked("http://a.invalid/a.mp3"));

        writeCacheFile("old.txt", "http://old.invalid/o.mp3", "/o.mp3");
        // Merging adds old.txt's entry next to b's, and old.txt is deleted afterwards.
        cache.loadAndMerge("old.txt");
        host.run();
        assertTrue(cache.isCached("http://old.invalid/o.mp3") && cache.isCached("http://b.invalid/b.mp3"));
        assertFalse(host.app.getFileStreamPath("old.txt").exists());
        // A second merge of the same entry starts no service, as the peek shows.
        writeCacheFile("old.txt", "http://old.invalid/o.mp3", "/o.mp3");
        cache.loadAndMerge("old.txt");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception
    {
        cache.setActiveFilename("a.txt");
        host.run();
        // The download is queued while a.txt is active, then the file is switched before it runs.
        // The finished record lands in a.txt (progress 0, completed true) and b.txt's map never
        // tracks it.
        cache.requestDownload(song);
        cache.setActiveFilename("b.txt");
        host.broadcasts.clear();
        host.run();
        assertTrue(host.broadcasts.contains("DOWNLOADED"));
        assertFalse(cache.isTracked(song));
        assertTrue(cacheFile("a.txt").contains(song + "\t" + new File(cache.getCacheDirectory(), "song.mp3") + "\tDOWNLOADED\t0\ttrue"));
    }

    @Test
    public void boundServiceReportsStatusChanges() throws Exception
    {
        // onBind gives a LocalBinder whose getService is this very service.
        final LocalBinder<?> binder = (LocalBinder<?>) cache.onBind(new Intent(host.app, AudioCacheService.class));
        assertSame(cache, binder.getService());
        final List<String> heard = new ArrayList<>();
        ((CacheStatusSource) binder.getService()).setStatusListener((key, status) -> heard.add(key + " " + status));
        // Two identical QUEUED reports, with a setProgress between them, reach the listener once
        // and give one STATUS_CHANGE broadcast, while the progress of 5 is still stored.
        cache.onStatusChanged("k", CacheItem.Status.QUEUED);
        cache.setProgress("k", 5);
        cache.onStatusChanged("k", CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("k QUEUED"), heard);
        assertEquals(5, cache.getItem("k").progress);
        assertEquals(Arrays.asList("STATUS_CHANGE"), host.broadcasts);
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception
    {
        final List<String> deleted = new ArrayList<>();
        // Room for two entries; the callback gets the key, its path and whether the file was
        // removed.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        final File dir = host.app.getCacheDir();
        // Trace: set a, touch a; set b, touch a (so b is now oldest); set c, which makes three,
        // and the least recently used entry b is dropped. The callback reports "b true" and b's
        // file is gone.
        for (final String key : new String[] {"a", "b", "c"})
        {
            final File file = new File(dir, key);
            Files.write(file.toPath(), new byte[] {1});
            map.setFilePath(key, file.getPath());
            map.getItem("a");
        }
        // The eviction callback is only observed after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(new File(dir, "b").exists());
        assertTrue(map.isTracked("a") && map.isTracked("c") && !map.isTracked("b"));
    }
}
