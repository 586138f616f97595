// Stand-in for Facebook Audience Network (ad service, not rebuilt): a full-screen interstitial. loadAd() fetches
// nothing: the listener hears onAdLoaded on the main thread. show() opens nothing external and
// answers false unless a loaded, unshown ad is there; on the next main-loop turn the ad counts as
// shown (onInterstitialDisplayed, onLoggingImpression), and on the turn after that it is closed
// (onInterstitialDismissed). A shown ad is used up: it is then invalidated and no longer loaded.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean shown;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public InterstitialLoadAdConfigBuilder buildLoadAdConfig() {
        return new InterstitialLoadAdConfigBuilder();
    }

    /**
     * Unlike the real SDK, no request is made, so onError and onAdClicked are never called; the
     * bid and placement ID are ignored.
     */
    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                shown = false;
                if (listener != null)
                    listener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return shown;
    }

    public boolean show() {
        if (!loaded)
            return false;
        loaded = false;
        shown = true;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                    listener.onLoggingImpression(InterstitialAd.this);
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onInterstitialDismissed(InterstitialAd.this);
                    }
                });
            }
        });
        return true;
    }

    public class InterstitialLoadAdConfigBuilder {
        private InterstitialAdListener listener;
        private String bid;

        public InterstitialLoadAdConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener, bid);
        }
    }

    public static class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;
        final String bid;

        InterstitialLoadAdConfig(InterstitialAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
