/*
 * Public banner type: getBanner builds the internal Banner, and apps set size, bidder tokens and a
 * listener on it before loading or precaching. The fields set here are read by Banner when it
 * builds a request.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Banner;

import java.util.HashMap;

/**
 * A banner view filled by the MWX2 ad server. It can be loaded straight away (loadAd) or fetched
 * first and rendered later (precacheAd, then precacheLoad).
 */
public abstract class MWXBanner extends FrameLayout {

    /**
     * @param refreshSeconds reload the banner this often; 0 leaves reloading to the caller
     */
    public static MWXBanner getBanner(Activity activity, String adUnitId, int refreshSeconds, HashMap<String, String> parameters) {
        // Each call replaces the activity held in the static MWXSettings.context, so it always
        // holds the activity of the last banner made.
        MWXSettings.context = activity;
        return new Banner(activity, adUnitId, refreshSeconds, parameters);
    }

    // size in dp
    public int width;
    /**
     * Banner sends width and height as the adw and adh request parameters, so they must be set
     * before a load.
     */
    public int height;
    /**
     * Set by Banner's constructor to the activity the banner was built with.
     */
    public Activity activity;

    /**
     * Banner forwards the Google values only when googleToken is non-null, and the Vungle values
     * only when vungleToken is non-null.
     */
    protected String googleToken;
    protected String googlePlacement;
    protected boolean googleHybrid;
    protected String vungleToken;
    protected String vungleAppID;
    protected String vunglePlacement;

    protected MWXBanner(Context context) {
        super(context);
    }

    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }

    public void setGooglePlacement(String googlePlacement) {
        this.googlePlacement = googlePlacement;
    }

    public void setGoogleHybrid(boolean googleHybrid) {
        this.googleHybrid = googleHybrid;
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

    public abstract void setListener(MWXBannerListener listener);

    public abstract void setHostname(String hostname);

    // fetch an ad without showing it
    public abstract void precacheAd();

    // show the ad fetched by precacheAd
    public abstract void precacheLoad();

    // fetch an ad and show it
    public abstract void loadAd();

    // clicks are ignored until the banner is really on screen
    public abstract void allowClicks();

    public abstract void clearBanner();

    public abstract AdResponse getAdResponse();
}
