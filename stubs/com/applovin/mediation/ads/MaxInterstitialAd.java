// Stand-in for AppLovin MAX (ad service, not rebuilt): a full-screen interstitial for one ad unit.
// loadAd() fetches nothing: the request listener hears it start, and the listener hears onAdLoaded
// on the main thread. showAd() opens nothing external: on the next main-loop turn the ad counts as
// shown (onAdDisplayed), and on the turn after that it is closed (onAdHidden). Showing with no
// loaded ad gets onAdDisplayFailed. Extra parameters are only kept.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<String, String>();
    private MaxAdListener listener;
    private MaxAdRequestListener requestListener;
    private MaxAd loadedAd;
    private boolean destroyed;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRequestListener(MaxAdRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /**
     * Fetches nothing; real MAX requests an ad for the unit, which can fail with onAdLoadFailed,
     * never called here.
     */
    public void loadAd() {
        if (requestListener != null)
            requestListener.onAdRequestStarted(adUnitId);
        final MaxAd ad = new MaxAd();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                loadedAd = ad;
                if (listener != null)
                    listener.onAdLoaded(ad);
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null && !destroyed;
    }

    /**
     * Shows nothing on screen; real MAX opens a full-screen ad, and onAdHidden waits for the user
     * to close it rather than following on the next main-loop turn.
     */
    public void showAd() {
        final MaxAd ad = isReady() ? loadedAd : null;
        loadedAd = null;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (ad == null) {
                    listener.onAdDisplayFailed(null, new MaxError("No ad is ready to show"));
                    return;
                }
                listener.onAdDisplayed(ad);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onAdHidden(ad);
                    }
                });
            }
        });
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
        listener = null;
        requestListener = null;
    }
}
