// Stand-in for the Vungle SDK 6.x "warren" (ad service, not rebuilt): init() starts nothing external and reports
// success on the main thread. loadAd() fetches nothing: the callback hears onAdLoad on the main
// thread. playAd() opens nothing external and plays only a loaded placement: on the next main-loop
// turn the ad starts (onAdStart, onAdViewed); on the turn after that it has played to the end, so
// it counts as rewarded (onAdRewarded) and is closed (onAdEnd). A placement that was not loaded
// gets onError. Consent settings and bid tokens stay on this device.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Vungle {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static volatile Context context;

    private static final Set<String> loadedPlacements = new HashSet<String>();
    private static Consent consentStatus;
    private static String consentMessageVersion;
    private static Consent ccpaStatus;

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    private Vungle() {
    }

    /**
     * appId is ignored and there is no failure path, whereas the real SDK registers the app with
     * its service and can call InitCallback.onError.
     */
    public static void init(String appId, final Context appContext, final InitCallback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                context = appContext.getApplicationContext();
                if (callback != null)
                    callback.onSuccess();
            }
        });
    }

    public static synchronized void updateConsentStatus(Consent status, String messageVersion) {
        consentStatus = status;
        consentMessageVersion = messageVersion;
    }

    public static synchronized void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }

    /** A fresh random token per call, or null before init has succeeded. */
    public static String getAvailableBidTokens(Context context, String placementId, int size) {
        if (Vungle.context == null)
            return null;
        return UUID.randomUUID().toString();
    }

    /**
     * markup and config are ignored here, whereas the real SDK loads a non-null markup as a bid
     * response.
     */
    public static void loadAd(final String placementId, String markup, AdConfig config,
                              final LoadAdCallback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    if (callback != null)
                        callback.onError(placementId, new VungleException("Vungle is not initialized"));
                    return;
                }
                synchronized (loadedPlacements) {
                    loadedPlacements.add(placementId);
                }
                if (callback != null)
                    callback.onAdLoad(placementId);
            }
        });
    }

    /**
     * config is ignored here, whereas the real SDK applies its settings, such as mute and
     * orientation, to playback.
     */
    public static void playAd(final String placementId, String markup, AdConfig config,
                              final PlayAdCallback callback) {
        final boolean loaded;
        synchronized (loadedPlacements) {
            loaded = loadedPlacements.remove(placementId);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null)
                    return;
                if (!loaded) {
                    callback.onError(placementId, new VungleException("No ad loaded for placement " + placementId));
                    return;
                }
                callback.onAdStart(placementId);
                callback.onAdViewed(placementId);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdRewarded(placementId);
                        callback.onAdEnd(placementId, true, false);
                        callback.onAdEnd(placementId);
                    }
                });
            }
        });
    }
}
