/*
 * Lazily fetches the advertising ID and limit-ad-tracking flag from Google Play services and
 * caches them in static fields. Both getters share the class lock, so only one blocking lookup
 * runs at a time.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;

import com.cyreno.mwx2.MWXSettings;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's Google advertising ID. It is looked up once (off the UI thread: the callers build
 * requests in the background) and then kept.
 */
public final class AdvertisingInfoUtil {

    private static String advertisingID;
    private static boolean limitAdTracking;

    private AdvertisingInfoUtil() {
    }

    public static synchronized String getGoogleAdvertisingID() {
        // Only a successful lookup with a non-null ID is cached. A missing context, a null result
        // or any exception leaves it null, so the next call tries again.
        if (advertisingID == null) {
            Context context = MWXSettings.context;
            if (context == null) {
                return null;
            }
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (info != null) {
                    limitAdTracking = info.isLimitAdTrackingEnabled();
                    advertisingID = info.getId();
                }
            } catch (Throwable e) {
                return null;
            }
        }
        return advertisingID;
    }

    public static synchronized boolean isLimitAdTrackingEnabled() {
        getGoogleAdvertisingID();
        return limitAdTracking;
    }
}
