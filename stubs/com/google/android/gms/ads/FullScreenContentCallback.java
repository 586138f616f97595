// Stand-in for Google Mobile Ads (ad service, not rebuilt): told what happens to a shown full-screen
// ad (interstitial or rewarded). The stand-in calls onAdShowedFullScreenContent when the ad is
// shown and onAdDismissedFullScreenContent when it is closed; nothing is tapped, so onAdClicked is
// never called by it.
package com.google.android.gms.ads;

/**
 * The real callback also has onAdImpression and onAdFailedToShowFullScreenContent, which this stub
 * lacks.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdClicked() {
    }
}
