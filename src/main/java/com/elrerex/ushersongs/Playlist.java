/*
 * Models a playlist with its playback state and songs, and offers two ways to fill one.
 * PlaylistStorage reads or writes the whole playlist as one JSON object in a private app file,
 * stamping the save time, and tracks its progress in a volatile state that another thread can set
 * to CANCELLED. PlaylistExpander appends one AudioItem per array index until it is done or
 * cancelled, and build copies the result into a plain Playlist.
 */
package com.elrerex.ushersongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of songs with its artwork and playback state. PlaylistStorage keeps it in one of
 * the app's private files, PlaylistExpander builds it from the song arrays.
 */
class Playlist
{
    final String id;
    String title;
    String creator;
    // A URI string.
    String artwork;
    String summary;
    int options;
    int currentTrack;
    int shuffleMode;
    long currentPosition;
    int repeatMode;
    /**
     * The list reference is final, but its contents change through add, and every copy gets its
     * own list.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(final String id, final String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * Copies every field and puts the same AudioItem objects into a new list, so adding to or
     * removing from one list leaves the other unchanged.
     */
    private Playlist(final Playlist from)
    {
        this(from.id, from.title);
        this.creator = from.creator;
        this.artwork = from.artwork;
        this.summary = from.summary;
        this.options = from.options;
        this.currentTrack = from.currentTrack;
        this.shuffleMode = from.shuffleMode;
        this.currentPosition = from.currentPosition;
        this.repeatMode = from.repeatMode;
        this.items.addAll(from.items);
    }

    /**
     * Reads a playlist from, or writes one to, the app's private file of the given name, as JSON
     * with the time it was saved. loadState may be set to CANCELLED from another thread to stop a
     * load.
     */
    static class PlaylistStorage
    {
        enum PlaylistLoadState {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        /**
         * volatile so that a CANCELLED set on another thread is seen by the loops in load. load
         * and save reset it when they start, so only a cancel made while they run has any effect.
         */
        volatile PlaylistLoadState loadState = PlaylistLoadState.IDLE;
        // When the loaded playlist was saved, in milliseconds since the epoch.
        long timestamp;
        private Playlist playlist;

        PlaylistStorage() {}

        PlaylistStorage(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        // A missing file throws FileNotFoundException; unreadable content sets FAILED.
        void load(final Context context, final String name) throws IOException
        {
            this.loadState = PlaylistLoadState.LOADING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name))
            {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    // A cancel leaves the state CANCELLED and returns before parsing, keeping any
                    // earlier playlist and timestamp.
                    if (isCancelled()) {return;}
                    bytes.write(buffer, 0, n);
                }
            }
            try
            {
                // Decoded as UTF-8 to match save. id and items are required, because getString and
                // getJSONArray throw JSONException when they are missing, which ends in FAILED.
                // Other fields default to null or 0.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist p = new Playlist(json.getString("id"), json.optString("title", null));
                p.creator = json.optString("creator", null);
                p.artwork = json.optString("artwork", null);
                p.summary = json.optString("summary", null);
                p.options = json.optInt("options");
                p.currentTrack = json.optInt("currentTrack");
                p.shuffleMode = json.optInt("shuffleMode");
                p.currentPosition = json.optLong("currentPosition");
                p.repeatMode = json.optInt("repeatMode");
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    if (isCancelled()) {return;}
                    final JSONObject item = items.getJSONObject(i);
                    p.items.add(new AudioItem(item.optString("url", null), item.optString("title", null),
                            item.optString("description", null), item.optString("trackType", null)));
                }
                // timestamp is read before playlist is replaced, so a file without it fails
                // without touching the current playlist.
                this.timestamp = json.getLong("timestamp");
                this.playlist = p;
                // A cancel arriving after parsing keeps the state CANCELLED, even though playlist
                // and timestamp have already been replaced.
                if (!isCancelled()) {this.loadState = PlaylistLoadState.LOADED;}
            }
            catch (final JSONException e)
            {
                this.loadState = PlaylistLoadState.FAILED;
            }
        }

        /**
         * Returns the playlist that load last parsed or that the constructor was given, and null
         * when neither has happened.
         */
        Playlist getPlaylist(final Context context)
        {
            return this.playlist;
        }

        void save(final Context context, final String name) throws IOException
        {
            this.loadState = PlaylistLoadState.SAVING;
            // Needs a playlist from the constructor or an earlier load. With none, p.items throws
            // NullPointerException, which is not caught here.
            final Playlist p = this.playlist;
            try
            {
                final JSONArray items = new JSONArray();
                for (final AudioItem item : p.items)
                {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                this.timestamp = System.currentTimeMillis();
                // org.json's put removes a key whose value is null, so an unset title, creator,
                // artwork or summary is absent from the file and load reads it back as null.
                final JSONObject json = new JSONObject().put("timestamp", this.timestamp).put("id", p.id)
                        .put("title", p.title).put("creator", p.creator).put("artwork", p.artwork)
                        .put("summary", p.summary).put("options", p.options)
                        .put("currentTrack", p.currentTrack).put("shuffleMode", p.shuffleMode)
                        .put("currentPosition", p.currentPosition).put("repeatMode", p.repeatMode)
                        .put("items", items);
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
                {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                this.loadState = PlaylistLoadState.SAVED;
            }
            catch (final JSONException | IOException e)
            {
                this.loadState = PlaylistLoadState.FAILED;
                // Both kinds of failure leave FAILED and reach the caller as IOException, with a
                // JSONException wrapped as the cause.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        boolean isLoading() {return this.loadState == PlaylistLoadState.LOADING;}

        boolean isSaving() {return this.loadState == PlaylistLoadState.SAVING;}

        boolean isCancelled() {return this.loadState == PlaylistLoadState.CANCELLED;}

        boolean isFailed() {return this.loadState == PlaylistLoadState.FAILED;}
    }

    /**
     * Builds a playlist of the given id and title, with one song per file of the arrays handed to
     * expand; the other fields are set by the caller. cancel() may be called from another thread.
     */
    static class PlaylistExpander extends Playlist
    {
        /**
         * volatile so another thread can poll progress or cancel while expand runs on its own
         * thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(final String id, final String title)
        {
            super(id, title);
        }

        // Takes title, description and track type at the same index as each file.
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                final String[] trackTypes)
        {
            this.started = true;
            this.running = true;
            // The cancel flag is checked before each item, so a cancel stops appending but keeps
            // the items already added. titles, descriptions and trackTypes must each be at least
            // as long as files.
            for (int i = 0; i < files.length && !this.cancelled; i++)
            {
                this.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            this.running = false;
            return this;
        }

        /**
         * Returns a plain Playlist copy of what was added so far, so later expand calls leave it
         * unchanged.
         */
        Playlist build()
        {
            return new Playlist(this);
        }

        void cancel() {this.cancelled = true;}

        /**
         * True only before expand has started and before any cancel; after cancel it stays false
         * even if expand never ran.
         */
        boolean isQueued() {return !this.started && !this.cancelled;}

        boolean isRunning() {return this.running;}

        boolean isCancelled() {return this.cancelled;}
    }
}
