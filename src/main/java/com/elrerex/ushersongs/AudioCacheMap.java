/*
 * Keeps one cache file's entries, keyed by source URI, in a LinkedHashMap ordered by access. Every
 * read through get or a write through item moves an entry to the most recently used end. A put
 * that takes the size past maxItems evicts the eldest entry and starts a background delete of its
 * file. Public methods lock on the map, and listeners are called outside the lock. readFrom and
 * writeTo turn the entries into tab-separated lines, and both poll a stop flag so a load or save
 * can be cut short.
 */
package com.elrerex.ushersongs;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cache entries of one cache file, by source URI, least recently used first. Past maxItems the
 * least recently used entry goes and its file is deleted in the background. Saved as plain text,
 * one entry a line: key, file path, status, progress and completed, separated by tabs.
 */
public class AudioCacheMap {
    /**
     * Told the outcome of deleting an evicted entry's file, off the calling thread.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    /**
     * With maxItems 0, any entry put into it is evicted at once, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static, so every map shares one cache directory; it is used by generateFilePath.
     */
    private static String directory = "";

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
        // The true argument orders entries by access. For example, with maxItems 2: put A, put B,
        // get A, then put C evicts B.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put, so the size never stays above maxItems.
                if (size() <= AudioCacheMap.this.maxItems) return false;
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    private void deleteFile(CacheItem evicted) {
        final String key = evicted.key;
        final String path = evicted.filePath;
        // Entries without a path, or whose file is gone, are evicted with no delete and no
        // listener call.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(ok -> {
                // deleteListener is read when the delete finishes, so a listener set later is
                // still told.
                if (deleteListener != null) deleteListener.onDeleted(key, path, ok);
            }).execute(path);
        }
    }

    // The entry of the key, made when it is not there yet.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            // A new key can evict the least recently used entry right here.
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never returns null: unknown keys get CacheItem.empty(). A hit counts as a use in the
        // access order.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        // containsKey does not change the access order, unlike getItem.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An entry counts only once marked completed; a tracked but partial download gives false.
        return item != null && item.completed;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public String getFileName(String key) {
        // Gives the last path component, for example song-1.mp3.
        return new File(getFilePath(key)).getName();
    }

    public synchronized void setFilePath(String key, String path) {
        // A null path is stored as an empty string, which deleteFile treats as having no file.
        item(key).filePath = path == null ? "" : path;
    }

    public synchronized void setCompleted(String key, boolean completed) {
        item(key).completed = completed;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The listener is called outside the lock, and only when the status really changed.
     */
    public void setStatus(String key, CacheItem.Status status) {
        // Decided under the lock so that it matches the status that was stored.
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        // Read once into a local, so a listener cleared by another thread is not called after the
        // null check.
        StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * A path in the cache directory, named after the URI's last segment, that no file and no entry
     * has yet.
     */
    public synchronized String generateFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // A key without a last segment falls back to the name audio.
        if (name == null || name.length() == 0) name = "audio";
        // dot > 0 keeps a leading-dot name such as .mp3 whole, with no extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        List<String> taken = new ArrayList<>();
        for (CacheItem item : items.values()) taken.add(item.filePath);
        String path = new File(directory, name).getPath();
        // Tries song.mp3, then song-1.mp3, song-2.mp3 and so on until neither an entry nor a file
        // on disk uses it.
        for (int n = 1; taken.contains(path) || new File(path).exists(); n++) {
            path = new File(directory, base + "-" + n + extension).getPath();
        }
        return path;
    }

    // Copies in the entries of the other map that this one lacks.
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> theirs;
        // Copies the other map's values under its lock, then adds them under this map's lock, so
        // the two locks are never held at once.
        synchronized (other) {
            theirs = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem their : theirs) {
                if (items.containsKey(their.key)) continue;
                // Adding entries can evict this map's least recently used ones if maxItems is
                // passed.
                CacheItem copy = item(their.key);
                copy.filePath = their.filePath;
                copy.status = their.status;
                copy.progress = their.progress;
                copy.completed = their.completed;
            }
        }
    }

    // Reads entries until the end or until stop is set; false when stopped midway.
    boolean readFrom(InputStream in, AtomicBoolean stop) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Checked before each line, so a stop leaves the entries read so far in the map.
            if (stop.get()) return false;
            if (line.length() == 0) continue;
            // The -1 limit keeps trailing empty fields, so a line with an empty path still has
            // five fields.
            String[] f = line.split("\t", -1);
            if (f.length != 5) throw new IOException("Not a cache entry: " + line);
            synchronized (this) {
                // A key seen twice keeps the values of its last line.
                CacheItem item = item(f[0]);
                item.filePath = f[1];
                try {
                    // An unknown status name or a bad number becomes an IOException naming the
                    // line.
                    item.status = CacheItem.Status.valueOf(f[2]);
                    item.progress = Integer.parseInt(f[3]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Not a cache entry: " + line, e);
                }
                // Any text other than true, in any letter case, reads as false.
                item.completed = Boolean.parseBoolean(f[4]);
            }
        }
        return true;
    }

    // Writes every entry unless stop is set first; false when stopped midway.
    boolean writeTo(OutputStream out, AtomicBoolean stop) throws IOException {
        // The lines are built under the lock and written after it is released, so slow output does
        // not block other callers.
        List<String> lines = new ArrayList<>();
        synchronized (this) {
            for (CacheItem i : items.values()) {
                lines.add(i.key + "\t" + i.filePath + "\t" + i.status.name() + "\t" + i.progress + "\t" + i.completed + "\n");
            }
        }
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (String line : lines) {
            if (stop.get()) return false;
            writer.write(line);
        }
        // Flushes without closing; the stream stays with the caller.
        writer.flush();
        return true;
    }
}
