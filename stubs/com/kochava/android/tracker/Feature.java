// Stand-in for the Kochava tracker SDK (attribution/analytics service, not rebuilt): nothing is
// sent anywhere. A Feature is a tracker for one Kochava app id; every event given to it is kept
// in memory in Feature.events, oldest first.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Feature {
    private static final String TAG = "KochavaFeature";

    /** One recorded event: the tracker's app id, the event name and its data (may be null). */
    public static final class Event {
        public final String appId;
        public final String name;
        public final String data;

        Event(String appId, String name, String data) {
            this.appId = appId;
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return appId + ": " + name + (data == null ? "" : " " + data);
        }
    }

    /** Every event given to any tracker, oldest first. */
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    private final String appId;

    public Feature(Context context, String appId) {
        if (context == null || appId == null)
            throw new IllegalArgumentException("Kochava tracker needs a context and an app id");
        this.appId = appId;
    }

    public void event(String eventName, String eventData) {
        if (eventName == null || eventName.length() == 0)
            throw new IllegalArgumentException("event name is empty");
        Event e = new Event(appId, eventName, eventData);
        events.add(e);
        Log.i(TAG, "event " + e);
    }
}
