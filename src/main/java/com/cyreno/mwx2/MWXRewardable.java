package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Rewardable;

import java.util.Map;

/**
 * A rewarded ad from the MWX2 ad server; see MWXInterstitial for the bidder tokens.
 */
public abstract class MWXRewardable {

    public static MWXRewardable getRewardable(Context context, String adUnitId, Map<String, String> parameters) {
        return Rewardable.getRewardable(context, adUnitId, parameters);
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

    public abstract void setListener(MWXRewardableListener listener);

    public abstract void setHostname(String hostname);

    public abstract void loadAd();

    public abstract void loadAdFromActivity(Activity activity);

    public abstract AdResponse getAdResponse();

    public abstract boolean isAdReady();

    public abstract void showAd();
}
