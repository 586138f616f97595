package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Interstitial;

import java.util.Map;

/**
 * A full screen ad from the MWX2 ad server. The bidder tokens set here go with the request so the
 * server can let those networks bid; the ad is then shown by whichever network won.
 */
public abstract class MWXInterstitial {

    public static MWXInterstitial getInterstitial(Context context, String adUnitId, Map<String, String> parameters) {
        return Interstitial.getInterstitial(context, adUnitId, parameters);
    }

    // activity the bidder networks show their ads from
    public Activity unityActivity;

    protected String googleToken;
    protected String googlePlacement;
    protected boolean googleHybrid;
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

    public abstract void setListener(MWXInterstitialListener listener);

    public abstract void setHostname(String hostname);

    public abstract void loadAd();

    public abstract void loadAdFromActivity(Activity activity);

    public abstract AdResponse getAdResponse();

    public abstract boolean isAdReady();

    public abstract void showAd();

    // the network showing the ad reports back through these
    public abstract void impression();

    public abstract void fail(String error);

    public abstract void click();

    public abstract void dismissed();
}
