// Stand-in for the BidMachine SDK (ad service, not rebuilt): told what happens to an InterstitialAd.
package io.bidmachine.interstitial;

import io.bidmachine.utils.BMError;

public interface InterstitialListener {
    void onAdLoaded(InterstitialAd ad);

    void onAdLoadFailed(InterstitialAd ad, BMError error);

    void onAdShown(InterstitialAd ad);

    void onAdImpression(InterstitialAd ad);

    void onAdClicked(InterstitialAd ad);

    void onAdClosed(InterstitialAd ad, boolean finished);

    void onAdExpired(InterstitialAd ad);

    void onAdShowFailed(InterstitialAd ad, BMError error);
}
