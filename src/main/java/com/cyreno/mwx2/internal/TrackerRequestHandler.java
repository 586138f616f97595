/*
 * Queues each tracker on one shared background thread, so trackers are fired one at a time in the
 * order they were queued. The worker reads the whole body as UTF-8 text. It hands that text, or
 * the error, to the optional handler through the main looper. Passing a null handler makes the
 * call fire-and-forget.
 */
package com.cyreno.mwx2.internal;

import android.os.Handler;
import android.os.Looper;

import com.cyreno.mwx2.internal.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fires a tracker URL (GET) on a background thread; the handler hears the outcome on the UI
 * thread. Empty URLs are not fired.
 */
public final class TrackerRequestHandler {

    /**
     * A single worker keeps the queue order and never runs two tracker calls at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TrackerRequestHandler() {
    }

    public static void track(final String url, final String userAgent, final TrackerResponseHandler handler) {
        if (url == null || url.length() == 0) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = HttpUtil.getHttpUrlConnection(url, userAgent);
                    int code = connection.getResponseCode();
                    // Codes from 200 to 399 count as answered, e.g. 204 passes. A 404 or 500 takes
                    // the error path through the catch below.
                    if (code < 200 || code >= 400) {
                        throw new java.io.IOException("tracker answered " + code);
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    final String body = out.toString("UTF-8");
                    post(new Runnable() {
                        public void run() {
                            if (handler != null) {
                                handler.processTrackerResponse(body);
                            }
                        }
                    });
                } catch (final Throwable error) {
                    post(new Runnable() {
                        public void run() {
                            if (handler != null) {
                                handler.processTrackerError(error);
                            }
                        }
                    });
                } finally {
                    // Disconnect runs on success and failure alike, after the callback has already
                    // been posted.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    private static void post(Runnable task) {
        try {
            // If posting to the main looper throws, the callback runs right away on the worker
            // thread instead.
            new Handler(Looper.getMainLooper()).post(task);
        } catch (Throwable e) {
            task.run();
        }
    }
}
