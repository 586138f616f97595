/*
 * Connects the AppLovin MAX SDK to the shared ad-network adapter framework for interstitial,
 * rewarded and banner ads. adapterInit adds each instance's zone ID to a static list, and startNet
 * passes that list to the SDK before the one-time initialization. The static initialized flag, set
 * by the SDK callback, gates requests, readiness checks and banner loads. request, refresh and
 * getBanner build MAX ad objects with this adapter as their listener. Load, display, click and
 * reward results then come back through the callback methods, which record price and bidder
 * details and report to the active tier or the base class.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as its own listener for full-screen, request and banner-view callbacks; the inherited
 * banners and rewarded flags decide how each callback is handled.
 */
public class MWMAXAdapter extends MWAdNetAdapter implements MaxAdListener, MaxRewardedAdListener, MaxAdRequestListener, MaxAdViewAdListener {

    private MaxAdView bannerView;
    /**
     * Static, so SDK initialization starts once per process however many MAX sources are
     * configured; later startNet calls return true at once.
     */
    private static boolean initStarted;
    /**
     * Counts banner load failures since adapterInit; once the count exceeds attempts the adapter
     * is disabled.
     */
    private int bannerErrors;
    /**
     * Revenue of the last loaded ad multiplied by 1000; reset to 0 at the start of each
     * full-screen request.
     */
    private double adPrice;
    private String adNetwork;
    private String adDSP;
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    /**
     * needReward and rewardDismissed pair the reward and hide callbacks, which can arrive in
     * either order: the first one sets its flag and the second one calls adRewarded.
     */
    private boolean needReward;
    private boolean rewardDismissed;
    /**
     * True while a refresh's replacement request is outstanding; it blocks a second refresh and
     * makes the load callbacks set swRefresh and requestInProgress.
     */
    private boolean refreshing;
    private boolean refreshed;
    /**
     * Banner already handed out by getBannerView, kept so clearBanner can destroy it; bannerView
     * holds only a loaded banner that has not been handed out.
     */
    private MaxAdView displayView;
    /**
     * Set only by the SDK initialization callback; static so every instance sees it.
     */
    private static boolean initialized;
    /**
     * Comma-separated zone IDs of the MAX instances, e.g. "A" after one adapterInit and "A, B"
     * after two; startNet reads it only on its first successful call.
     */
    protected static String adUnitIDs;


    @Override
    public void adapterInit(JSONObject json) {
        netName = "MAX";

        // Without a zone ID the adapter is marked unusable and returns before its ID is added to
        // adUnitIDs.
        if( zoneID == null )
        {
            unusable = true;
            controller.logConfigError( "zoneid missing source=" + sourceName );
            return;
        }

        tdPlacementID = zoneID;     // value to send to trackdown

        if( adUnitIDs == null )
            adUnitIDs = zoneID;
        else
            adUnitIDs = adUnitIDs + ", " + zoneID;

        bannerErrors = 0;

    }

    public String getSDKVersion()
    {
        try
        {
            return AppLovinSdk.VERSION;
        }
        catch (Throwable e)
        {
            return "error";
        }
    }

    public boolean supportsBidder()
    {
        return true;
    }

    public boolean doesNotifyOfReward()
    {
        return true;
    }

    public boolean supportsBanners()
    {
        return true;
    }

    public void revokeConsent()
    {
        // Consent is withdrawn only when GDPR applies, but do-not-sell is set in every case.
        if( controller.subjectToGDPR )
            AppLovinPrivacySettings.setHasUserConsent( false, activity );
        AppLovinPrivacySettings.setDoNotSell(true,activity);
    }


    public double getAdPrice()
    {
        return adPrice;
    }

    public double getRealPrice()
    {
        return adPrice;
    }

    public void addInfoToEvent(HashMap<String, Object> bannerMapDic)
    {
        // The bidder key is "network:dsp" when a DSP ID is known and just the network name
        // otherwise, and it is left out until an ad has loaded; the price is added in every case
        // and is 0.0 before the first load.
        if( adNetwork != null )
        {
            if( adDSP != null )
                bannerMapDic.put("bidder",adNetwork + ":" + adDSP);
            else
                bannerMapDic.put("bidder",adNetwork);
        }
        bannerMapDic.put("price", String.valueOf(adPrice));
    }

    public boolean startNet()
    {

        // Returns false so the caller sees the start as failed when the controller reports
        // AppLovin active.
        if( controller.AppLovinActive )
        {
            log( "AppLovin is active cannot start MAX" );
            return false;
        }

        if( initStarted )
            return true;

        initStarted = true;


        AppLovinSdk.getInstance( activity ).getSettings().setVerboseLogging( false);
        AppLovinSdk.getInstance( activity ).setMediationProvider( "max" );

        // Hands the SDK the zone IDs gathered from every adapterInit that ran before this call.
        AppLovinSdk.getInstance( activity ).getSettings().setExtraParameter( "disable_b2b_ad_unit_ids", adUnitIDs  );

        if( controller.subjectToGDPR )
        {
            if( controller.consentObtained )
                AppLovinPrivacySettings.setHasUserConsent(true,activity);
            else
                AppLovinPrivacySettings.setHasUserConsent( false, activity );
        }

        String ccpa = controller.getCCPAPrivacyString();
        // Only the exact value "1YYN" sets do-not-sell; other four-character strings leave the SDK
        // setting unchanged.
        if( (ccpa != null) && (ccpa.length() == 4) )
        {
            if( ccpa.equals( "1YYN" ) )
            {
                AppLovinPrivacySettings.setDoNotSell(true,activity);
            }
        }


        // Initialization is asynchronous: startNet returns true at once, and request and getBanner
        // defer their work until this callback sets initialized.
        AppLovinSdk.initializeSdk( activity, new AppLovinSdk.SdkInitializationListener()
        {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                AppLovinSdk.getInstance( activity ).getSettings().setVerboseLogging( false );

                initialized = true;

                log("MAX sdk initialized" );
            }
        } );
        return true;

    }

    /**
     * Deferred retry posted by request; if the SDK is still not ready when it runs, it reports
     * requestError.
     */
    private Runnable GetAdTask = new Runnable()
    {
        public void run()
        {
            try
            {
                // Removing any other pending posts of this task makes several deferred requests
                // collapse into one run.
                controller.getHandler().removeCallbacks( GetAdTask );
            }
            catch (Throwable e)
            {

            }

            try
            {
                if( realRequest() == false )
                    requestError();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * The floor is the highest of the controller's bid price and the active prices of normal
     * tiers, plus 0.01. For example, a bid of 1.50 with tiers at 2.00 and 1.80 gives 2.01. If an
     * error occurs, it is printed and the highest value found so far is used.
     */
    private double getBidFloor()
    {
        double floor = 0.0;

        try
        {
            floor = controller.getBidPrice();
            if (tiers != null) {
                for (MWAdNetTier tier : tiers) {
                    if (tier.isNormalTier()) {
                        double adPrice = tier.getActiveAdPrice();
                        if (adPrice > floor)
                            floor = adPrice;
                    }

                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        floor += 0.01;

        return floor;
    }


    private boolean realRequest( )
    {
        // Callers treat false as a failed request.
        if( initialized == false )
        {
            log("not initialized" );
            return false;
        }

        // Cleared so the previous ad's price is not reported while the new load is pending.
        adPrice = 0.0;

        if ( rewarded )
        {
            // Attempt to load an ad
            rewardedAd = MaxRewardedAd.getInstance( zoneID, activity );
            // Rewarded ads get only the configured priceFloor; no bid floor and no request
            // listener are set for them.
            rewardedAd.setListener( this );
            if (priceFloor > 0.0)
                rewardedAd.setExtraParameter("jC7Fp", String.valueOf( priceFloor ) );

            rewardedAd.loadAd();
        }
        else
        {
            // A new interstitial object is created for every request; refresh destroys the
            // previous one first.
            interstitialAd = new MaxInterstitialAd( zoneID, activity );
            interstitialAd.setListener( this );
            interstitialAd.setRequestListener(this);

            if( bidder )
            {
                // check tiers for highest CPM and add 1 cent
                // set to bidder cpm
                double bid = getBidFloor();
                // The bid floor is used when it is positive; otherwise the configured priceFloor
                // is used, if it is set.
                if( bid > 0 )
                    interstitialAd.setExtraParameter("jC7Fp", String.valueOf(bid));
                else if (priceFloor > 0.0)
                    interstitialAd.setExtraParameter("jC7Fp", String.valueOf( priceFloor ) );
            }
            else
            {
                if (priceFloor > 0.0)
                    interstitialAd.setExtraParameter("jC7Fp", String.valueOf( priceFloor ) );
            }

            interstitialAd.loadAd();
        }


        return true;
    }

    public boolean request()
    {
        if( initialized == false )
        {
            // if sdk is not init'ed, retry the request later
            log("not initialized" );
            // Reports success now and retries after 3 seconds through GetAdTask, so the outcome
            // arrives later through the load callbacks or requestError.
            controller.getHandler().postDelayed( GetAdTask, 3000 );
            return true;
        }

        return realRequest();
   }

    public void refresh()
    {
        log( "refresh" );

        // Only one refresh runs at a time; refreshing stays true until the replacement ad loads or
        // fails.
        if( refreshing )
            return;

        if( attempts < 1 )
        {
            log("no refresh attempts exceeded" );
            return;
        }

        refreshed = false;

        // Only an interstitial is refreshed; for rewarded ads, or when no interstitial exists, the
        // method does nothing.
        if( interstitialAd != null )
        {
            try
            {
                // Listeners are detached before destroy so the old ad sends no more callbacks to
                // this adapter.
                interstitialAd.setListener( null );
                interstitialAd.setRequestListener(null);
                interstitialAd.destroy();
                interstitialAd = null;
                // Set before request so that the load callbacks handle the result as a refresh.
                refreshing = true;
                request( );
            }
            catch( Throwable e )
            {
                // should never be here
                e.printStackTrace();
            }
        }
    }

    /**
     * Readiness comes from the MAX ad object that matches the rewarded flag; it is false before
     * SDK initialization or before the first request.
     */
    public boolean isAdReady()
    {
        if( initialized == false )
            return false;

        if( rewarded  )
        {
            if( rewardedAd != null )
                return rewardedAd.isReady();
        }
        else
        {
            if( interstitialAd != null )
                return interstitialAd.isReady();
        }

        return false;
    }

    public boolean display()
    {

        // Both reward flags are reset on each show, so state left from an earlier show cannot
        // grant a reward.
        needReward = false;
        rewardDismissed = false;

        if( isAdReady() == false )
            return false;

        controller.setNoStartStop();

        // Non-rewarded ads are muted when the app's sound is off, and rewarded ads play unmuted;
        // the setting is SDK-wide, so it is set again on every show.
        if( rewarded == false && controller.sounds == false )
        {
            controller.silenceForDSP( netName, null );
            AppLovinSdk.getInstance(activity).getSettings().setMuted(true);
        }
        else
        {
            AppLovinSdk.getInstance(activity).getSettings().setMuted(false);
        }

        if( rewarded )
        {
            rewardedAd.showAd();
        }
        else
        {
            interstitialAd.showAd();
        }

        return true;
    }


    public void onAdLoaded(final MaxAd ad)
    {
        // Scales per-impression revenue to a per-thousand price, e.g. revenue 0.004 gives 4.0.
        adPrice = ad.getRevenue();
        adPrice = adPrice * 1000;
        log( "onAdLoaded price=" + adPrice );
        adNetwork = ad.getNetworkName();
        adDSP = ad.getDspId();
        adID = ad.getCreativeId();
        log( "onAdLoaded price=" + adPrice + " adNetwork=" + adNetwork );

        // Banner loads go straight to the active tier, while full-screen loads go through
        // requestSuccess.
        if( banners )
        {
            if( activeTier != null )
                activeTier.bannerLoaded( this );
        }
        else
        {
            if( refreshing == true )
            {
                // have already called request success once this will get it out of activeTier
                // but because the cache never processed the last ad swRefresh must be set to true
                swRefresh = true;
                refreshed = true;
                requestInProgress = true;
            }
            else
            {
                refreshed = false;
            }

            refreshing = false;

            requestSuccess();
        }
    }

    public void onAdHidden(final MaxAd ad)
    {
        if( banners ) return;

        adDismissed();

        if( rewarded)
        {
            if( needReward )
            {
                needReward = false;
                adRewarded();
            }
            else
            {
                rewardDismissed = true;
            }
        }
    }

    public void onAdClicked(final MaxAd ad)
    {
        reportClick();
    }

    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        log( "onAdLoadFailed:" + error.getMessage() );

        if( banners )
        {
            // Each banner failure counts toward bannerErrors; with attempts at 3, the fourth
            // failure disables the adapter, and the tier is still told about every failure.
            responseTime = System.currentTimeMillis() - requestStartTime;
            if( ++bannerErrors > attempts )
                disableAdapter();
            if( activeTier != null )
                activeTier.bannerLoadFailed(this);
        }
        else
        {
            if( refreshing )
            {
                swRefresh = true;
                requestInProgress = true;  // if this is a refresh this flag needs to be true for all calls to requestSuccess() or requestError()
            }

            // Refresh state is cleared after a failure so that a later refresh can start again.
            refreshed = false;
            refreshing = false;

            requestError();
        }
    }

    public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
    {
        log( "onAdDisplayFailed" );
        if( banners ) return;

        // The failure is logged as a display-error event, and then adDismissed is called, as for a
        // closed ad.
        if( rewarded )
            controller.addSWDisplayErrorEvent( "rewarded", this, error.getMessage() );
        else
            controller.addSWDisplayErrorEvent( "interstitial", this, error.getMessage() );

        adDismissed();
    }

    public void onAdDisplayed(final MaxAd ad)
    {

    }

    public void onAdRequestStarted(final String adUnitId)
    {

    }

    public void onRewardedVideoStarted(final MaxAd ad)
    {

    }

    public void onRewardedVideoCompleted(final MaxAd ad)
    {

    }

    public void onUserRewarded(final MaxAd ad, final MaxReward reward)
    {
        // If the ad was already hidden, the reward is granted now; otherwise needReward makes
        // onAdHidden grant it after the dismissal.
        if( rewarded )
        {
            if( rewardDismissed )
            {
                rewardDismissed = false;
                adRewarded();
            }
            else
            {
                needReward = true;
            }
        }
    }

    public void onAdExpanded(final MaxAd ad)
    {

    }

    public void onAdCollapsed(final MaxAd ad)
    {

    }

    /**
     * Hands out the loaded banner once: bannerView is cleared and displayView keeps the view for
     * clearBanner, so a second call with no new load returns null.
     */
    public View getBannerView()
    {
        displayTime = System.currentTimeMillis();

        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    public double getBannerPrice()
    {
       return adPrice;
    }


    private boolean realGetBanner()
    {
        try
        {
            log("realGetBanner");

            if( initialized == false )
            {
                log("not initialized" );
                return false;
            }

            // A new view is created for every banner load, with precaching turned off through an
            // extra parameter.
            bannerView = new MaxAdView( zoneID, activity );
            bannerView.setExtraParameter("disable_precache", "true");

            if (priceFloor > 0.0)
                bannerView.setExtraParameter("jC7Fp", String.valueOf( priceFloor ) );

            bannerView.setListener( this );

            // Get Dimension
            int H = controller.isTablet() ? 90 : 50;

            // The 50 or 90 dp height is converted to pixels, and the view spans the parent's full
            // width.
            int heightPx = AppLovinSdkUtils.dpToPx( activity, H );

            // Banner height on phones and tablets is 50 and 90, respectively
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, heightPx );

            bannerView.setLayoutParams( params );

            bannerView.loadAd();
            // Auto-refresh is stopped right after loadAd, so the view keeps one ad until a new
            // banner is requested.
            bannerView.stopAutoRefresh();

            return true;
        }
        catch (Throwable e)
        {
            log("Exception in realGetBanner");
            e.printStackTrace();
        }

        return false;
    }

    private Runnable GetBannerTask = new Runnable()
    {
        public void run()
        {
            try
            {
                controller.getHandler().removeCallbacks( GetBannerTask );
            }
            catch (Throwable e)
            {

            }

            try
            {
                // A failure here goes to the active tier, because getBanner already returned true.
                if( realGetBanner() == false && activeTier != null )
                    activeTier.bannerLoadFailed( MWMAXAdapter.this );
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    };

    public boolean getBanner( Activity act )
    {
        try
        {
            if( initialized == false )
            {
                log("not initialized" );
                // Retries once after 2 seconds and reports success now. If the SDK is still not
                // ready, the active tier is told that the banner load failed.
                controller.getHandler().postDelayed(GetBannerTask, 2000);
                return true;
            }

            return realGetBanner();
        }
        catch (Throwable e)
        {
            log("Exception in getBanner");
            e.printStackTrace();
            return false;
        }
    }

    public void clearBanner()
    {
        try
        {
            log( "clearBanner" );
            // Only a banner handed out by getBannerView is cleared: it is detached from its
            // parent, destroyed, and its display is reported with a dismiss time.
            if( displayView != null )
            {
                ViewGroup vg = (ViewGroup) displayView.getParent();
                if( vg != null )
                    vg.removeView(displayView);
                displayView.setListener(null);
                displayView.destroy();
                displayView = null;

                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent( this );
            }
        }
        catch( Throwable e )
        {
            e.printStackTrace();
            // The reference is dropped even on error, so a later clearBanner does not retry the
            // same view.
            displayView = null;
        }
    }
}
