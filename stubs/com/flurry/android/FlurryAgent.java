// Stand-in for the Flurry Analytics SDK (analytics service, not rebuilt): nothing is sent
// anywhere. After init() a session starts (the listener is told on the main thread), and from then
// on every event given to logEvent is kept in memory in FlurryAgent.events, oldest first.
// Before the session starts logEvent records nothing and answers kFlurryEventFailed.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** One recorded event: its name and its parameters (null when it had none). */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return params == null ? name : name + " " + params;
        }
    }

    /** Every event recorded since the session started, oldest first. */
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    private static boolean logEnabled = true;
    private static boolean captureUncaughtExceptions = true;
    private static FlurryAgentListener listener;
    private static volatile String apiKey;
    private static volatile boolean sessionStarted;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }

    public static void setFlurryAgentListener(FlurryAgentListener l) {
        listener = l;
    }

    /** Starts the session for the given key; the listener hears of it on the main thread. */
    public static void init(Context context, String key) {
        if (context == null || key == null || key.length() == 0) {
            Log.w(TAG, "init: a context and an API key are needed");
            return;
        }
        if (apiKey != null)
            return; // already initialised
        apiKey = key;
        if (captureUncaughtExceptions)
            recordUncaughtExceptions();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sessionStarted = true;
                if (listener != null)
                    listener.onSessionStarted();
            }
        });
    }

    public static FlurryEventRecordStatus logEvent(String eventName) {
        return record(eventName, null);
    }

    public static FlurryEventRecordStatus logEvent(String eventName, Map<String, String> parameters) {
        return record(eventName, parameters);
    }

    /**
     * Events only go to the in-memory events list, whereas the real agent sends them to Flurry's
     * servers.
     */
    private static FlurryEventRecordStatus record(String eventName, Map<String, String> parameters) {
        if (!sessionStarted || eventName == null)
            return FlurryEventRecordStatus.kFlurryEventFailed;
        Event event = new Event(eventName,
                parameters == null ? null : Collections.unmodifiableMap(new HashMap<String, String>(parameters)));
        events.add(event);
        if (logEnabled)
            Log.i(TAG, "logEvent " + event);
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    // Records an uncaught exception as an event, then hands it on to the handler that was there.
    private static void recordUncaughtExceptions() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("exception", String.valueOf(error));
                record("UncaughtException", params);
                if (previous != null)
                    previous.uncaughtException(thread, error);
            }
        });
    }
}
