/*
 * Loads and shows a banner through the Vungle SDK for a bid payload, acting as both its load and
 * play callback. processPayload swaps out any banner still on screen, picks a size and asks the
 * SDK to load. onAdLoad then fetches the view, attaches it to the container and reports success or
 * error. The current view, its container and the back-to-back flag are static, so every instance
 * shares them.
 */
package com.cyreno.mwx2.internal;

import com.vungle.warren.AdConfig;
import com.vungle.warren.BannerAdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;

public class MWX2VungleBanner extends MWX2BannerBidder implements LoadAdCallback, PlayAdCallback {

    /**
     * Set once a load succeeds. Later SDK errors are then not reported, so an error after display
     * does not fail the banner.
     */
    private boolean displayed;

    private static VungleBanner vungleBanner;
    private BannerAdConfig bannerAdConfig;
    /**
     * Container that received the last payload, used to detach its view when the next payload
     * arrives.
     */
    private static Banner prevBanner;
    private static boolean backToBack;

    @Override
    public boolean processPayload() {
        try{
            // When a new payload arrives while an earlier banner is showing, the old view is
            // detached from its container. The back-to-back flag then makes clearBanner skip
            // destroying it, and the flag is reset inside clearBanner or when the next banner loads.
            if (prevBanner != null && vungleBanner != null) {
                prevBanner.removeView(vungleBanner);
                clearBanner();
                backToBack = true;
            }

            prevBanner = banner;

            bannerAdConfig = new BannerAdConfig();

            // Only a width of exactly 728 maps to the leaderboard size; any other width, such as
            // 320, gets the standard banner.
            if (width == 728) {
                bannerAdConfig.setAdSize(AdConfig.AdSize.BANNER_LEADERBOARD);
            } else {
                bannerAdConfig.setAdSize(AdConfig.AdSize.BANNER);
            }

            bannerAdConfig.setMuted(true);
            Banners.loadBanner(placement,payload,bannerAdConfig, this);

            return true;
        }
        catch(Throwable e){
            e.printStackTrace();
            return false;
        }
    }
    @Override
    public void clearBanner(){
        try{
            if(vungleBanner != null && !backToBack){
                vungleBanner.destroyAd();
                vungleBanner = null;
            }

            backToBack = false;
        }
        catch(Throwable e){
            e.printStackTrace();
        }
    }
    @Override
    public void creativeId(String id) {

    }
    @Override
    public void onAdLoad(String s) {
        try{
            displayed = true;
            backToBack = false;
            // The view is fetched with the same placement, payload and config used for the load. A
            // null view is reported as an error instead of being attached.
            vungleBanner = Banners.getBanner(placement,payload,bannerAdConfig, this);
            if(vungleBanner != null){
                banner.addView(vungleBanner);
                banner.bidderLoaded();
            }
            else{
                banner.bidderError("Vungle returned null banner object");
            }
        }
        catch(Throwable e){
            e.printStackTrace();
            banner.bidderError(e.getMessage());
        }
    }
    @Override
    public void onError(String s, VungleException e) {

        if(!displayed){
            banner.bidderError(e.getMessage());
        }
    }
    @Override
    public void onAdStart(String s) {

    }
    @Override
    public void onAdEnd(String s) {

    }
    @Override
    public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {

    }
    @Override
    public void onAdClick(String s) {

        banner.bidderClicked();
    }
    @Override
    public void onAdLeftApplication(String s) {

    }
    @Override
    public void onAdRewarded(String id) {

    }
    @Override
    public void onAdViewed(String id) {

    }
}
