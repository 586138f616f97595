// Stand-in for the BidMachine SDK (ad service, not rebuilt): a rewarded ad. load() holds the request's
// auction and tells the listener on the main thread that the ad loaded. The stand-in's ads do not
// expire. show() opens nothing external: on the next main-loop turn the ad counts as shown
// (onAdShown); on the turn after that it has played to the end, so the reward is granted
// (onAdRewarded) and the ad is closed (onAdClosed with finished true). Showing an ad that cannot be
// shown gets onAdShowFailed.
package io.bidmachine.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.utils.BMError;

public class RewardedAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SimpleRewardedListener listener;
    private boolean loaded;
    private boolean destroyed;

    public RewardedAd(Context context) {
    }

    public RewardedAd setListener(SimpleRewardedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Every load succeeds here, and onAdLoadFailed, onAdClicked and onAdExpired are never called,
     * whereas the real SDK can report no fill, clicks and expiry.
     */
    public RewardedAd load(RewardedRequest request) {
        request.auction();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                loaded = true;
                if (listener != null)
                    listener.onAdLoaded(RewardedAd.this);
            }
        });
        return this;
    }

    public boolean canShow() {
        return loaded && !destroyed;
    }

    public boolean isExpired() {
        return false;
    }

    public void show() {
        final boolean showing = canShow();
        loaded = false;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (!showing) {
                    listener.onAdShowFailed(RewardedAd.this, new BMError("No ad can be shown"));
                    return;
                }
                listener.onAdShown(RewardedAd.this);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null)
                            return;
                        listener.onAdRewarded(RewardedAd.this);
                        listener.onAdClosed(RewardedAd.this, true);
                    }
                });
            }
        });
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
