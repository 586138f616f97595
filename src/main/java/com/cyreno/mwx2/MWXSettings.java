/*
 * Keeps process-wide SDK settings in static fields and sends one start-session request to the ad
 * server. startSession stores the context and host, sets the user agent in RequestData, then asks
 * the Play services App Set API for an ID. Whichever listener fires starts a background task that
 * builds the URL with AdRequestUrlBuilder and posts it through DefaultRequestHandler. The success
 * listener writes appSetID before starting that task, so the builder can read the value when it
 * picks an identifier parameter.
 */
package com.cyreno.mwx2;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;
import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

public final class MWXSettings {
    public final static String SDK_VERSION = "7.0.2.24";
    public final static String API_VERSION = "6";

    private MWXSettings() {
    }

    private static final int DEFAULT_LOCATION_PRECISION = 6;

    public static Context context;
    private static String primaryHost;
    public static String tcfString = null;
    /**
     * Set to true before any request is built, so a second startSession call returns at once even
     * if the first request later fails; nothing in this class resets it.
     */
    public static boolean startSessionSent = false;

    private static LocationSetting LOCATION_SETTING = LocationSetting.DISABLED;
    private static int LOCATION_PRECISION = DEFAULT_LOCATION_PRECISION;
    private static boolean PREFETCH = false;
    private static int mwxDelay = 0;

    public static LocationSetting getLocationSetting() {
        return LOCATION_SETTING;
    }

    public static void setLocationSetting(final LocationSetting locationSetting) {
        LOCATION_SETTING = locationSetting;
    }

    public static int getLocationPrecision() {
        return LOCATION_PRECISION;
    }

    public static void setLocationPrecision(final int locationPrecision) {
        LOCATION_PRECISION = locationPrecision;
    }

    public static boolean getPrefetch() {
        return PREFETCH;
    }

    public static void setPrefetch(final boolean prefetch) {
        MWXSettings.PREFETCH = prefetch;
    }

    public static String appSetID;

    /**
     * The guard below makes every call after the first a no-op, and any exception, including one
     * from the App Set lookup, is caught and printed rather than thrown to the caller.
     */
    public static void startSession(final Context context, final String primaryHost) {
        try {
            if (startSessionSent) {
                return;
            }

            MWXSettings.context = context;
            MWXSettings.primaryHost = primaryHost;
            startSessionSent = true;

            RequestData.setUserAgent(context);
            final AsyncTask task = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... voids) {
                    try {
                        // The full startsession URL is passed as the hostname, so the builder
                        // appends its query string to it instead of using its default endpoint;
                        // with a null ad unit and null keywords, id and q are left out.
                        String adRequestUrl = new AdRequestUrlBuilder(context, "https://" + primaryHost + "/ads/adserver/startsession", null, null).getAdRequestUrl();
                        DefaultRequestHandler requestHandler = new DefaultRequestHandler(null, null, MWXContextualParamsUtil.AdType.NONE);
                        requestHandler.httpPost(RequestData.getInstance(context), adRequestUrl);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(final String response) {
                }
            };

            // The session request is sent once the app set ID lookup finishes, whether it succeeds or not
            try {
                AppSetIdClient client = AppSet.getClient(context);
                Task<AppSetIdInfo> appSetIdTask = client.getAppSetIdInfo();

                appSetIdTask.addOnSuccessListener(appSetIdInfo -> {
                    appSetID = appSetIdInfo.getId();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                });

                appSetIdTask.addOnFailureListener(e -> task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null));
            } catch (Throwable t) {
                // If getting the client or its task throws, the request still goes out, only
                // without an app set ID.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Caps the stored delay at 7: 10 becomes 7 and 5 stays 5, while values below 7, negatives
     * included, are kept as given.
     */
    public static void setMWXDelay(int delay) {
        mwxDelay = delay > 7 ? 7 : delay;
    }

    public static int getMWXDelay() {
        return mwxDelay;
    }

}
