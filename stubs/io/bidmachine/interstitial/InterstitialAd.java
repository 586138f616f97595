// Stand-in for the BidMachine SDK (ad service, not rebuilt): a full-screen interstitial. load() holds the
// request's auction if it has not been held yet and tells the listener on the main thread that the
// ad loaded. The stand-in's ads do not expire. show() opens nothing external: on the next main-loop
// turn the ad counts as shown (onAdShown, onAdImpression), and on the turn after that it is closed
// having played to the end (onAdClosed with finished true). Showing an ad that cannot be shown gets
// onAdShowFailed.
package io.bidmachine.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.utils.BMError;

public class InterstitialAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private InterstitialListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context) {
    }

    public InterstitialAd setListener(InterstitialListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Every load succeeds here, and onAdLoadFailed, onAdClicked and onAdExpired are never called,
     * whereas the real SDK can report no fill, clicks and expiry.
     */
    public InterstitialAd load(InterstitialRequest request) {
        request.auction();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                loaded = true;
                if (listener != null)
                    listener.onAdLoaded(InterstitialAd.this);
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
                    listener.onAdShowFailed(InterstitialAd.this, new BMError("No ad can be shown"));
                    return;
                }
                listener.onAdShown(InterstitialAd.this);
                listener.onAdImpression(InterstitialAd.this);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onAdClosed(InterstitialAd.this, true);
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
