// Stand-in for Facebook Audience Network (ad service, not rebuilt): a rewarded video. loadAd() fetches nothing:
// the listener hears onAdLoaded on the main thread. show() opens nothing external and answers
// false unless a loaded, unshown ad is there; on the next main-loop turn the video counts as shown
// (onLoggingImpression), and on the turn after that it has played to the end, so the reward is
// earned (onRewardedVideoCompleted) and the video is closed (onRewardedVideoClosed).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public RewardedVideoLoadAdConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoLoadAdConfigBuilder();
    }

    /**
     * Unlike the real SDK, no request is made, so onError and onAdClicked are never called; the
     * bid and placement ID are ignored.
     */
    public void loadAd(RewardedVideoLoadAdConfig config) {
        listener = config.listener;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null)
                    listener.onAdLoaded(RewardedVideoAd.this);
            }
        });
    }

    public boolean show() {
        if (!loaded)
            return false;
        loaded = false;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onLoggingImpression(RewardedVideoAd.this);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRewardedVideoCompleted();
                            listener.onRewardedVideoClosed();
                        }
                    }
                });
            }
        });
        return true;
    }

    public class RewardedVideoLoadAdConfigBuilder {
        private RewardedVideoAdListener listener;
        private String bid;

        public RewardedVideoLoadAdConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedVideoLoadAdConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(listener, bid);
        }
    }

    public static class RewardedVideoLoadAdConfig {
        final RewardedVideoAdListener listener;
        final String bid;

        RewardedVideoLoadAdConfig(RewardedVideoAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
