// Stand-in for the Vungle SDK 6.x "warren" (ad service, not rebuilt): banner ads. loadBanner() fetches nothing:
// the callback hears onAdLoad on the main thread. getBanner() gives the view for a loaded
// placement (null before Vungle.init has succeeded or before the placement was loaded).
package com.vungle.warren;

import android.content.Context;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public final class Banners {
    private static final Set<String> loadedPlacements = new HashSet<String>();

    private Banners() {
    }

    public static void loadBanner(final String placementId, String markup, BannerAdConfig config,
                                  final LoadAdCallback callback) {
        Vungle.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (Vungle.context == null) {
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
     * The markup and the callback are ignored here; the SDK reports the banner's play events to
     * the PlayAdCallback.
     */
    public static VungleBanner getBanner(String placementId, String markup, BannerAdConfig config,
                                         PlayAdCallback callback) {
        Context context = Vungle.context;
        synchronized (loadedPlacements) {
            if (context == null || !loadedPlacements.remove(placementId))
                return null;
        }
        return new VungleBanner(context, config == null ? AdConfig.AdSize.BANNER : config.getAdSize());
    }
}
