// Stand-in for AppLovin MAX (ad service, not rebuilt): a rewarded ad, one object per ad unit.
// loadAd() fetches nothing: the listener hears onAdLoaded on the main thread. showAd() opens
// nothing external: on the next main-loop turn the ad counts as shown (onAdDisplayed,
// onRewardedVideoStarted); on the turn after that it has played to the end, so the reward is
// granted (onRewardedVideoCompleted, onUserRewarded) and the ad is closed (onAdHidden). Showing
// with no loaded ad gets onAdDisplayFailed. Extra parameters are only kept.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, MaxRewardedAd> instances = new HashMap<String, MaxRewardedAd>();

    private final Map<String, String> extraParameters = new HashMap<String, String>();
    private MaxRewardedAdListener listener;
    private MaxAd loadedAd;

    private MaxRewardedAd() {
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd();
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /**
     * Fetches nothing and never fails; real MAX requests an ad and may report onAdLoadFailed.
     */
    public void loadAd() {
        final MaxAd ad = new MaxAd();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                loadedAd = ad;
                if (listener != null)
                    listener.onAdLoaded(ad);
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    /**
     * Plays nothing; real MAX shows a full-screen video, and the reward comes only if the user
     * watches it through, not always on the next turn.
     */
    public void showAd() {
        final MaxAd ad = loadedAd;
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
                listener.onRewardedVideoStarted(ad);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null)
                            return;
                        listener.onRewardedVideoCompleted(ad);
                        listener.onUserRewarded(ad, new MaxReward());
                        listener.onAdHidden(ad);
                    }
                });
            }
        });
    }
}
