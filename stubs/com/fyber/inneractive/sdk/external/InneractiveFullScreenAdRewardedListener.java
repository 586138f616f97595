// Stand-in for the Fyber / Inneractive (Digital Turbine) Marketplace SDK (ad service, not rebuilt):
// told that a full-screen ad's reward was earned.
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullScreenAdRewardedListener {
    void onAdRewarded(InneractiveAdSpot adSpot);
}
