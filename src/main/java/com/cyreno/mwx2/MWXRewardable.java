/*
 * Public rewarded ad type built by Rewardable.getRewardable; it offers the same load and show
 * calls as MWXInterstitial, but no reporting methods, and grants rewards through
 * MWXRewardableListener.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Rewardable;

import java.util.Map;

/**
 * A rewarded ad from the MWX2 ad server; see MWXFullscreenAd for the bidder tokens.
 */
public abstract class MWXRewardable extends MWXFullscreenAd {

    public static MWXRewardable getRewardable(Context context, String adUnitId, Map<String, String> parameters) {
        return Rewardable.getRewardable(context, adUnitId, parameters);
    }

    public abstract void setListener(MWXRewardableListener listener);

    public abstract void setHostname(String hostname);

    public abstract void loadAd();

    public abstract void loadAdFromActivity(Activity activity);

    public abstract AdResponse getAdResponse();

    public abstract boolean isAdReady();

    public abstract void showAd();
}
