// Stand-in for Unity Ads (ad service, not rebuilt): initialize() starts nothing external and
// reports completion on the main thread; getToken() then answers a random bid token (null before).
// load() fetches nothing: the listener hears onUnityAdsAdLoaded on the main thread, and the
// placement and object ID are remembered. show() opens nothing external and shows only what was
// loaded for that placement and object ID: on the next main-loop turn the ad starts
// (onUnityAdsShowStart); on the turn after that it has played to the end and is closed
// (onUnityAdsShowComplete with COMPLETED). Anything else gets onUnityAdsShowFailure (NOT_READY).
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class UnityAds {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, String> loadedObjectIds = new HashMap<String, String>();
    private static volatile boolean initialized;

    // The stand-in never fails to initialize or to load, so these name no errors.
    public enum UnityAdsInitializationError {
    }

    public enum UnityAdsLoadError {
    }

    /**
     * Only NOT_READY here; the SDK's show errors also include others, such as NOT_INITIALIZED and
     * INTERNAL_ERROR.
     */
    public enum UnityAdsShowError {
        NOT_READY
    }

    /**
     * Only COMPLETED here; the SDK also reports SKIPPED when the user skips the ad.
     */
    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    private UnityAds() {
    }

    /**
     * Context, gameId and testMode are ignored here; the SDK uses the game ID to reach its servers
     * and can report onInitializationFailed.
     */
    public static void initialize(Context context, String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (listener != null)
                    listener.onInitializationComplete();
            }
        });
    }

    public static String getToken() {
        return initialized ? UUID.randomUUID().toString() : null;
    }

    public static void load(final String placementId, final UnityAdsLoadOptions options,
                            final IUnityAdsLoadListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                synchronized (loadedObjectIds) {
                    loadedObjectIds.put(placementId, options == null ? null : options.objectId);
                }
                if (listener != null)
                    listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, final String placementId, UnityAdsShowOptions options,
                            final IUnityAdsShowListener listener) {
        final boolean ready;
        synchronized (loadedObjectIds) {
            String objectId = options == null ? null : options.objectId;
            ready = loadedObjectIds.containsKey(placementId)
                    && Objects.equals(loadedObjectIds.get(placementId), objectId);
            if (ready)
                loadedObjectIds.remove(placementId);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (!ready) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY,
                            "No ad loaded for placement " + placementId);
                    return;
                }
                listener.onUnityAdsShowStart(placementId);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
                    }
                });
            }
        });
    }
}
