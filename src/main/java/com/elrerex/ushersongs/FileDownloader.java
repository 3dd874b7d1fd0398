/*
 * Downloads a URL to a file path on the IntentService worker thread, one request at a time, and
 * reports each step as a local broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL intent is recorded in onStartCommand, which runs on the main thread
 * ahead of the queue, by storing a cancel time per URI in a concurrent map. The worker compares
 * each request's TIMESTAMP against that time before connecting, after every buffer read and after
 * the copy. Every broadcast echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so receivers can
 * match it to their request.
 */
package com.elrerex.ushersongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step as a local broadcast.
 * CANCEL is acted on in onStartCommand, so it also reaches the download that is running.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.elrerex.ushersongs.extra.";
    private static final String BROADCAST = "com.elrerex.ushersongs.FileDownloader.broadcast.";
    private static final String CANCEL_ACTION = "com.elrerex.ushersongs.FileDownloader.action.CANCEL";
    /**
     * Minimum gap between PROGRESS broadcasts; without it a fast connection would send one for
     * every 16 KB buffer.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // For each URI, the time of its latest cancel: requests made before it are stopped.
    private final Map<String, Long> cancelledBefore = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so recording
        // the cancel here is what lets it reach a running download. The CANCEL intent is still
        // queued afterwards and dropped by onHandleIntent.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Without a TIMESTAMP extra the current time is used, which cancels every request for
            // this URI made up to now. A later cancel overwrites the earlier time.
            if (uri != null) cancelledBefore.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelledBefore.get(uri);
        // A request is stopped when it was made at or before the latest cancel for its URI. For
        // example, a cancel at 1000 stops requests stamped 900 or 1000, but not one stamped 1001.
        return cancelled != null && requested <= cancelled;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL_ACTION.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as made at 0, so any cancel recorded for its URI
        // stops it.
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (isCancelled(uri, requested)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any 4xx or 5xx response ends the request with the status line as its message, e.g.
            // "HTTP 404 Not Found".
            if (code >= 400) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The type is compared without its parameters and in lower case, so "Text/HTML;
            // charset=UTF-8" is looked up as "text/html". List entries must therefore be lower
            // case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            broadcast(intent, "DOWNLOADING");
            // getContentLength gives -1 when the server sends no length, and that -1 is reported
            // as the total until the final progress report.
            long total = connection.getContentLength();
            long copied = 0;
            long lastProgress = 0;
            // FileOutputStream creates or truncates the target. Both streams are closed before the
            // cancel check that follows.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked before each write, so a cancel takes effect within one buffer; the
                    // partial file is then deleted by the check after the loop.
                    if (isCancelled(uri, requested)) break;
                    out.write(buffer, 0, n);
                    copied += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first buffer always sends PROGRESS, and
                    // after that at most one is sent every 250 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        progress(intent, copied, total);
                    }
                }
            }
            if (isCancelled(uri, requested)) {
                file.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // The final PROGRESS always goes out. When the length was unknown, the byte count
            // stands in as the total, e.g. total -1 and 50000 copied reports 50000 of 50000.
            progress(intent, copied, total > 0 ? total : copied);
            Intent done = result(intent, "DOWNLOADED");
            // The autoplay extras are passed on only with DOWNLOADED.
            done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplay = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplay != null) done.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // A URL that can't be parsed (MalformedURLException is an IOException) and any runtime
            // failure both end as ERROR with the exception text, and error removes the target
            // file.
            error(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns for HTTP errors and unacceptable
            // types.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds the broadcast BROADCAST + what and copies the three request extras that identify the
     * download; an absent extra is copied as null.
     */
    private Intent result(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        }
        return intent;
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, what));
    }

    private void progress(Intent request, long copied, long total) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", copied);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // A failed download leaves no partial file behind.
    private void error(Intent request, String message) {
        // File.delete just returns false when nothing was written yet, so errors before the copy
        // need no special case.
        new File(request.getStringExtra(EXTRA + "TO_PATH")).delete();
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
