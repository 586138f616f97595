// Stand-in for Google Mobile Ads (ad service, not rebuilt): a full-screen rewarded ad. load() fetches
// nothing: it hands the callback a loaded ad on the main thread. show() opens nothing external:
// on the next main-loop turn the ad counts as shown (onAdShowedFullScreenContent); on the turn
// after that it has been watched to the end, so the reward is granted (onUserEarnedReward) and the
// ad is closed (onAdDismissedFullScreenContent). An ad is shown once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd() {
    }

    /**
     * Ignores the unit ID and request; onAdFailedToLoad is never called.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final RewardedAdLoadCallback loadCallback) {
        final RewardedAd ad = new RewardedAd();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdLoaded(ad);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        // A second show() returns silently here; the real SDK reports
        // onAdFailedToShowFullScreenContent for an ad already shown.
        if (shown)
            return;
        shown = true;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onAdShowedFullScreenContent();
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rewardListener != null)
                            rewardListener.onUserEarnedReward(new RewardItem());
                        if (callback != null)
                            callback.onAdDismissedFullScreenContent();
                    }
                });
            }
        });
    }
}
