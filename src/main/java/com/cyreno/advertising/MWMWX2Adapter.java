/*
 * Adapts an in-house bidding ad server to the mediation controller for banners, interstitials and
 * rewarded ads, and gathers bid tokens from Facebook Audience Network, Unity, Vungle and Google
 * for each auction. Configuration from adapterInit decides which tokens are sent, startNet brings
 * up those SDKs once per process, and request builds the auction parameters in finishRequest, then
 * loads through the ad server's interstitial, rewardable or banner objects. Results come back
 * through the listener callbacks here, which update the shared response info and report success,
 * failure, clicks and dismissals to the controller. A refresh can keep the current ad aside in the
 * save fields until a replacement arrives. Banners may be precached in the background and handed
 * over when getBanner is called.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.Rewardable;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Plugin;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleApiClient;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MWMWX2Adapter extends MWAdNetAdapter
        implements MWXBannerListener, MWXInterstitialListener, InterstitialAdListener, MWXRewardableListener, IUnityAdsInitializationListener {
    /**
     * Static, so one ad server session is started for every adapter instance in the process;
     * startNet checks and sets it.
     */
    protected static boolean initialized = false;
    /**
     * Static guards so the Unity and Vungle SDKs are initialized once, even when several adapter
     * instances have bidding configured.
     */
    protected static boolean mwxUnityStarted = false;
    protected static boolean mwxVungleStarted = false;
    /**
     * Set only by the SDK init callbacks; finishRequest and prepareBannerView attach a token only
     * once these are true.
     */
    private static boolean UnityInitialized;
    private static boolean VungleInitialized;

    /**
     * The current full-screen ad objects; the save pair holds the kept ad while a retaining
     * refresh runs, and restoreAdState copies it back if no replacement loads.
     */
    private MWXInterstitial interstitial;
    private MWXInterstitial saveInterstitial;

    private MWXRewardable rewardedAd;
    private MWXRewardable saveRewardedAd;

    /**
     * Set when the auction winner was a FAN interstitial payload; while haveFANAd is true,
     * isAdReady, display and dismissal go through FANAd instead of the ad server object.
     */
    private InterstitialAd FANAd;
    private InterstitialAd saveFANAd;
    private boolean saveHaveFANAd;
    private boolean haveFANAd;

    /**
     * bannerView is the banner being loaded; getBannerView moves it to displayView, which
     * clearBanner later detaches and clears.
     */
    private MWXBanner bannerView;
    private MWXBanner displayView;

    private String primaryHost;
    private String appID;
    private String appSignature;

    /**
     * Parsed response of the current ad, which supplies prices, bidder name and event fields;
     * precacheInfo holds the precached banner's response until it is shown, and saveInfo holds the
     * kept ad's response during a retaining refresh.
     */
    private MWMoPubAdInfo info;
    private MWMoPubAdInfo precacheInfo;
    private MWMoPubAdInfo saveInfo;

    private boolean adReceived;
    private int sendFBToken;
    /**
     * Zero or one; adapterInit sets one when both config values are present, and Disable params or
     * a Unity init failure set it back to zero.
     */
    private int sendUnityToken;
    private boolean sendVungleToken;
    private boolean sendGoogleToken;
    /**
     * Makes the first request after adapterInit wait 200 ms through RequestTask; later requests
     * run finishRequest at once.
     */
    private boolean firstRequest;
    private String unityGameID;
    private String unityPlacement;
    private String vungleAppID;
    private String vunglePlacement;
    private String googlePlacement;
    /**
     * True while refresh keeps the old ad aside; isAdReady reports false until the new request
     * succeeds or the old ad is restored.
     */
    private boolean refreshInProgressRetainOld;
    private boolean refreshed;

    private boolean precachingBanners;
    private MWXBanner precacheView;
    /**
     * bannerErrors counts banner load and precache failures toward disableAdapter; precacheFails
     * grows the precache retry delay and stops at 15.
     */
    private int bannerErrors;
    private int precacheFails;

    /**
     * Runs AdMob initialization on the background thread that startGoogle starts when the
     * controller asks for background init.
     */
    private Runnable InitializeAdmobTask = new Runnable() {
        @Override
        public void run() {
            try {
                log("InitializeAdmobTask");
                initializeAdmob();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Posted with a delay by request; it cancels any other pending posts of itself, so repeated
     * delayed requests end up in one run. It calls finishRequest directly, so the Unity and FAN
     * readiness checks in request are not run again.
     */
    private Runnable RequestTask = new Runnable() {
        @Override
        public void run() {

            try {
                // A failure to cancel is ignored so the request still goes out.
                controller.getHandler().removeCallbacks(RequestTask);
            } catch (Throwable t) {
            }


            try {
                finishRequest();
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }
    };

    /**
     * Posted after banner precache results, with a delay, to start the next precache cycle.
     */
    private Runnable PrecacheTask = new Runnable() {
        @Override
        public void run() {
            try {
                startBannerPrecache();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Posted by getBannerView one second after the banner is handed over; it lets the displayed
     * banner take clicks, if one is still on screen.
     */
    private Runnable AllowClickTask = new Runnable() {
        @Override
        public void run() {
            try {
                controller.getHandler().removeCallbacks(AllowClickTask);
            } catch (Throwable t) {
            }

            try {
                if (displayView != null) {
                    displayView.allowClicks();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }
    };

    @Override
    public void adapterInit(JSONObject info) {
        netName = "MWX2";
        tdPlacementID = netID;
        firstRequest = true;

        try {
            primaryHost = info.getString("primaryhost");
        } catch (Throwable t) {
            primaryHost = null;
        }


        if (primaryHost == null) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
            unusable = true;
        }

        // Only logs the config error; a netid of any other length is still used.
        if (netID.length() != 36) {
            controller.logConfigError("Source=" + sourceName + ", netid should be 36 characters");
        }


        sendFBToken = 0;
        try {
            appID = info.getString("appid");
            appSignature = info.getString("appsignature");
        } catch (Throwable t) {
        }

        // Zone ID and app ID must come together; for example, a zoneid with no appid still sets
        // sendFBToken to one but marks the adapter unusable.
        if (zoneID != null || appID != null) {
            sendFBToken = 1;
            if (zoneID == null) {
                controller.logConfigError("Source=" + sourceName + " zoneid must be configured if appid is configured");
                unusable = true;
            }

            if (appID == null) {
                controller.logConfigError("Source=" + sourceName + " appid must be configured if zoneid is configured");
                unusable = true;
            }
        }

        sendUnityToken = 0;
        try {
            unityGameID = info.getString("unitygameid");
            unityPlacement = info.getString("unityplacement");
        } catch (Throwable t) {
        }

        // A token source is turned on only when both of its values are configured; one alone
        // leaves it off without any config error.
        if (unityGameID != null && unityPlacement != null) {
            sendUnityToken = 1;
        }

        sendVungleToken = false;
        try {
            vungleAppID = info.getString("vungleappid");
            vunglePlacement = info.getString("vungleplacement");
        } catch (Throwable t) {
        }

        if (vungleAppID != null && vunglePlacement != null) {
            sendVungleToken = true;
        }

        sendGoogleToken = false;
        try {
            googlePlacement = info.getString("googleplacement");
        } catch (Throwable t) {
        }

        if (googlePlacement != null) {
            sendGoogleToken = true;
        }


        // Controller Disable params override the config, so a network that is turned off globally
        // never gets a token in this adapter's auctions.
        if (controller.isNetDisabled("Vungle")) {
            sendVungleToken = false;
            log("Vungle bidding disabled by Disable param");
        }

        if (controller.isNetDisabled("FAN")) {
            sendFBToken = 0;
            log("FAN bidding disabled by Disable param");
        }

        if (controller.isNetDisabled("Unity")) {
            sendUnityToken = 0;
            log("Unity bidding disabled by Disable param");
        }

        if (controller.isNetDisabled("AdMob")) {
            sendGoogleToken = false;
            log("Google bidding disabled by Disable param");
        }


        // Tells the controller these networks are bidding through this adapter, but only when the
        // config was usable.
        if (!unusable) {
            if (sendUnityToken > 0) {
                controller.unityBidding = true;
            }
            if (sendVungleToken) {
                controller.vungleBidding = true;
            }

            if (sendGoogleToken) {
                controller.googleBidding = true;
            }
        }
    }

    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public int supportsRVBidder() {
        if (priceFloor >= 0.02)
            return 0;

        int supports = 0;

        if(sendGoogleToken) {
            supports = 1;
        }

        if(sendVungleToken) {
            supports ++;
        }

        if(sendUnityToken > 0) {
            supports ++;
        }

        if(sendFBToken > 0) {
            supports ++;
        }

        if(supports > 0)
            supports ++;

        return supports;
    }

    @Override
    public void revokeConsent() {
        if(mwxUnityStarted) {
            MetaData metaData = new MetaData(activity);
            if(controller.subjectToGDPR) {
                metaData.set("gdpr.consent", false);
                metaData.commit();
            }

            String privacyString = controller.getCCPAPrivacyString();

            if (privacyString != null && privacyString.length() == 4) {

                if (privacyString.equals("1YYN")) {
                    metaData.set("privacy.consent", false);
                    metaData.commit();
                }
            }
        }
    }

    @Override
    public boolean startNet() {
        precacheFails = 0;


        // Asks the controller for a FAN token only when none is cached; request waits for it
        // before it builds a FAN bid.
        if(sendFBToken == 1 && !unusable) {
            if(controller.FBToken == null)
                controller.getFBToken();
        }

        if(sendUnityToken == 1) {
            startUnity();
        }

       if(sendVungleToken) {
            startVungle();
        }

        if(sendGoogleToken) {
            startGoogle();
        }

        if (initialized) {
            return true;
        }

        // The session uses primaryHost, the same host that request URLs use later.
        MWXSettings.startSession(activity, primaryHost);
        initialized = true;

        return true;
    }

    private void startUnity()
    {
        if(!mwxUnityStarted) {
            mwxUnityStarted = true;

            if (controller.subjectToGDPR && controller.consentObtained) {
                MetaData metaData = new MetaData(activity);
                metaData.set("gdpr.consent", true);
                metaData.commit();
            } else {
                String privacyString = controller.getCCPAPrivacyString();

                if (privacyString != null && privacyString.length() == 4) {

                    MetaData metaData = new MetaData(activity);

                    if (privacyString.equals("1YYN")) {
                        metaData.set("privacy.consent", false);
                        metaData.commit();
                    } else if (privacyString.equals("1YNN")) {
                        metaData.set("privacy.consent", true);
                        metaData.commit();
                    }
                }
            }

            // This adapter is the init listener, so onInitializationComplete and
            // onInitializationFailed below set the shared Unity state.
            UnityAds.initialize(activity, unityGameID, false, this);
        }
    }

    private void startVungle()
    {
        if(!mwxVungleStarted) {
            mwxVungleStarted = true;

            Plugin.addWrapperInfo(VungleApiClient.WrapperFramework.vunglehbs, "11");

            Vungle.init(vungleAppID, activity.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    log("Vungle initialized");
                    VungleInitialized = true;

                    // GDPR status wins; CCPA status is sent only when the user is not subject to
                    // GDPR, and only for the two privacy string values matched here.
                    if (controller.subjectToGDPR) {
                        if (controller.consentObtained) {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");

                        } else {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                        }
                    }
                    else {
                        String privacyString = controller.getCCPAPrivacyString();

                        if (privacyString != null && privacyString.length() == 4) {

                            if (privacyString.equals("1YYN")) {
                                Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
                            } else if (privacyString.equals("1YNN")) {
                                Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
                            }
                        }
                    }
                }

                @Override
                public void onError(VungleException throwable) {
                    log("Vungle init failed: " + throwable.getLocalizedMessage());
                    sendVungleToken = false;
                }

                @Override
                public void onAutoCacheAdAvailable(final String s) {
                }
            });
        }
    }

    private void initializeAdmob()
    {
        log("initializeAdmob");
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                log("AdMob initialization complete");
                controller.admobInitialized = true;
            }
        });
    }

    public void startGoogle()
    {

        // An instance that does neither banners nor rewarded is treated here as the interstitial
        // one.
        if(!banners && !rewarded) {
            controller.admobIntBlocked = true;
        }

        if(rewarded) {
            controller.admobRwdBlocked = true;
        }

        if(!controller.admobStarted) {
            controller.admobStarted = true;

            // On a background thread the init runs at maximum priority through
            // InitializeAdmobTask; otherwise it runs on the calling thread.
            if (controller.admobBackgroundInit) {
                Thread t = new Thread(InitializeAdmobTask);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
            } else {
                initializeAdmob();
            }
        }
    }


    @Override
    public boolean supportsBannerPrecache() {
        return true;
    }

    @Override
    public boolean supportsBidder() {
        return true;
    }

    @Override
    public String bidderName() {
        if(isAdReady() && info != null && info.bidderName != null)
            return info.bidderName;

        return "";
    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> event) {
        if(info == null)
            return;

        if(info.adDomain != null)
            event.put("advertiser", info.adDomain);

        if(info.bidderName != null)
            event.put("bidder", info.bidderName);

        if(info.bidPrice != null)
            event.put("bid", info.bidPrice);

        if(info.chargePrice != null)
            event.put("price", info.chargePrice);

        if(info.adType != null)
            event.put("adtype", info.adType);
    }

    @Override
    public String getAdResponseInfo() {
        if(info == null) {
            return null;
        }

        return info.toString();
    }

    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }

    @Override
    public String getSDKVersion() {
        return "7.0.2.24";
    }


    @Override
    public double getRealPrice() {
        if(info == null)
            return 0.00;

        if(info.chargePrice == null)
            return 0.00;

        try {
            return Double.parseDouble(info.chargePrice);
        }
        catch (Throwable t)
        {
            return 0.00;
        }
    }

    @Override
    public double getAdPrice() {
        if(info == null)
            return super.getAdPrice();

        if(info.chargePrice == null)
            return super.getAdPrice();

        if(!isAdReady())
            return 0.00;

        try {
            return Double.parseDouble(info.chargePrice);
        }
        catch (Throwable t)
        {
            return super.getAdPrice();
        }
    }

    private void sendSCARRequest()
    {
        final long st = System.currentTimeMillis();
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("gbid_for_inhouse").build();

        AdFormat adFormat = null;

        if(rewarded) {
            adFormat = AdFormat.REWARDED;
        }
        else {
            adFormat = AdFormat.INTERSTITIAL;
        }

        QueryInfo.generate(activity.getApplicationContext(), adFormat, adRequest, new QueryInfoGenerationCallback() {
                    @Override
                    public void onSuccess(QueryInfo queryInfo) {
                        log("queryInfo request time="+(System.currentTimeMillis()-st));

                        // The adapter may have been disabled while the token was generated; in
                        // that case nothing is loaded.
                        if(!enabled)
                            return;

                        if(rewarded) {
                            rewardedAd.setGoogleToken(queryInfo.getQuery());
                            rewardedAd.setGooglePlacement(googlePlacement);
                            rewardedAd.setGoogleHybrid(controller.admobHybrid);

                            // Check if the above code is executed on the main thread.

                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                rewardedAd.loadAd();
                            } else {
                                rewardedAd.loadAdFromActivity(activity);
                            }

                        }
                        else {
                            interstitial.setGoogleToken(queryInfo.getQuery());
                            interstitial.setGooglePlacement(googlePlacement);
                            interstitial.setGoogleHybrid(controller.admobHybrid);

                            // Check if the above code is executed on the main thread.
                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                interstitial.loadAd();
                            } else {
                                interstitial.loadAdFromActivity(activity);
                            }

                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        log("SCAR error: "+error);
                        sendGoogleToken = false;
                        if(!enabled)
                            return;

                        if(rewarded) {
                            // Check if the above code is executed on the main thread.
                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                rewardedAd.loadAd();
                            } else {
                                rewardedAd.loadAdFromActivity(activity);
                            }

                        }
                        else {
                            // Check if the above code is executed on the main thread.
                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                interstitial.loadAd();
                            } else {
                                interstitial.loadAdFromActivity(activity);
                            }
                        }
                    }
                }
        );
    }

    private void sendSCARBannerRequest()
    {
        final long st = System.currentTimeMillis();
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("gbid_for_inhouse").build();

        AdFormat adFormat = AdFormat.BANNER;

        QueryInfo.generate(activity.getApplicationContext(), adFormat, adRequest, new QueryInfoGenerationCallback() {
                    @Override
                    public void onSuccess(QueryInfo queryInfo) {
                        log("queryInfo request time="+(System.currentTimeMillis()-st));

                        if(precachingBanners) {
                            if(!enabled || precacheView == null)
                                return;

                            precacheView.setGoogleToken(queryInfo.getQuery());
                            precacheView.setGooglePlacement(googlePlacement);
                            precacheView.setGoogleHybrid(controller.admobHybrid);

                            precacheView.precacheAd();

                        }
                        else {
                            if(!enabled || bannerView == null)
                                return;

                            bannerView.setGoogleToken(queryInfo.getQuery());
                            bannerView.setGooglePlacement(googlePlacement);
                            bannerView.setGoogleHybrid(controller.admobHybrid);

                            bannerView.loadAd();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        log("SCAR error: "+error);
                        sendGoogleToken = false;
                        if(precachingBanners) {
                            if(!enabled || precacheView == null)
                                return;

                            precacheView.precacheAd();
                        }
                        else {
                            if(!enabled || bannerView == null)
                                return;

                            bannerView.loadAd();
                        }
                    }
                }
        );
    }


    /**
     * Builds the floor sent as mwbidprice: the highest of the controller's bid price and every
     * normal tier's active price, plus 0.01. For example, 0.50 and a tier at 0.75 give 0.76.
     * During a retaining refresh, a kept ad worth 1.20 gives 1.21 and returns early. If the kept
     * ad is worth no more than the floor, the normal plus 0.01 applies. On an exception, the value
     * reached so far still gets the 0.01.
     */
    private double getBidFloor() {
        double bidFloor = 0.00;

        try {
            bidFloor = controller.getBidPrice();

            if(tiers != null) {
                for (MWAdNetTier tier : tiers) {
                    if(tier.isNormalTier()) {
                        double tierPrice = tier.getActiveAdPrice();
                        if(tierPrice > bidFloor)
                            bidFloor = tierPrice;
                    }
                }
            }

            if(refreshInProgressRetainOld) {
                if(saveInfo != null && saveInfo.chargePrice != null) {
                    double price = Double.parseDouble(saveInfo.chargePrice);
                    if(price > bidFloor) {
                        bidFloor = price + 0.01;
                        return bidFloor;
                    }
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        bidFloor += 0.01;
        return bidFloor;
    }

    private void finishRequest() {
        // Builds the auction parameters, creates the rewarded or interstitial object and starts
        // its load. When a Google token is wanted, the load starts from the token callback
        // instead. mwadslot is the number of ads shown plus one, so after 3 shown it sends "4".
        HashMap<String, String> moPubParams = new HashMap<String, String>();
        moPubParams.put("mwadslot", String.valueOf(controller.getAdsShown()+1));

        if(controller.subjectToGDPR) {
            moPubParams.put("gdpr", "1");
        }
        else {
            moPubParams.put("gdpr", "0");
        }

        if(controller.consentObtained) {
            moPubParams.put("consent", "1");
        }
        else {
            moPubParams.put("consent", "0");
        }

        long storage = controller.getTotalDiskSpace();
        long availStorage = controller.getAvailableDiskSpace();

        // Storage sizes are sent only when both are positive, so an unknown size of 0 leaves out
        // both keys.
        if(storage > 0 && availStorage > 0) {
            moPubParams.put("totstorage", String.valueOf(storage));
            moPubParams.put("availstorage", String.valueOf(availStorage));
        }

        if(sendFBToken > 0) {
            // With refreshOpt 3 and a kept FAN ad, FAN is left out so the refresh cannot be won by
            // the same network again.
            if(refreshing && saveHaveFANAd && refreshOpt == 3) {
                log("refresh request excluding FAN ads");
            }
            else if(controller.FBToken != null) {

                moPubParams.put("fbtoken", controller.FBToken);

                moPubParams.put("fbappid", appID);
                if (appSignature != null) {
                    moPubParams.put("fbbusinessid", appSignature);
                }

                moPubParams.put("fbplacement", zoneID);
            }
        }

        String privacyString = controller.getCCPAPrivacyString();

        if (privacyString != null && privacyString.length() == 4) {
            moPubParams.put("us_privacy", privacyString);
        }

        long cdate = controller.consentDate;
        // Consent time goes out in whole seconds; for example, 90,500 ms becomes "90".
        moPubParams.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(cdate)));

        // Bidder instances send the computed floor; others send the fixed priceFloor only when it
        // is positive.
        if(bidder) {
            double floor = getBidFloor();

            if(floor > 0.00) {
                moPubParams.put("mwbidprice", String.valueOf(floor));
                if(refreshing) {
                    // During a refresh the floor is recorded for logging, but the line after it
                    // sets the recorded floor back to zero.
                    swAdRequestFloor = floor;
                    log("requesting refreshed ad with floor " + floor);
                }
            }
        }
        else if(priceFloor > 0.00) {
            moPubParams.put("mwbidprice", String.valueOf(priceFloor));
        }

        swAdRequestFloor = 0.00;

        if (rewarded) {
            // Each request builds a new object, so any earlier one that is not saved stays behind
            // with this adapter still its listener.
            rewardedAd = MWXRewardable.getRewardable(activity, netID, moPubParams);
            rewardedAd.unityActivity = activity;
            rewardedAd.setListener(this);
            rewardedAd.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");

            // The saved objects checked here are filled only by saveAdState, so refreshOpt 3
            // leaves out the network that won the kept ad.
            if(sendUnityToken == 1 && UnityInitialized) {
                if (refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null &&
                        saveRewardedAd.getAdResponse().isUnityAd() && refreshOpt == 3) {
                    log("refresh request excluding Unity ads");
                }
                else {
                    String token = UnityAds.getToken();
                    if (token != null) {
                        rewardedAd.setUnityToken(token);
                        rewardedAd.setUnityAppID(unityGameID);
                        rewardedAd.setUnityPlacement(unityPlacement);
                    }
                }
            }

            if(sendVungleToken && VungleInitialized) {
                if (refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null &&
                        saveRewardedAd.getAdResponse().isVungleAd() && refreshOpt == 3) {
                    log("refresh request excluding Vungle ads");
                } else {
                    // The Vungle token is taken on each request, so a new auction always carries a
                    // current token.
                    String vungleToken = Vungle.getAvailableBidTokens(activity, vunglePlacement,0);

                    if (vungleToken != null) {
                        rewardedAd.setVungleToken(vungleToken);
                        rewardedAd.setVungleAppID(vungleAppID);
                        rewardedAd.setVunglePlacement(vunglePlacement);
                    }
                }
            }

            // A non-refresh request, or a refresh whose kept ad is not a Google ad, returns here
            // and the token callback starts the load. A refreshOpt 3 refresh of a Google ad falls
            // through and loads with no Google token.
            if(sendGoogleToken) {
                if (!refreshing) {
                    sendSCARRequest();
                   return;
                }  else {
                    if (saveRewardedAd != null && saveRewardedAd.getAdResponse() != null && saveRewardedAd.getAdResponse().isGoogleAd() && refreshOpt == 3) {
                        log("refresh request excluding Google ads");
                    } else {
                        sendSCARRequest();
                        return;
                    }
                }
            }

            // Check if the above code is executed on the main thread

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                rewardedAd.loadAd();
            } else {
                rewardedAd.loadAdFromActivity(activity);
            }


        } else {
            interstitial = MWXInterstitial.getInterstitial(activity, netID, moPubParams);
            interstitial.unityActivity = activity;
            interstitial.setListener(this);
            interstitial.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");

            if(sendUnityToken == 1 && UnityInitialized) {
                if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
                        saveInterstitial.getAdResponse().isUnityAd() && refreshOpt == 3) {
                    log("refresh request excluding Unity ads");
                }
                else {
                    String token = UnityAds.getToken();
                    if (token != null) {
                        interstitial.setUnityToken(token);
                        interstitial.setUnityAppID(unityGameID);
                        interstitial.setUnityPlacement(unityPlacement);
                    }
                }
            }

            if(sendVungleToken && VungleInitialized) {
                if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
                        saveInterstitial.getAdResponse().isVungleAd() && refreshOpt == 3) {
                    log("refresh request excluding Vungle ads");
                } else {
                    String vungleToken = Vungle.getAvailableBidTokens(activity, vunglePlacement,0);

                    if (vungleToken != null) {
                        interstitial.setVungleToken(vungleToken);
                        interstitial.setVungleAppID(vungleAppID);
                        interstitial.setVunglePlacement(vunglePlacement);
                    }
                }
            }

            if(sendGoogleToken) {
                if (!refreshing) {
                    sendSCARRequest();
                    return;
                } else {
                    if (saveInterstitial != null && saveInterstitial.getAdResponse() != null && saveInterstitial.getAdResponse().isGoogleAd() && refreshOpt == 3) {
                        log("refresh request excluding Google ads");
                    } else {
                        sendSCARRequest();
                        return;
                    }
                }
            }

            // Check if the above code is executed on the main thread

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                interstitial.loadAd();
            } else {
                interstitial.loadAdFromActivity(activity);
            }

        }
    }

    @Override
    public boolean request() {
        if (!initialized) {
            return false;
        }

        adReceived = false;
        info = null;
        haveFANAd = false;


       if(sendUnityToken == 1) {
            if(!UnityInitialized) {
                log("Unity not yet initialized, delaying");
                controller.getHandler().postDelayed(RequestTask, 2000);
                return true;
            }
        }

       if(sendFBToken > 0) {
            if(controller.FBToken == null) {
                log("FAN token not ready, delaying");
                controller.getHandler().postDelayed(RequestTask, 2000);
                return true;
            }
        }


        if (firstRequest) {
            firstRequest = false;
            controller.getHandler().postDelayed(RequestTask, 200);
        } else {
            finishRequest();
        }

        return true;
    }

    private void saveAdState()
    {
        saveInterstitial = interstitial;
        saveRewardedAd = rewardedAd;
        saveFANAd = FANAd;
        saveInfo = info;
        saveHaveFANAd = haveFANAd;

        interstitial = null;
        rewardedAd = null;
        haveFANAd = false;
        FANAd = null;
        info = null;
    }

    private void restoreAdState()
    {
        interstitial = saveInterstitial;
        rewardedAd = saveRewardedAd;
        FANAd = saveFANAd;
        info = saveInfo;
        haveFANAd = saveHaveFANAd;
    }

    private void clearSavedState()
    {
        if(saveInterstitial != null) {
            saveInterstitial.setListener(null);
            saveInterstitial = null;
        }

        if(saveRewardedAd != null) {
            saveRewardedAd.setListener(null);
            saveRewardedAd = null;
        }

        if(saveFANAd != null) {
            saveFANAd = null;
        }
        saveHaveFANAd = false;
        saveInfo = null;
    }

    @Override
    public void refresh() {
        log("refresh");

        // A refresh already in flight is not restarted.
        if(refreshInProgressRetainOld || refreshing)
            return;

        // attempts counts down on each retaining refresh that finds no fill, so no refresh happens
        // once it reaches zero.
        if (attempts < 1) {
            log("no refresh attempts exceeded");
            return;
        }


        refreshed=false;
        refreshing = true;

        if(refreshOpt == 1) {

            if(isAdReady()) {

                swRefreshOldPrice = getRealPrice();

                if(info != null && info.chargePrice != null) {
                    log("refresh discarding ad worth " + info.chargePrice + " from " + bidderName());
                }

                info = null;

                if(interstitial != null) {
                    interstitial.setListener(null);
                    interstitial = null;
                }

                if(rewardedAd != null) {
                    rewardedAd.setListener(null);
                    rewardedAd = null;
                }

                FANAd = null;
                haveFANAd = false;

                // Listeners are detached before adExpired, so the thrown-away objects cannot
                // report back into the new request.
                adExpired();
            }
            request();
        }
        else if(refreshOpt == 2 || refreshOpt == 3) {

            // When no ad is ready, options 2 and 3 act like a plain request with nothing saved,
            // and their failure path then reports an ordinary request error.
            if(isAdReady()) {

                swRefreshOldPrice = getRealPrice();

                refreshInProgressRetainOld = true;

                // preserve above state, do not expire
                saveAdState();
            }

            request();
        }
        else {
            refreshing = false;
        }
    }

    @Override
    public boolean isAdReady() {
        if(refreshInProgressRetainOld)
            return false;

        if(haveFANAd) {
            if(FANAd == null)
                return false;

            try {
                if(FANAd.isAdInvalidated()) {
                    log("FAN ad is no longer valid");
                    haveFANAd = false;
                    rewardedAd = null;
                    interstitial = null;
                    FANAd = null;
                    expireAd();
                    return false;
                }

                return FANAd.isAdLoaded();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        else {
            if (rewarded) {
                if (rewardedAd == null)
                    return false;

                try {
                    return rewardedAd.isAdReady();
                } catch (Throwable t) {
                }
            } else {
                if (interstitial == null)
                    return false;

                try {
                    return interstitial.isAdReady();
                } catch (Throwable t) {
                }
            }
        }

        return false;
    }

    /**
     * Must run on the main thread; display arranges that.
     */
    private void mainDisplay() {
        if(rewarded) {
            rewardedAd.showAd();
        }
        else {
            interstitial.showAd();
        }
    }


    @Override
    public boolean display() {
        log("display()");

        if(!isAdReady())
            return false;

        controller.setNoStartStop();
        controller.silenceForDSP(netName, null);

        if(refreshed) {
            log("display of refreshed ad");
            refreshed = false;
        }

        if(haveFANAd) {
            log("showing FAN ad");

            if(!FANAd.show()) {
                log("FAN show returned false");
                return false;
            }

            try {
                interstitial.impression();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        else {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                mainDisplay();
            } else {
                log("switching to main thread for display");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainDisplay();
                    }
                });
            }
        }

        return true;
    }

    @Override
    public View getBannerView() {
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;

        controller.getHandler().postDelayed(AllowClickTask, 1000);
        return displayView;
    }

    /**
     * Converts with system density and cuts off the fraction; for example, 320 dp at 1.5 gives 480
     * px, and 50 dp at 1.33 gives 66.
     */
    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }


    @Override
    public double getBannerPrice() {

        if(info == null)
            return super.getBannerPrice();

        if(info.chargePrice == null)
            return super.getBannerPrice();

        try {
            return Double.parseDouble(info.chargePrice);
        }
        catch (Throwable t)
        {
            return super.getAdPrice();
        }
    }

    @Override
    public void startBannerPrecache() {
        log("startBannerPrecache");

        try {
            controller.getHandler().removeCallbacks(PrecacheTask);
        }
        catch (Throwable t) {
        }

        precacheInfo = null;

        if (precacheView != null) {
            precacheView.setListener(null);
            precacheView = null;
        }

        // A disabled adapter stops precaching here, and no further cycle is scheduled.
        if (!enabled) {
            precachingBanners = false;
            return;
        }

        precachingBanners = true;

        precacheView = prepareBannerView(controller.activity);

        if(sendGoogleToken) {
            sendSCARBannerRequest();
            return;
        }
        else {
            precacheView.precacheAd();
        }
    }

    @Override
    public void stopBannerPrecache() {
        log("stopBannerPrecache");

        precachingBanners = false;

        try {
            controller.getHandler().removeCallbacks(PrecacheTask);
        }
        catch (Throwable t) {
        }

        precacheInfo = null;

        if (precacheView != null) {
            precacheView.setListener(null);
            precacheView = null;
        }

    }

    @Override
    public double getPrecachePrice() {
        if(precacheInfo == null)
            return 0.00;

        if(precacheInfo.chargePrice == null)
            return 0.00;

        try {
            return Double.parseDouble(precacheInfo.chargePrice);
        }
        catch (Throwable t)
        {
            return 0.00;
        }
    }


    public MWXBanner prepareBannerView(Activity act)
    {
        HashMap<String, String> moPubParams = new HashMap<String, String>();

        if(controller.subjectToGDPR) {
            moPubParams.put("gdpr", "1");
        }
        else {
            moPubParams.put("gdpr", "0");
        }

        if(controller.consentObtained) {
            moPubParams.put("consent", "1");
        }
        else {
            moPubParams.put("consent", "0");
        }

        long cdate = controller.consentDate;
        moPubParams.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(cdate)));

        String privacyString = controller.getCCPAPrivacyString();

        if (privacyString != null && privacyString.length() == 4) {
            moPubParams.put("us_privacy", privacyString);
        }

        if(priceFloor > 0.00) {
            moPubParams.put("mwbidprice", String.valueOf(priceFloor));
        }

        LinearLayout.LayoutParams adViewLayoutParams = null;

        if(controller.isTablet()) {
            adViewLayoutParams = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
        }
        else {
            adViewLayoutParams = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
        }
        adViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        if(sendFBToken > 0)
        {
            if(controller.FBToken != null) {
                moPubParams.put("fbtoken", controller.FBToken);

                moPubParams.put("fbappid", appID);
                if (appSignature != null) {
                    moPubParams.put("fbbusinessid", appSignature);
                }

                moPubParams.put("fbplacement", zoneID);
            }
        }

        MWXBanner banner = MWXBanner.getBanner(act, netID, 0, moPubParams);

        if(controller.isTablet()) {
            banner.height = 90;
            banner.width = 728;
        }
        else {
            banner.height = 50;
            banner.width = 320;
        }

        if(sendVungleToken && VungleInitialized) {
            String vungleToken = Vungle.getAvailableBidTokens(activity,vunglePlacement,0);

            if(vungleToken != null) {
                banner.setVungleToken(vungleToken);
                banner.setVungleAppID(vungleAppID);
                banner.setVunglePlacement(vunglePlacement);
            }
        }

        banner.activity = act;
        banner.setLayoutParams(adViewLayoutParams);
        banner.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");


        banner.setListener(this);
        return banner;
    }

    @Override
    public boolean getBanner(Activity act) {
        try {
            log("getBanner");
            if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
                controller.logCriticalError("getBanner should be called on main thread", null);
            }

            // Clearing info here makes onBannerLoaded the only place a new price is set.
            info = null;

            if(precachingBanners) {
                if (precacheView != null) {
                    log("loading precache banner");

                    bannerView = precacheView;
                    precacheView.precacheLoad();
                    precacheView = null;
                    return true;
                }
            }
            else {
                bannerView = prepareBannerView(act);

                if(sendGoogleToken) {
                    sendSCARBannerRequest();
                    return true;
                }
                else {
                    bannerView.loadAd();
                }

                return true;

            }
        }
        catch (Throwable t)
        {
            log("Exception in getBanner");
            t.printStackTrace();
        }

        return false;
    }

    @Override
    public void clearBanner() {

        try {
            log("clearBanner");

            if (displayView != null) {
                ViewGroup vg = (ViewGroup) (displayView.getParent());

                if (vg != null)
                    vg.removeView(displayView);


                displayView.setListener(null);
                displayView.clearBanner();
                displayView = null;

                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
                clicked = false;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            bannerView = null;
        }
    }


    @Override
    public void onPrecacheLoaded(final MWXBanner banner) {
        try {
            MWAdTrackMoPub.trackResponse(banner.getAdResponse());
            precacheInfo = MWAdTrackMoPub.getResponse(netID);

            if (!precachingBanners) {
                precacheInfo = null;
                return;
            }

            double price = getPrecachePrice();

            if (price <= 0.00) {
                precacheInfo = null;
                log("onPrecacheLoaded no price");
                return;
            }

            log("onPrecacheLoaded price=" + price);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public void onPrecacheFailed(final MWXBanner banner) {
        log("onPrecacheFailed");

        precacheInfo = null;

        if(++bannerErrors > attempts)
            disableAdapter();

        if(enabled && precachingBanners) {
            if (precacheFails < 15)
                ++precacheFails;

            controller.getHandler().postDelayed(PrecacheTask, 4000 + precacheFails * 1000);
        }
    }

    @Override
    public void onBannerLoaded(final MWXBanner banner) {
        try {
            responseTime = System.currentTimeMillis() - requestStartTime;

            if (precachingBanners) {
                info = precacheInfo;
                precacheInfo = null;
            } else {
                MWAdTrackMoPub.trackResponse(banner.getAdResponse());
                info = MWAdTrackMoPub.getResponse(netID);
            }

            if (info != null && info.bidderName != null)
                log("onBannerLoaded bidder=" + info.bidderName);
            else
                log("onBannerLoaded");

            if (activeTier != null)
                activeTier.bannerLoaded(this);

            if (enabled && precachingBanners) {
                controller.getHandler().postDelayed(PrecacheTask, 5000);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public void onBannerFailed(final MWXBanner banner) {
        try {
            log("onBannerFailed");
            responseTime = System.currentTimeMillis() - requestStartTime;

            precacheInfo = null;

            // A failed load throws away any precache view, so the retry 2 s later starts from a
            // new one.
            if (precacheView != null) {
                precacheView.setListener(null);
                precacheView = null;
            }

            if(++bannerErrors > attempts)
                disableAdapter();

            if (activeTier != null)
                activeTier.bannerLoadFailed(this);

            if (enabled && precachingBanners) {
                controller.getHandler().postDelayed(PrecacheTask, 2000);
            }
        }
        catch (Throwable t)
        {
            log("onBannerFailed catch");
            t.printStackTrace();
        }
    }

    @Override
    public void onBannerClicked(final MWXBanner banner) {
        if(!clicked)
            controller.addSWClickEvent("banner", this);

        clicked = true;
        controller.setNoStartStop();
    }

    @Override
    public void onBannerExpanded(final MWXBanner banner) {
        log("onBannerExpanded");
    }

    @Override
    public void onBannerCollapsed(final MWXBanner banner) {
        log("onBannerCollapsed");
    }

    @Override
    public void onInterstitialLoaded(MWXInterstitial interstitial) {
        log("onInterstitialLoaded");
        try {
            adReceived = true;
            MWAdTrackMoPub.trackResponse(interstitial.getAdResponse());

            String cid = interstitial.getAdResponse().getCreativeId();
            if(cid != null && !cid.isEmpty()) {
                log("creativeId=" + cid);
                adID = cid;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        info = MWAdTrackMoPub.getResponse(netID);

        if(refreshing) {
            swRefresh = true;

            refreshed = true;
            if(info != null && info.chargePrice != null) {
                if(info.bidderName != null)
                    log("refresh obtained new ad worth " + info.chargePrice + " from " + info.bidderName);
                else
                    log("refresh obtained new ad worth " + info.chargePrice);
            }  else {
                log("refresh obtained new ad");
            }

            // Marks a request in progress for the refreshed ad before requestSuccess.
            requestInProgress = true;

        }
        else {
            refreshed = false;
        }

        refreshing = false;

        if(refreshInProgressRetainOld) {
            clearSavedState();
            refreshInProgressRetainOld = false;
        }

        requestSuccess();
    }

    @Override
    public void onInterstitialFailed(MWXInterstitial interstitial) {

        if(refreshing) {
            swRefresh = true;
            if(!refreshInProgressRetainOld){
                log("refresh threw away ad with no replacement");
            }
            requestInProgress = true;
        }

        refreshed = false;
        refreshing = false;

        if(refreshInProgressRetainOld) {
            log("refresh no new ad, restore old ad");

            // This is the failed object passed in; its listener is detached before the kept ad is
            // put back.
            if(interstitial != null)
                interstitial.setListener(null);

            restoreAdState();

            refreshInProgressRetainOld = false;
            // The controller is told to recompute bidder prices, since the kept ad is again the
            // one on offer.
            controller.refreshBidderPrices();
            --attempts;

            requestInProgress = false;
            responseTime = System.currentTimeMillis() - requestStartTime;
            requestMsg = "NO_FILL";

            if(rewarded)
                controller.addSWRequestEvent(true, "rewarded", this);
            else
                controller.addSWRequestEvent(true, "interstitial", this);
        }
        else {

            if(adReceived && !requestInProgress) {
                log("onInterstitialFailed not in progress");
                adReceived = false;
                rewardedAd = null;
                adExpired();
            }
            else {
                adReceived = false;
                requestError();
            }
        }
    }

    @Override
    public void onInterstitialClicked(MWXInterstitial interstitial) {
        reportClick();
    }

    @Override
    public void onInterstitialDismissed(MWXInterstitial interstitial) {
        adDismissed();
    }

    @Override
    public void interstitialHasFANPayload(final String payload, final String placement) {
        log("interstitialHasFANPayload");

        if (payload == null) {
            log("FAN payload is null");
            return;
        }

        // FAN ads must be loaded on the main thread

        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
            log("interstitialHasFANPayload not on main thread");

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitialHasFANPayload(payload, placement);
                }
            });
            return;
        }

        try {

            if(rewarded)
                MWAdTrackMoPub.trackResponse(rewardedAd.getAdResponse());
            else
                MWAdTrackMoPub.trackResponse(interstitial.getAdResponse());

            info = MWAdTrackMoPub.getResponse(netID);

            String cid = null;

            if(rewarded)
                cid = rewardedAd.getAdResponse().getCreativeId();
            else
                cid = interstitial.getAdResponse().getCreativeId();

            if(cid != null && !cid.isEmpty()) {
                log("creativeId=" + cid);
                adID = cid;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        try {

            if(rewarded) {
                log("placement="+placement+" payload="+payload);
                ((Rewardable)rewardedAd).loadFANPayload(activity, payload, placement);
            }
            else {
                // Set before the load, so isAdReady stays false through FANAd.isAdLoaded until FAN
                // finishes.
                haveFANAd = true;
                FANAd = new InterstitialAd(activity, zoneID);
                FANAd.loadAd(FANAd.buildLoadAdConfig().withAdListener(this).withBid(payload).build());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // A retaining refresh puts the kept ad back, as when the FAN load reports an error.
            if(refreshInProgressRetainOld) {
                if(rewarded)
                    onRewardableFailed(rewardedAd);
                else
                    onInterstitialFailed(interstitial);
                return;
            }
            requestError();
        }
    }


    // FAN interstitial listener callbacks

    @Override
    public void onError(Ad ad, AdError adError) {
        // FAN load failure for an interstitial bid. The message is kept for reporting. A retaining
        // refresh puts back the kept ad through onInterstitialFailed; otherwise it reports a
        // request error and fails the interstitial object with FAN's code and message.
        requestErrorMsg = adError.getErrorMessage();

        // A retaining refresh puts the kept ad back instead of reporting a request error.
        if(refreshInProgressRetainOld) {
            // The new interstitial is captured first, because onInterstitialFailed puts the kept
            // ad back into the field.
            MWXInterstitial failed = interstitial;
            haveFANAd = false;
            onInterstitialFailed(failed);

            try {
                if(failed != null)
                    failed.fail("FAN " + adError.getErrorCode() + " " + adError.getErrorMessage());
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        }

        requestError();


        haveFANAd = false;

        try {
            interstitial.setListener(null);
            interstitial.fail("FAN " + adError.getErrorCode() + " " + adError.getErrorMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {

        if(refreshing) {
            swRefresh = true;
            refreshed = true;
            requestInProgress = true;
        }
        else {
            refreshed = false;
        }

        refreshing = false;

        if(refreshInProgressRetainOld) {
            clearSavedState();
            refreshInProgressRetainOld = false;
        }

        requestSuccess();
    }


    @Override
    public void onAdClicked(Ad ad) {

        try {
            // The click is also forwarded to the interstitial object so the ad server's tracking
            // sees it.
            reportClick();
            interstitial.click();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onLoggingImpression(final Ad ad) {
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        haveFANAd = false;
        adDismissed();

        try {
            interstitial.dismissed();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onInterstitialShow(MWXInterstitial interstitial) {

    }

    @Override
    public void onInterstitialShown(MWXInterstitial interstitial) {

    }

    @Override
    public void onRewardableLoaded(MWXRewardable rewardable) {
        try {
            adReceived = true;
            MWAdTrackMoPub.trackResponse(rewardable.getAdResponse());

            String cid = rewardable.getAdResponse().getCreativeId();
            if(cid != null && !cid.isEmpty()) {
                log("creativeId=" + cid);
                adID = cid;
            }

            info = MWAdTrackMoPub.getResponse(netID);

            if(refreshing) {
                swRefresh = true;
                refreshed = true;
                if(info != null && info.chargePrice != null) {
                    log("refresh obtained new ad worth " + info.chargePrice);
                }
                else {
                    log("refresh obtained new ad");
                }
                requestInProgress = true;
            }
            else {
                refreshed = false;
            }

            refreshing = false;

            if(refreshInProgressRetainOld) {
                clearSavedState();
                refreshInProgressRetainOld = false;
            }

        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        requestSuccess();
    }

    @Override
    public void onRewardableFailed(MWXRewardable rewardable) {
        if(refreshing) {
            swRefresh = true;
            if(!refreshInProgressRetainOld){
                log("refresh threw away ad with no replacement");
            }
            requestInProgress = true;
        }

        refreshed = false;
        refreshing = false;

        if(refreshInProgressRetainOld) {
            log("refresh no new ad, restore old ad");

            if(rewardedAd != null) {
                rewardedAd.setListener(null);
                rewardedAd = null;
            }

            restoreAdState();
            refreshInProgressRetainOld = false;
            controller.refreshBidderPrices();
            --attempts;

            requestInProgress = false;
            responseTime = System.currentTimeMillis() - requestStartTime;
            requestMsg = "NO_FILL";

            if(rewarded)
                controller.addSWRequestEvent(true, "rewarded", this);
            else
                controller.addSWRequestEvent(true, "interstitial", this);

        }
        else {
            if(adReceived && !requestInProgress) {
                log("onRewardableFailed not in progress");
                adReceived = false;
                rewardedAd = null;
                interstitial = null;
                adExpired();
            }
            else {
                adReceived = false;
                requestError();
            }
        }
    }

    @Override
    public void onRewardableShow(MWXRewardable rewardable) {

    }

    @Override
    public void onRewardableShown(MWXRewardable rewardable) {

    }

    @Override
    public void onRewardableClicked(MWXRewardable rewardable) {
        reportClick();
    }

    @Override
    public void onRewardableDismissed(MWXRewardable rewardable) {
        adDismissed();
    }

    @Override
    public void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward) {
        if(reward.getType() != null) {
            adRewarded();
        }
    }

    @Override
    public void onInitializationComplete() {
        log("Unity ads init complete");
        UnityInitialized = true;
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        log("Unity ads initialization failed: "+message);
        // Only this instance stops sending Unity tokens; mwxUnityStarted stays set, so Unity is
        // not initialized again.
        sendUnityToken = 0;
    }
}
