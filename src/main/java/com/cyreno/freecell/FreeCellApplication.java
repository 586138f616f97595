/*
 * Application subclass that sets up process-wide services and watches every activity's lifecycle.
 * It keeps a static list of activities that have been created and not yet destroyed. It starts the
 * process-kill timer when an activity pauses and clears it when one resumes. At startup it
 * installs the app listener, configures Flurry and initialises Flurry with the key chosen by
 * FreeCell.STORE.
 */
package com.cyreno.freecell;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLFlurryEventQueue;

import java.util.ArrayList;
import java.util.List;

public class FreeCellApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Static and shared by the whole process; activities are added on creation and removed on
     * destruction.
     */
    private static List<Activity> aliveActivityList = new ArrayList<Activity>();

    private static final String FLURRY_GOOGLE_API_KEY = "FLURRY_GOOGLE_API_KEY_PLACEHOLDER";
    private static final String FLURRY_AMAZON_API_KEY = "FLURRY_AMAZON_API_KEY_PLACEHOLDER";

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets code run later load classes from the
        // secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(this);
        SFLApp.setListener(new SFLAppListener());

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setCaptureUncaughtExceptions(false);
        // The listener is set before init, so each session start flushes the events queued while
        // Flurry was not ready.
        FlurryAgent.setFlurryAgentListener(new FlurryAgentListener() {
            public void onSessionStarted()
            {
                SFLFlurryEventQueue.sendQueuedEvents();
            }
        });

        // 0 = Google store build, 1 = Amazon store build
        switch (FreeCell.STORE)
        {
            case 0:
                FlurryAgent.init(this, FLURRY_GOOGLE_API_KEY);
                break;
            case 1:
                FlurryAgent.init(this, FLURRY_AMAZON_API_KEY);
                break;
        }
    }

    public static List<Activity> getAliveActivityList(){
        // Returns the live list, not a copy, so callers see later additions and removals.
        return aliveActivityList;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        aliveActivityList.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Moving between activities pauses the old one before the new one resumes, so the timer
        // started on pause is cancelled again.
        FreeCell.clearProcessKillTimer();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        FreeCell.startProcessKillTimer();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        aliveActivityList.remove(activity);
    }
}
