/*
 * Plays the parts of the Android host that the tests need. The constructor clears two statics by
 * reflection, so each Host begins with a fresh LocalBroadcastManager and an empty
 * AudioCacheService.cacheMaps, makes AsyncTask work run inline, and registers the cache service's
 * binder for bindService. service() keeps one instance per class, and run() repeatedly takes
 * started intents into those instances and idles the loopers until nothing new has been started.
 * songServer and url give tests a local HTTP server to download from.
 */
package com.elrerex.ushersongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Android host's part that Robolectric leaves out: each service that the app starts is
 * run on one instance of its class, through its real onStartCommand, and AudioCacheService is
 * registered for binding. Also plays the song server, on 127.0.0.1.
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, shared by run() and the tests, so state set through a test's
     * reference is what started intents see.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Filled by the receiver from listen(); tests clear it to compare fresh sequences.
     */
    final List<String> broadcasts = new ArrayList<>();
    /**
     * Grows across every service and every run() call, so each onStartCommand gets a new id.
     */
    private int startId;

    Host() throws Exception
    {
        // Clearing LocalBroadcastManager's singleton drops receivers from earlier tests and makes
        // getInstance build one for the current application; clearing cacheMaps throws away cache
        // state left by an earlier service.
        for (final Object[] statics : new Object[][] {{LocalBroadcastManager.class, "mInstance"}, {AudioCacheService.class, "cacheMaps"}})
        {
            final Field f = ((Class<?>) statics[0]).getDeclaredField((String) statics[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // AsyncTask bodies run on the calling thread, so their work is finished by the time
        // execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Created before the binding is registered, so a bind returns this same instance's binder.
        final AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> cls)
    {
        // Builds and creates the service only the first time its class is asked for.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** Records the short name of each broadcast with one of these actions. */
    void listen(final String... actions)
    {
        final IntentFilter filter = new IntentFilter();
        for (final String a : actions) {filter.addAction(a);}
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                // Keeps the text after the last dot of the action.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Runs the started services, and those they start, until none is left. */
    @SuppressWarnings("unchecked")
    void run() throws Exception
    {
        do
        {
            Intent intent;
            // getNextStartedService removes each intent as it is read, so the loop ends when the
            // queue is empty.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                final Class<?> cls = Class.forName(intent.getComponent().getClassName());
                // Robolectric records a bind as a start too; a bind runs no onStartCommand.
                if (cls == AudioCacheService.class && intent.getAction() == null) {continue;}
                // Unknown service classes are created here on first use through service().
                service((Class<Service>) cls).onStartCommand(intent, 0, ++startId);
            }
            // Background loopers are idled first, so what they post to the main looper is
            // delivered in the same pass.
            for (final Looper looper : ShadowLooper.getAllLoopers())
            {
                if (looper != Looper.getMainLooper()) {shadowOf(looper).idle();}
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Serves each path with its content type and bytes; anything else is 404. */
    static HttpServer songServer(final Map<String, Object[]> files) throws Exception
    {
        // Port 0 makes the system pick a free port; url() reads it back.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final Object[] file = files.get(exchange.getRequestURI().getPath());
            if (file == null)
            {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                exchange.getResponseHeaders().add("Content-Type", (String) file[0]);
                // The exact byte count is sent as the content length before the body is written.
                exchange.sendResponseHeaders(200, ((byte[]) file[1]).length);
                try (OutputStream out = exchange.getResponseBody()) {out.write((byte[]) file[1]);}
            }
            // Closes the exchange on both branches.
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(final HttpServer server, final String path)
    {
        // Builds the full URL from the port the server actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
