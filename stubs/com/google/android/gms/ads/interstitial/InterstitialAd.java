// Stand-in for Google Mobile Ads (ad service, not rebuilt): a full-screen interstitial. load() fetches
// nothing: it hands the callback a loaded ad on the main thread. show() opens nothing external:
// on the next main-loop turn the ad counts as shown (onAdShowedFullScreenContent), and on the turn
// after that it is closed (onAdDismissedFullScreenContent). An ad is shown once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd() {
    }

    /**
     * Ignores the unit ID and request; onAdFailedToLoad is never called.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        final InterstitialAd ad = new InterstitialAd();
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

    public void show(Activity activity) {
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
                        if (callback != null)
                            callback.onAdDismissedFullScreenContent();
                    }
                });
            }
        });
    }
}
