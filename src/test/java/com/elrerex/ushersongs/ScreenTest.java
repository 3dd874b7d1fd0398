/*
 * Starts each of Audio554185, Audio554187 and Audio554194 as an activity, with Host running the
 * services they start and a local server holding one three-byte song. Tests check the list shown,
 * built from the resource arrays on first start or from a playlist file named after the screen's
 * simple class name, and the track dialog with id 2 opened by tapping the first row. The cases
 * cover tags found, a timeout, a missing file and no network.
 */
package com.elrerex.ushersongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The song list and track info of each of the three screens, with its own playlist manager and callbacks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
    @Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{Audio554185.class}, {Audio554187.class}, {Audio554194.class}});
    }

    /**
     * Audio554187 and Audio554194 are held through the Audio554185 type, so they can be used as
     * one.
     */
    private final Class<? extends Audio554185> screen;
    private Host host;
    private HttpServer server;

    public ScreenTest(final Class<? extends Audio554185> screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        // Only /song.mp3 exists; any other path gets 404.
        server = Host.songServer(Collections.singletonMap("/song.mp3", new Object[] {"audio/mpeg", new byte[] {1, 2, 3}}));
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /**
     * setup() takes the activity through create, start and resume; host.run() then drains the
     * services it started.
     */
    private Audio554185 start() throws Exception
    {
        final Audio554185 activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    /**
     * Puts ";" after each adapter item's string, so one song titled Song gives "Song;".
     */
    private static String titles(final Audio554185 activity)
    {
        final ListAdapter adapter = activity.getListAdapter();
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {s.append(adapter.getItem(i)).append(";");}
        return s.toString();
    }

    // The saved playlist of the screen, with one song at the given path of the song server.
    private Playlist saveOneSong(final String path) throws Exception
    {
        final Playlist playlist = new Playlist("test", "Test");
        playlist.artwork = "android.resource://com.elrerex.ushersongs/drawable/artwork";
        playlist.items.add(new AudioItem(Host.url(server, path), "Song", "About the song", "audio/mpeg"));
        // Saved under the name the screen looks for, so the next start lists this one song.
        new Playlist.PlaylistStorage(playlist).save(host.app, screen.getSimpleName() + ".playlist");
        return playlist;
    }

    private Audio554185 tap(final String path) throws Exception
    {
        saveOneSong(path);
        final Audio554185 activity = start();
        // Clicks row 0 with no view.
        activity.getListView().performItemClick(null, 0, 0);
        return activity;
    }

    private static String text(final Dialog dialog, final int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartBuildsTheListAndTheNextLoadsIt() throws Exception
    {
        // The controller is kept so the first activity can be destroyed before the second starts.
        final ActivityController<? extends Audio554185> first = Robolectric.buildActivity(screen).setup();
        host.run();
        final StringBuilder expected = new StringBuilder();
        for (final String title : host.app.getResources().getStringArray(R.array.song_titles)) {expected.append(title).append(";");}
        assertEquals(expected.toString(), titles(first.get()));
        // The first start leaves a playlist file behind.
        assertTrue(host.app.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
        first.destroy();

        saveOneSong("/song.mp3");
        assertEquals("Song;", titles(start()));
    }

    @Test
    public void tappedSongShowsTheTagsOfItsFile() throws Exception
    {
        // The file path where the downloaded song is read from; metadata registered here is what
        // the retriever returns for it.
        final String path = new File(new File(host.app.getCacheDir(), "audio"), "song.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Usher");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Confessions");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        final Audio554185 activity = tap("/song.mp3");
        // The download and the tag reading only happen when the services run.
        host.run();

        final Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals("Song|Usher|Confessions|2004|About the song", text(dialog, R.id.track_title) + "|" +
                text(dialog, R.id.track_artist) + "|" + text(dialog, R.id.track_album) + "|" + text(dialog, R.id.track_year) +
                "|" + text(dialog, R.id.track_description));
        assertEquals(96, ((AspectRatioImageView) dialog.findViewById(R.id.track_artwork)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void timeOutShowsTheTitleAndBlanks() throws Exception
    {
        final Audio554185 activity = tap("/song.mp3");
        // Idling the main looper for 21 seconds, with no service run, lets the dialog time out: it
        // shows title and description with an empty artist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        final Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals("Song||About the song", text(dialog, R.id.track_title) + "|" + text(dialog, R.id.track_artist) + "|" +
                text(dialog, R.id.track_description));
        // Running the services afterwards finds the download CANCELLED.
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, host.service(AudioCacheService.class).getItem(Host.url(server, "/song.mp3")).status);
    }

    @Test
    public void unavailableTrackInfo() throws Exception
    {
        final Audio554185 failed = tap("/missing.mp3");
        host.run();
        // A missing file leaves download_failed with its URL in lastError and opens no dialog.
        assertEquals(host.app.getString(R.string.download_failed, Host.url(server, "/missing.mp3")), failed.lastError);
        assertNull(shadowOf(failed).getDialogById(2));

        // With no network, a toast appears and lastError holds download_refused; only the main
        // looper needs idling.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Audio554185 offline = tap("/song.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(host.app.getString(R.string.download_refused, Host.url(server, "/song.mp3")), offline.lastError);
    }
}
