/*
 * Runs one set of tests against Audio554185_PlaylistManager, Audio554187_PlaylistManager and
 * Audio554194_PlaylistManager. The managers differ in the name of their status reader (readStatus
 * or getStatus) and, for Audio554194_PlaylistManager, in the prefix of extra keys, so these come
 * in as parameters and the managers' static methods are reached by reflection. Each job runs
 * synchronously through handleIntent on a newly built IntentService, and every broadcast under the
 * manager's own action prefix is collected; lastAction checks the final one and returns its STATUS
 * extra.
 */
package com.elrerex.ushersongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Load, expand, save, cancel and the status helpers on each of the three playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Each row is: display name used in test names, manager class, extra-key prefix, name of the
     * static status method.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        final String extra = "com.elrerex.ushersongs.PlaylistManager.extra.";
        return Arrays.asList(new Object[][] {
                {Audio554185_PlaylistManager.class.getSimpleName(), Audio554185_PlaylistManager.class, extra, "readStatus"},
                {Audio554187_PlaylistManager.class.getSimpleName(), Audio554187_PlaylistManager.class, extra, "getStatus"},
                {Audio554194_PlaylistManager.class.getSimpleName(), Audio554194_PlaylistManager.class,
                 "com.example.ushersongs.PlaylistManager.extra.", "readStatus"}});
    }

    private final Class<? extends IntentService> manager;
    private final String extra;
    private final String statusMethod;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Emptied at the start of each job by run() and startAndCancel().
     */
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(final String name, final Class<? extends IntentService> manager, final String extra,
                               final String statusMethod)
    {
        this.manager = manager;
        this.extra = extra;
        this.statusMethod = statusMethod;
    }

    @Before
    public void setUp() throws Exception
    {
        // The Host is only built for its side effects: fresh broadcast manager, cleared cache
        // statics, inline AsyncTask.
        new Host();
        // The current playlist is a static on the manager, so it is cleared first; the (Object)
        // cast makes varargs pass one null argument rather than a null array.
        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, (Object) null);
        final IntentFilter filter = new IntentFilter();
        // The broadcast actions are built from the manager's own prefix, so each manager is heard
        // under its own names.
        for (final String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(prefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent) {received.add(intent);}
        }, filter);
    }

    /**
     * Calls a static method with a null receiver, non-public ones too; reflection failures become
     * AssertionError so they fail the test.
     */
    private Object call(final String name, final Class<?>[] types, final Object... args)
    {
        try
        {
            final Method m = manager.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        }
        catch (final ReflectiveOperationException e) {throw new AssertionError(e);}
    }

    private String prefix() {return (String) call("getActionPrefix", new Class<?>[0]);}

    private Playlist current() throws Exception {return (Playlist) call("getCurrentPlaylist", new Class<?>[0]);}

    /**
     * The status reader takes a ContextWrapper, and the Application is passed as one.
     */
    private PlaylistStatus status() throws Exception
    {
        return (PlaylistStatus) call(statusMethod, new Class<?>[] {ContextWrapper.class}, app);
    }

    private boolean is(final String helper) throws Exception
    {
        return (Boolean) call(helper, new Class<?>[] {ContextWrapper.class}, app);
    }

    /**
     * A null filename leaves out the FILENAME extra entirely, which is how a save with no name is
     * built.
     */
    private Intent intent(final String action, final String filename)
    {
        final Intent i = new Intent(action, null, app, manager);
        if (filename != null) {i.putExtra(extra + "FILENAME", filename);}
        return i;
    }

    private Intent action(final String action, final String filename)
    {
        return intent(prefix() + "action." + action, filename);
    }

    /**
     * A new service instance runs each job through handleIntent on the test thread, so every
     * broadcast has arrived when this returns.
     */
    private void run(final Intent intent)
    {
        received.clear();
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    /**
     * Fails unless the last broadcast has the given short name; the STATUS extra it returns can be
     * null.
     */
    private String lastAction(final String broadcast) throws Exception
    {
        assertEquals(prefix() + "broadcast." + broadcast, received.get(received.size() - 1).getAction());
        return received.get(received.size() - 1).getStringExtra(extra + "STATUS");
    }

    /**
     * Names four string-array resources for the items and asks for a save after expanding, so one
     * job gives both EXPANDED and SAVED.
     */
    private Intent expandIntent(final String filename)
    {
        final Intent i = intent(prefix() + "action.EXPAND", filename);
        i.putExtra(extra + "FILES_RES_ID", R.array.song_files);
        i.putExtra(extra + "TITLES_RES_ID", R.array.song_titles);
        i.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.song_descriptions);
        i.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.song_track_types);
        i.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        return i;
    }

    /**
     * Every field holds a non-default value, so a save and load that lose one show up in
     * describe(); the second item has a null description.
     */
    static Playlist sample()
    {
        final Playlist p = new Playlist("list-1", "Usher");
        p.creator = "Creator";
        p.artwork = "android.resource://com.elrerex.ushersongs/drawable/artwork";
        p.summary = "Summary";
        p.options = 3;
        p.currentTrack = 1;
        p.shuffleMode = 1;
        p.currentPosition = 12345L;
        p.repeatMode = 2;
        p.items.add(new AudioItem("http://a.invalid/1.mp3", "One", "First", "audio/mpeg"));
        p.items.add(new AudioItem("http://a.invalid/2.mp3", "Two", null, "audio/ogg"));
        return p;
    }

    /**
     * Joins every playlist field and every item field into one string, so one equality check
     * compares them all; nulls print as "null".
     */
    static String describe(final Playlist p)
    {
        final StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.creator + "|" + p.artwork + "|" +
                p.summary + "|" + p.options + "|" + p.currentTrack + "|" + p.shuffleMode + "|" + p.currentPosition + "|" +
                p.repeatMode);
        for (final AudioItem i : p.items) {s.append("|").append(i.url).append(",").append(i.title).append(",")
                .append(i.description).append(",").append(i.trackType);}
        return s.toString();
    }

    private void writeFile(final String name, final String content) throws Exception
    {
        // openFileOutput writes to the app's files directory, where the managers look for playlist
        // files.
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {out.write(content.getBytes("UTF-8"));}
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception
    {
        final Playlist saved = sample();
        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, saved);
        // A save leaves status SAVED, and the load that follows leaves FRESH.
        run(action("SAVE", "songs.json"));
        lastAction("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());

        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, (Object) null);
        run(action("LOAD", "songs.json"));
        lastAction("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(describe(saved), describe(current()));
    }

    @Test
    public void loadThatFindsNoUsablePlaylist() throws Exception
    {
        // Three ways to fail: a file that does not exist gives PLAYLIST_NOT_LOADED with NOT_FOUND;
        // an empty name gives ERROR with ERROR_LOADING; text that is not a playlist gives
        // PLAYLIST_NOT_LOADED with ERROR_LOADING.
        run(action("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", lastAction("PLAYLIST_NOT_LOADED"));

        run(action("LOAD", ""));
        assertEquals("ERROR_LOADING", lastAction("ERROR"));

        writeFile("garbage.json", "this is no playlist");
        run(action("LOAD", "garbage.json"));
        assertEquals("ERROR_LOADING", lastAction("PLAYLIST_NOT_LOADED"));
        // A failed load leaves no busy status and no current playlist.
        assertFalse(is("isLoadingOrExpanding"));
        assertNull(current());
    }

    @Test
    public void staleUnderTheDefaultAgeButLoadedByCreateLoadIntent() throws Exception
    {
        // 25 hours in the past: a plain LOAD rejects the file as STALE, while the intent from
        // createLoadIntent still loads it.
        final long savedAt = System.currentTimeMillis() - 25L * 3600L * 1000L;
        // The smallest document these loads accept here: timestamp, id, title and an empty item
        // list.
        writeFile("old.json", "{\"timestamp\":" + savedAt + ",\"id\":\"old\",\"title\":\"Old\",\"items\":[]}");
        run(action("LOAD", "old.json"));
        assertEquals("STALE", lastAction("PLAYLIST_NOT_LOADED"));

        run((Intent) call("createLoadIntent", new Class<?>[] {Context.class, String.class}, app, "old.json"));
        lastAction("PLAYLIST_LOADED");
        assertEquals("old", current().id);
    }

    @Test
    public void expandFromTheArraysAndSave() throws Exception
    {
        final Playlist start = sample();
        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, start);
        run(expandIntent("expanded.json"));
        // The first broadcast is the expand and the last the save, since SAVE_AFTER_EXPANDING is
        // set.
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        lastAction("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        // Reads AudioService's static playlist to show that expanding hands the very same object
        // over to it.
        final Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertSame(current(), played.get(null));

        run(action("LOAD", "expanded.json"));
        final Playlist loaded = current();
        assertEquals(start.id, loaded.id);
        assertEquals(start.title, loaded.title);
        // The round trip is checked on different fields per manager: Audio554194_PlaylistManager
        // keeps track and position, the others keep creator, summary and artwork.
        if (manager == Audio554194_PlaylistManager.class)
        {
            assertEquals(start.currentTrack, loaded.currentTrack);
            assertEquals(start.currentPosition, loaded.currentPosition);
        }
        else
        {
            assertEquals(start.creator, loaded.creator);
            assertEquals(start.summary, loaded.summary);
            assertEquals(start.artwork, loaded.artwork);
        }
        // The loaded items follow the resource arrays one to one, in the same order.
        final String[] titles = app.getResources().getStringArray(R.array.song_titles);
        final String[] files = app.getResources().getStringArray(R.array.song_files);
        assertEquals(titles.length, loaded.items.size());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], loaded.items.get(i).title);
            assertEquals(files[i], loaded.items.get(i).url);
        }
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrName() throws Exception
    {
        // Expanding with no current playlist fails; saving with no playlist fails; saving a
        // playlist with no FILENAME fails too.
        run(expandIntent("x.json"));
        assertEquals("ERROR_EXPANDING", lastAction("ERROR"));

        run(action("SAVE", "x.json"));
        assertEquals("ERROR_SAVING", lastAction("ERROR"));

        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, sample());
        run(action("SAVE", null));
        assertEquals("ERROR_SAVING", lastAction("ERROR"));
    }

    @Test
    public void cancelThroughOnStartCommand() throws Exception
    {
        // A timestamp of now keeps the file from being stale, so only the cancel can stop this
        // load.
        writeFile("songs.json", "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"a\",\"items\":[]}");
        startAndCancel(action("LOAD", "songs.json"));
        assertEquals("CANCELLED_LOADING", lastAction("ERROR"));
        // The cancelled load leaves no playlist behind.
        assertNull(current());

        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, sample());
        // A cancelled expand reports CANCELLED_EXPANDING first and leaves the sample playlist
        // unchanged, with its two items.
        startAndCancel(expandIntent("expanded.json"));
        assertEquals(prefix() + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(extra + "STATUS"));
        assertEquals("list-1", current().id);
        assertEquals(2, current().items.size());
    }

    /**
     * Both intents are handed to onStartCommand before any looper is idled, so the CANCEL arrives
     * while the job is still waiting; then background loopers and the main looper are run.
     */
    private void startAndCancel(final Intent job) throws Exception
    {
        received.clear();
        final IntentService service = Robolectric.buildService(manager).create().get();
        service.onStartCommand(job, 0, 1);
        service.onStartCommand(action("CANCEL", null), 0, 2);
        for (final Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper != Looper.getMainLooper()) {shadowOf(looper).idle();}
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception
    {
        // Before any job has run, status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        run(action("LOAD", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertFalse(is("isLoadingOrExpanding") || is("isSavingOrExpanding") || is("isExpanding"));

        // A job that was stopped midway leaves its status behind.
        final String prefs = prefix().substring(0, prefix().length() - 1);
        for (final String stored : new String[] {"LOADING", "EXPANDING", "SAVING"})
        {
            // commit() writes synchronously, so the status reader sees the value at once.
            app.getSharedPreferences(prefs, 0).edit().putString("STATUS", stored).commit();
            assertEquals(PlaylistStatus.valueOf(stored), status());
            // Expected results: LOADING gives true, false, false; EXPANDING gives true, true,
            // true; SAVING gives false, true, false.
            assertEquals(!"SAVING".equals(stored), is("isLoadingOrExpanding"));
            assertEquals(!"LOADING".equals(stored), is("isSavingOrExpanding"));
            assertEquals("EXPANDING".equals(stored), is("isExpanding"));
        }
    }
}
