/*
 * Gates and sends install-attribution events through a Kochava tracker. connect() creates the
 * tracker once and copies a string of '0'/'1' flags from ad params into eventFlags. The public
 * send methods then emit an event only while connected, and only when both the master flag at
 * index 0 and the event's own flag are set. checkForDayXRetention() uses the install timestamp and
 * a per-event "should send" preference to send each retention event at most once, inside its
 * one-day window.
 */
package com.cyreno.freecell;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.kochava.android.tracker.Feature;

public class UAEventTracking
{
    public static final int EVENT_GAMES_COMPLETED_1 = 1;
    public static final int EVENT_GAMES_COMPLETED_100 = 2;
    public static final int EVENT_FIRST_DAY_RETENTION = 3;
    public static final int EVENT_SEVEN_DAY_RETENTION = 4;
    public static final int EVENT_APP_RATED = 5;
    public static final int EVENT_TELL_A_FRIEND = 6;

    /**
     * Index 0 (EVENT_ALL) is the master switch and indices 1 to 6 are the events, so the flag
     * string needs at least seven characters.
     */
    private static final int NUM_EVENT_FLAGS = 7;
    private static final int EVENT_ALL = 0;

    private static final String KOCHAVA_APP_ID = "YOUR_KOCHAVA_APP_ID";
    private static final int KOCHAVA_MIN_ANDROID_SDK = 9;   // device needs 9+ to use Kochava

    private static final String KOCHAVA_ADPARAM_KEY = "Kochava";
    private static final boolean KOCHAVA_ADPARAM_DEFAULT = true;

    private static final String KOCHAVA_EVENTS_ADPARAM_KEY = "KEvents";
    /**
     * Position i of this string becomes eventFlags[i]; for example "1001000" turns on the master
     * switch and first-day retention only.
     */
    private static final String KOCHAVA_EVENTS_ADPARAM_DEFAULT = FreeCell.STORE == 0 ? "1001000" : "0000000";

    private static final String SHOULD_SEND_PREFIX = "ShouldSend";

    /**
     * Indexed by the EVENT_ constants; slot 0 has no name because it only serves as the master
     * flag.
     */
    private static String EVENT_NAMES[] = new String[NUM_EVENT_FLAGS];

    private static Feature kochavaTracker = null;                        // Kochava's event tracker
    private static boolean eventFlags[] = new boolean[NUM_EVENT_FLAGS];  // flags from adParams

    static {
        // event name definitions
        EVENT_NAMES[EVENT_GAMES_COMPLETED_1] = "gamesCompleted1";
        EVENT_NAMES[EVENT_GAMES_COMPLETED_100] = "gamesCompleted100";
        EVENT_NAMES[EVENT_FIRST_DAY_RETENTION] = "firstDayRetention";
        EVENT_NAMES[EVENT_SEVEN_DAY_RETENTION] = "sevenDayRetention";
        EVENT_NAMES[EVENT_APP_RATED] = "appRated";
        EVENT_NAMES[EVENT_TELL_A_FRIEND] = "TAFStarted_";
    }



    public static boolean isConnected()
    {
        return kochavaTracker != null;
    }

    public static void connect(Context ctx)
    {
        try {
            // Connects only once, since the tracker must still be null. With no ad params at all,
            // tracking defaults to on.
            if(Build.VERSION.SDK_INT >= KOCHAVA_MIN_ANDROID_SDK && kochavaTracker == null && ctx != null
                    && (FreeCell.getAdParams() == null || FreeCell.getAdParams().getBool(KOCHAVA_ADPARAM_KEY, KOCHAVA_ADPARAM_DEFAULT))) {

                String eventFlagsString = KOCHAVA_EVENTS_ADPARAM_DEFAULT;
                if(FreeCell.getAdParams() != null) {
                    eventFlagsString = FreeCell.getAdParams().getString(KOCHAVA_EVENTS_ADPARAM_KEY, KOCHAVA_EVENTS_ADPARAM_DEFAULT);
                }

                // create Kochava's tracker
                kochavaTracker = new Feature(ctx, KOCHAVA_APP_ID);

                // map the events string to the events flag array
                for(int i = 0; i < eventFlags.length; i++) {
                    // Only '1' enables a flag; any other character leaves it off.
                    eventFlags[i] = (eventFlagsString.charAt(i) == '1');
                }
            }
        }
        catch(Throwable e) {
            Log.i("UAEventTracking", "EXCEPTION connect() : " + e.toString());
        }
    }


    private static boolean shouldSendRetentionEvent(int eventIndex)
    {
        boolean shouldSend = false;

        try {
            // The preference key is the prefix plus the event name, such as
            // "ShouldSendfirstDayRetention". A missing key means the event is still pending, while
            // a failed read returns false so nothing is sent.
            shouldSend = FreeCell.settings.getBoolean(SHOULD_SEND_PREFIX + EVENT_NAMES[eventIndex], true);
        }
        catch(Throwable e) {
        }

        return shouldSend;
    }

    private static void setShouldSendRetentionEvent(int eventIndex, boolean val)
    {
        try {
            FreeCell.settings.edit().putBoolean(SHOULD_SEND_PREFIX + EVENT_NAMES[eventIndex], val).commit();
        }
        catch(Throwable e) {
        }
    }


    /**
     * Call this repeatedly, for example on each launch. Calls before day N change nothing, so a
     * later call can still send the event.
     */
    public static void checkForDayXRetention(int eventIndex)
    {
        try {
            if(shouldSendRetentionEvent(eventIndex)) {

                long newInstallTimestamp = FreeCell.settings.getLong("NewInstallTimestamp", -1);
                long diff = System.currentTimeMillis() - newInstallTimestamp;
                int daysRequired = (eventIndex == EVENT_FIRST_DAY_RETENTION ? 1 : 7);
                long millisInADay = 86400000L;
                long onePlusDaysRequired = (daysRequired + 1) * millisInADay;

                // A missing timestamp (-1) or an age past N+1 days clears the pending flag for
                // good.
                if(newInstallTimestamp < 0 || diff > onePlusDaysRequired) {
                    // no install timestamp or past the N-day retention window, so no need to send event anymore
                    setShouldSendRetentionEvent(eventIndex, false);
                    return;
                }

                // send only within the 24 hours following N days since install
                long daysAsMillis = daysRequired * millisInADay;
                // For first-day retention the window is (24h, 48h) after install, so an age of 30
                // hours sends the event. The pending flag is only cleared if sendEvent reports
                // success, so a disabled or failed send is retried on the next call.
                if(diff > daysAsMillis && diff < onePlusDaysRequired && sendEvent(eventIndex)) {
                    setShouldSendRetentionEvent(eventIndex, false);
                }
            }
        }
        catch(Throwable e) {
            Log.i("UAEventTracking", "EXCEPTION checkForDayXRetention() : " + e.toString());
        }
    }


    public static boolean sendEvent(int eventIndex)
    {
        return sendEvent(eventIndex, "");
    }

    public static boolean sendEventExtra(int eventIndex, String extra)
    {
        return sendEvent(eventIndex, extra);
    }


    /**
     * Public event indices must be below NUM_EVENT_FLAGS. The extra text is appended to the base
     * name, so the tell-a-friend event becomes "TAFStarted_" followed by the caller's suffix.
     */
    private static boolean sendEvent(int eventIndex, String extra)
    {
        boolean success = false;

        if(eventIndex < NUM_EVENT_FLAGS) {
            if(eventFlags[EVENT_ALL] && eventFlags[eventIndex]) {
                // enabled, then attempt to send event
                success = sendEvent(EVENT_NAMES[eventIndex] + extra);
            }
        }

        return success;
    }

    private static boolean sendEvent(String eventName)
    {
        boolean success = false;
        if(isConnected()) {
            try {
                // Success means only that event() returned without throwing.
                kochavaTracker.event(eventName, null);
                success = true;
            }
            catch(Throwable e) {
                Log.i("UAEventTracking", "EXCEPTION sendEvent() : " + e.toString());
            }
        }

        return success;
    }

}
