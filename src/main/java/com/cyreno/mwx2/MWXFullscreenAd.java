/*
 * Base for interstitial and rewarded ads that holds the per-network bidder settings. Plain setters
 * store Google, Unity and Vungle tokens, app ids and placements in protected fields for the
 * subclasses to send with their requests.
 */
package com.cyreno.mwx2;

import android.app.Activity;

/**
 * What MWXInterstitial and MWXRewardable share: the bidder tokens set here go with the request so the
 * server can let those networks bid; the ad is then shown by whichever network won.
 */
public abstract class MWXFullscreenAd {

    // activity the bidder networks show their ads from
    public Activity unityActivity;

    protected String googleToken;
    protected String googlePlacement;
    /**
     * Stored as given; false until setGoogleHybrid is called.
     */
    protected boolean googleHybrid;
    /**
     * Unity settings exist for full screen ads only; MWXBanner has no Unity fields.
     */
    protected String unityToken;
    protected String unityAppID;
    protected String unityPlacement;
    protected String vungleToken;
    protected String vungleAppID;
    protected String vunglePlacement;

    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }

    public void setGooglePlacement(String googlePlacement) {
        this.googlePlacement = googlePlacement;
    }

    public void setGoogleHybrid(boolean googleHybrid) {
        this.googleHybrid = googleHybrid;
    }

    public void setUnityToken(String unityToken) {
        this.unityToken = unityToken;
    }

    public void setUnityAppID(String unityAppID) {
        this.unityAppID = unityAppID;
    }

    public void setUnityPlacement(String unityPlacement) {
        this.unityPlacement = unityPlacement;
    }

    public void setVungleToken(String vungleToken) {
        this.vungleToken = vungleToken;
    }

    public void setVungleAppID(String vungleAppID) {
        this.vungleAppID = vungleAppID;
    }

    public void setVunglePlacement(String vunglePlacement) {
        this.vunglePlacement = vunglePlacement;
    }
}
