/*
 * Measures download latency to a fixed probe file and keeps the result in the private settings,
 * re-checking on a ten-minute timer while an InterstitialAd is still alive. checkVideoLatency
 * either reuses a measurement younger than half an hour or starts an AsyncTask that downloads the
 * probe, times it, and stores the time and the check moment. A time under 200 ms counts as okay.
 * For a precache request, the AdCacheListener is told once the check is done, either at once or
 * from onPostExecute. setInterstitialAd must be called before the timer fires; otherwise
 * handleMessage does nothing and the timer is not re-armed.
 */
package com.manage.managesdk.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.manage.managesdk.InterstitialAd;
import com.manage.managesdk.settings.PrivateSettingsManager;
import com.manage.managesdk.settings.SettingsManagerFactory;
import com.manage.managesdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class LatencyCheckHandler extends Handler {

    private static final String TAG = "MANAGE." + LatencyCheckHandler.class.getSimpleName();

    private static final int APS_CHECK_INTERVAL_MILLISEC = 600000; // through every 10 minutes
    /**
     * Age after which a stored measurement is refreshed: 30 minutes.
     */
    private static final long APS_HALF_HOUR = 1800000;
    private static final String APS_CHECK_LATENCY_URL = "http://cdn.sdk-host.example/js/nl/nl_5k.jpg";
    /** System property holding another probe URL, e.g. "http://127.0.0.1:8080/nl_5k.jpg"; unset means the URL above. */
    public static final String APS_CHECK_LATENCY_URL_PROPERTY = "managesdk.latency.url";
    private static final int APS_LATENCY_TIME_LIMITATION = 200;
    private static final int APS_LATENCY_CHECK_TIMEOUT = 2000;

    private Activity activity;
    /**
     * Held weakly, so the timer does not keep the ad alive; once the ad is collected the loop
     * ends.
     */
    private WeakReference<InterstitialAd> interstitialAdRef;
    private boolean isPrecache;
    private final AdCacheListener listener;

    private boolean isVideoLatencyCheckOkay = false;

    public interface AdCacheListener{
        void adHasBeenCached();
    }

    public LatencyCheckHandler(Activity activity, AdCacheListener listener){
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Posts message 0 after ten minutes. Each call starts its own chain, because handleMessage
     * re-posts after every check.
     */
    public void startCheckInterval() {
        this.sendEmptyMessageDelayed(0, APS_CHECK_INTERVAL_MILLISEC);
    }

    public boolean isVideoLatencyCheckOkay() {
        return isVideoLatencyCheckOkay;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Re-arms only while the ad is reachable. Clearing the reference in release, or the ad
        // being collected, ends the loop at the next message.
        if (interstitialAdRef != null && interstitialAdRef.get() != null) {
            checkVideoLatency(isPrecache);
            startCheckInterval();
        }
    }

    public void setInterstitialAd(InterstitialAd ad){
        interstitialAdRef = new WeakReference<InterstitialAd>(ad);
    }

    public void setPrecache(boolean precache){
        isPrecache = precache;
    }

    /**
     * Drops any pending timer message and the ad reference, so the timer runs no further checks.
     */
    public void release(){
        removeMessages(0);
        interstitialAdRef = null;
    }

    public void checkVideoLatency(boolean isPrecache) {
        long lastCheckTimeMilliSec = SettingsManagerFactory.getPrivateSettingsManager(activity).getCheckTime();
        long currentTimeMilliSec = System.currentTimeMillis();

        // A stored check time of 0 means there is no measurement yet. Otherwise the stored latency
        // is reused for 30 minutes. If the last check was 10 minutes ago with 150 ms stored, okay
        // becomes true; with 250 ms stored, it becomes false.
        if( lastCheckTimeMilliSec == 0 || ( currentTimeMilliSec - lastCheckTimeMilliSec ) > APS_HALF_HOUR) {
            LatencyCheckAsyncTask task = new LatencyCheckAsyncTask();
            task.execute(isPrecache);
        } else {
            isVideoLatencyCheckOkay = (SettingsManagerFactory.getPrivateSettingsManager(activity).getLatency() >= APS_LATENCY_TIME_LIMITATION) ? false : true;

            if (isPrecache) {
                // With a cached result, the listener is told synchronously on the calling thread.
                listener.adHasBeenCached();
            }
        }
    }

    private class LatencyCheckAsyncTask extends AsyncTask<Boolean, Integer, String> {

        private boolean isPrecache = false;

        @Override
        protected String doInBackground(Boolean... params) {
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            long startTimeMilliSec = System.currentTimeMillis();

            isPrecache = params[0];

            try {
                URL url = new URL(System.getProperty(APS_CHECK_LATENCY_URL_PROPERTY, APS_CHECK_LATENCY_URL));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(APS_LATENCY_CHECK_TIMEOUT);
                urlConnection.connect();
                // Only a 200 response is timed and stored. Any other status leaves the flag and
                // settings as they were, so the next check probes again.
                if (urlConnection.getResponseCode() == 200) {
                    in = urlConnection.getInputStream();

                    setupLatency(startTimeMilliSec, in);
                }
            } catch (Exception e) {
                Log.e(TAG, "Latency check was not succesful:", e);
                // A failed probe counts as not okay but stores nothing, so the next call probes
                // again.
                isVideoLatencyCheckOkay = false;
            } finally {
                IOUtils.closeQuietly(in);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground, whether or not the probe succeeded.
            if (isPrecache) {
                listener.adHasBeenCached();
            }
        }
    }

    /**
     * Reads the body to the end and discards it. The time counted starts before connect, so it
     * includes connection setup and the wait for the status. For example, 180 ms is okay because
     * it is below 200, and both 180 and the current time are saved.
     */
    private void setupLatency(long startTimeMilliSec, InputStream in) throws IOException {
        byte[] buffer = new byte[32768];
        while (in.read(buffer) != -1) { }

        long endTimeMilliSec = System.currentTimeMillis();

        long usedTimeMilliSec = endTimeMilliSec - startTimeMilliSec;

        Log.i(TAG, "pre_cache  checkVideoLatency: " + usedTimeMilliSec);

        isVideoLatencyCheckOkay = usedTimeMilliSec < APS_LATENCY_TIME_LIMITATION;

        PrivateSettingsManager privateSettingsManager = SettingsManagerFactory.getPrivateSettingsManager(activity);

        privateSettingsManager.setCheckTime(System.currentTimeMillis());
        privateSettingsManager.setLatency(usedTimeMilliSec);
    }

    /**
     * Returns the stored latency only when both it and the check time are positive; 0 means there
     * is no usable measurement.
     */
    public long getLatencyTime() {
        long latencyTime = 0;
        PrivateSettingsManager privateSettingsManager = SettingsManagerFactory.getPrivateSettingsManager(activity);

        long lastCheckTimeMilliSec = privateSettingsManager.getCheckTime();

        long latency = privateSettingsManager.getLatency();

        if(latency > 0 && lastCheckTimeMilliSec > 0) {
            latencyTime = latency;
        }

        return latencyTime;
    }
}
