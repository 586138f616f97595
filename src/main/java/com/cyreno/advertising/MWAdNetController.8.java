package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.LinearLayout;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks{
    public static AdParams2 adParams;

    public enum AdTypes {
        INTERSTITIAL,
        REWARDED,
        BANNER,
        NATIVE,
    }

    protected MWActivity mwActivity;
    protected Activity activity;
    public int adsShown;
    protected ArrayList<MWAdNetTier> tiers;
    protected ArrayList<MWAdNetAdapter> backups;
    private ArrayList<MWAdNetAdapter> sources;
    protected MWAdNetTier offerwallTier;
    protected MWAdNetBidderTier bidderTier;
    protected Handler handler;
    protected long lastAdTime;
    protected long lastAdTimeReward;

    private boolean displayAdCalled;
    private boolean adWasDismissed;
    protected boolean adWasDisplayed;
    protected boolean testMode;
    private int internalAdNbr;
    private int demoAd;
    protected boolean internalAdShowing;
    protected boolean internalVideoShowing;
    private int currentInternalImageID;
    public String currentInternalURL;
    public String backupInternalURL;
    public String currentInternalKochavaURL;
    private int displayInternalCalled;
    private int realAds;
    private int minAdTime;
    private double highestPrice;
    private double secondPrice;
    private double highestMWXBidPrice;
    protected String placement;
    private boolean hasMWXBidderAd;
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    protected AdTestListener2 testListener;
    private String lastDisplayNet;
    protected int backupIdx;
    protected MWAdNetAdapter backupSource;
    protected boolean haveISM;
    private MWAdNetAdapter saveISMAdapter;
    private int internalAds;
    private long startTime;
    private boolean adBlock;
    private boolean adBlockCalled;
    private boolean rapidAdInProgress;
    public int rapidAdDelay;
    private boolean rapidAdInit;
    private boolean firstInterstitialLoaded = false;

    /**
     * Pending copies are removed first, so repeated posts result in only one backup request.
     */
    private Runnable RequestBackupTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(RequestBackupTask);
            } catch (Throwable t) { }
            requestBackup();
        }
    };

    /**
     * Pending copies are removed first, so only one tier start runs at a time.
     */
    private Runnable StartTierTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(StartTierTask);
            } catch (Throwable t) { }
            startTierProcessing();
        }
    };

    protected void adDismissed(MWAdNetAdapter ad, boolean mraidClose) {
        // A null adapter means an internal ad. It counts as rewarded only while an internal video
        // is showing. Offerwall dismissals never move either ad time.
        if (!mraidClose) {
            if (ad == null) {
                if (internalVideoShowing) {
                    lastAdTimeReward = SystemClock.uptimeMillis();
                } else {
                    lastAdTime = SystemClock.uptimeMillis();
                }
            } else {
                if (!ad.offerwall) {
                    if (ad.rewarded) {
                        lastAdTimeReward = SystemClock.uptimeMillis();
                    } else {
                        lastAdTime = SystemClock.uptimeMillis();
                    }
                }
            }
        }

        // MWXContextualParamsUtil - mark that an ad was dismissed by click or not click
        if (ad != null) {
            if (ad.clicked) {
                if (ad.rewarded) {
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED, 1);
                } else {
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 1);
                }
            } else {
                if (ad.rewarded) {
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
                } else {
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
                }
            }
        }

        // A dismissal without a matching display call is logged and ignored, so a repeated dismiss
        // callback cannot restore volume, send events or restart requests twice.
        if (!displayAdCalled) {
            if (ad == null) {
                logCriticalError("adDismissed without previous display call", null);
            } else {
                logCriticalError("adDismissed without previous display call source=" + ad.sourceName, null);
            }
            return;
        }

        // The flag is cleared before anything else, so a second dismiss for the same display takes
        // the early return above.
        displayAdCalled = false;
        restoreVolume();
        adWasDismissed = true;
        // Listeners are told about the dismissal 50 ms later, on the handler, not from inside the
        // adapter callback.
        handler.postDelayed(NotifyDismissedTask, 50);
        clearCrashData();
        // An MRAID close ends the ad without recording ad times, events or new requests. Those are
        // handled only by the normal dismissal.
        if (mraidClose) {
            return;
        }
        if (demoAd > 0) {
            loadDemoData();
        }
        adDisplayEvent(ad);
        if (ad != null && ad.offerwall) {
            addSWCloseEvent("offerwall", ad);
        } else {
            if (ad != null && ad.rewarded) {
                addSWImpressionEvent("rewarded", ad);
            } else if (internalVideoShowing) {
                addSWImpressionEvent("rewarded", ad);
            } else {
                addSWImpressionEvent("interstitial", ad);
            }
        }
        // Bid state is reset after each dismissal so the next display compares fresh prices. This
        // happens before the test-mode return, so it also happens in test mode.
        highestMWXBidPrice = 0;
        highestPrice = 0;
        secondPrice = 0;
        hasMWXBidderAd = false;
        internalVideoShowing = false;
        demoAd = 0;
        if (testMode) {
            return;
        }
        if (ad == null) {
            return;
        }
        if (ad.rewarded && ad.activeTier != null) {
            ad.activeTier.startRewardTierRequestDelay();
            return;
        }
        if (ad.offerwall) {
            if (offerwallTier != null) {
                offerwallTier.startRequests();
            }
            return;
        }

        // The delay before the next tier and bidder requests is derived from minAdTime: 6000 is
        // taken off, then 5000 more if over 5000, else 3000 more if over 3000. For example, 20000
        // gives 9000, 10000 gives 1000, 8000 gives 2000, and 5000 goes negative and becomes 1000.
        int tMinAdTime = minAdTime;
        tMinAdTime = tMinAdTime - 6000;
        if (tMinAdTime > 5000) {
            tMinAdTime = tMinAdTime - 5000;
        } else if (tMinAdTime > 3000) {
            tMinAdTime = tMinAdTime - 3000;
        }
        // Zero or negative would post immediately, so the delay is never below one second.
        if (tMinAdTime <= 0) {
            tMinAdTime = 1000;
        }
        // The bidder tier is restarted after every dismissed interstitial-type ad, including
        // backup and bidder ads. Rewarded and offerwall ads never get here because they returned
        // earlier.
        handler.postDelayed(StartBidderTierTask, tMinAdTime);

        // A bidder ad shown from the bidder tier needs only the bidder restart above, not a tier
        // or backup request.
        if (ad.bidder && ad.activeTier == bidderTier) {
            return;
        }
        if (ad == backupSource) {
            //backup source
            handler.postDelayed(RequestBackupTask, tMinAdTime);
        } else {
            //MWMediation source
            try {
                // An adapter shared by several tiers has its state cleared in each of them, so
                // none of them still treats the shown ad as loaded. Any failure here is ignored so
                // the tier restart below is still posted.
                if (ad.tiers != null && ad.tiers.size() > 1) {
                    for (MWAdNetTier tier : ad.tiers) {
                        tier.clearAdapterState(ad);
                    }
                }
            } catch (Throwable t) { }
            handler.postDelayed(StartTierTask, tMinAdTime);
        }
    }

    protected void adRewarded(MWAdNetAdapter source) {
        try {
            lastAdTimeReward = SystemClock.uptimeMillis();
            handler.postDelayed(NotifyRewardGoodTask, 60);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void adRewardedError(MWAdNetAdapter source) {
        try {
            lastAdTimeReward = SystemClock.uptimeMillis();
            handler.postDelayed(NotifyRewardBadTask, 60);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void requestError(MWAdNetAdapter ad) {
        if (!ad.offerwall) {
            if (ad.rewarded) {
                addSWRequestEvent(true, "rewarded", ad);
            } else {
                addSWRequestEvent(true, "interstitial", ad);
            }
        }

        if (testMode) {
            if (testListener != null) {
                testListener.requestFailed(ad.sourceName, ad.requestErrorMsg);
            }
            return;
        }
        // A backup failure moves to the next backup after 2 s when there are several backups. With
        // one or none, the same backup is retried after 15 s. Either way, a pending RapidAd is
        // given up.
        if (ad == backupSource) {
            log("backup request error");
            rapidAdInProgress = false;
            if (backups != null && backups.size() > 1) {
                backupIdx++; //try next backup
                handler.postDelayed(RequestBackupTask, 2000);
            } else {
                handler.postDelayed(RequestBackupTask, 15000);
            }
        } else {
            // With haveISM set, the failing adapter is kept and handled by ISMErrorTask after 5 s,
            // not passed to its tier right away.
            if (haveISM) {
                saveISMAdapter = ad;
                handler.postDelayed(ISMErrorTask, 5000);
            } else {
                if (ad.activeTier != null) {
                    ad.activeTier.requestError(ad);
                } else {
                    log("activeTier is null adapter: " + ad.sourceName);
                }
            }
        }
    }

    protected void requestSuccess(MWAdNetAdapter ad) {
        if (!ad.offerwall) {
            if (ad.rewarded) {
                addSWRequestEvent(false, "rewarded", ad);
            } else {
                addSWRequestEvent(false, "interstitial", ad);
            }
        }
        if (testMode) {
            if (testListener != null) {
                testListener.requestSuccessfull(ad.sourceName);
            }
            return;
        }
        if (ad == backupSource) {
            log("backup request success");
            // A backup load while a RapidAd is pending, before any ad has been shown, triggers an
            // immediate display. The earlier scheduled display is removed first so it does not run
            // twice.
            if (adsShown == 0 && rapidAdInProgress && rapidAdDelay > 0) {
                //display now
                log("RapidAd display now");
                try {
                    handler.removeCallbacks(DisplayTask);
                } catch (Throwable t) { }
                handler.postDelayed(DisplayTask, 10);
            } else {
                // A load that arrives after the internal ad was already displayed for the pending
                // RapidAd is logged as a miss.
                if (displayInternalCalled > 0 && rapidAdInProgress) {
                    //RapidAd miss
                    HashMap map = new HashMap();
                    map.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
                    if (adParams.getCountry() != null) {
                        map.put("Country", adParams.getCountry());
                    } else {
                        map.put("Country", String.valueOf("99"));
                    }
                    logEvent("RapidAdMiss", map);
                }
                rapidAdInProgress = false;
            }
        } else {
            if (ad.activeTier != null) {
                ad.activeTier.requestSuccess(ad);
            } else {
                log("activeTier is null adapter: " + ad.sourceName);
            }
            // firstInterstitialLoaded is sent to the activity only once per controller, on the
            // first non-rewarded tier load. Backup loads do not count.
            if (!firstInterstitialLoaded && !ad.rewarded) {
                firstInterstitialLoaded = true;
                mwActivity.firstInterstitialLoaded();
            }
        }
    }

    public ArrayList<String> getSourceNames() {
        // Before any sources are set up, only the internal ad is offered. Unusable, disabled,
        // banner and native sources are excluded, and InternalAd is always last.
        if (sources == null) {
            ArrayList<String> list = new ArrayList<>();
            list.add("InternalAd");
            return list;
        }
        ArrayList<String> list = new ArrayList<>();
        for (MWAdNetAdapter a : sources) {
            if (!a.unusable) {
                if (a.enabled && !a.banners && !a.nativeAds) {
                    list.add(a.sourceName);
                }
            }
        }
        list.add("InternalAd");
        return list;
    }

    public boolean requestAdFromSource(final String name) {
        if (!testMode) {
            return false;
        }
        // InternalAd counts as loaded whenever internal ads exist. No request is made.
        if (name.equals("InternalAd")) {
            if (internalAds == 0) {
                return false;
            }
            if (testListener != null) {
                testListener.requestSuccessfull("InternalAd");
            }
            return true;
        }
        MWAdNetAdapter a = sourcesByName.get(name);
        if (a == null) {
            log("cannot find source");
            return false;
        }
        return a.preRequest(null);
    }

    public boolean displayAdFromSource(String name) {
        if (!testMode) {
            return false;
        }
        adWasDismissed = false;
        adWasDisplayed = false;
        placement = "Test";
        // These mirror a normal display, so the later adDismissed callback passes its
        // displayAdCalled check.
        displayAdCalled = true;
        if (name.equals("InternalAd")) {
            boolean ok = displayInternal();
            if (ok) {
                adsShown++;
                adWasDisplayed = true;
            }
            return ok;
        }
        MWAdNetAdapter a = sourcesByName.get(name);
        if (a == null) {
            log("cannot find source");
            return false;
        }
        // Volume is silenced before a test display and restored only if the display fails. On
        // success, adDismissed restores it.
        silence();

        if (a.preDisplay(null)) {
            lastDisplayNet = a.netName;
            adsShown++;
            realAds++;
            adWasDisplayed = true;
            return true;
        }

        restoreVolume();
        return false;
    }

    private boolean displayBackup() {
        if (backupSource != null) {
            if (backupSource.preDisplay(null)) {
                if (backupSource == null) {
                    lastDisplayNet = "ERROR";
                } else {
                    lastDisplayNet = backupSource.netName;
                }
                // A RapidAd event is logged for a pending RapidAd (Method 1), or for the first ad
                // of a session where RapidAd was set up (Method 2).
                if (rapidAdInProgress || (rapidAdInit && adsShown == 0)) {
                    HashMap map = new HashMap();
                    map.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
                    if (adParams.getCountry() != null) {
                        map.put("Country", adParams.getCountry());
                    } else {
                        map.put("Country", String.valueOf("99"));
                    }
                    if (rapidAdInProgress) {
                        map.put("Method", String.valueOf("1")); //shown a RapidAd Only
                    } else {
                        map.put("Method", String.valueOf("2")); //shown a normal ad
                    }
                    log("RapidAd Event: " + map.toString());
                    logEvent("RapidAd", map);
                }
                rapidAdInProgress = false;
                this.incNextSlot(AdTypes.INTERSTITIAL);
                return true;
            }
        }
        return false;
    }

    protected void refreshBidderPrices() {
        if (bidderTier == null) {
            return;
        }
        bidderTier.findHighestBidder(false);
    }

    protected double getBidPrice() {
        if (bidderTier == null) {
            return 0;
        }
        return bidderTier.getAdPrice();
    }

    private boolean overrideOnPrice(MWAdNetTier tier) {
        double backupPrice = 0;
        double midPrice = 0;
        double bidderHigh = 0;
        double backupHigh = 0;
        if (backupSource != null) {
            backupPrice = backupSource.getAdPrice();
        }
        if (bidderTier != null) {
            midPrice = bidderTier.getAdPrice();
        }

        // With neither a backup price nor a bidder price, the tier is shown without any auction
        // event.
        if (backupPrice == 0 && midPrice == 0) {
            return false;
        }
        double highPrice = 0;
        // only the source with the higher price competes with the tier
        if (midPrice > backupPrice) {
            highPrice = midPrice;
            bidderHigh = midPrice;
        } else {
            highPrice = backupPrice;
            backupHigh = backupPrice;
        }
        double tierPrice = tier.getAdPrice();
        log("overrideOnPrice tierPrice=" + tierPrice + " highPrice=" + highPrice);
        // A tier with no price is never overridden, even by a priced bidder or backup.
        if (highPrice == 0 || tierPrice == 0) {
            return false;
        }
        // Only a strictly higher price overrides the tier. On equal or lower prices, the tier wins
        // and the auction event records the tier as the winner.
        if (highPrice > tierPrice) {
            //higher price than tiers best price
            if (bidderHigh > 0) {
                log("overrideOnPrice try bidder");
                addSWAuctionEvent(bidderTier.currentAdapter, tier.currentAdapter);
                // If the bidder fails to display, false is returned and the caller then tries the
                // tier itself.
                boolean res = bidderTier.display();
                if (res) {
                    if (bidderTier.lastSourceDisplayed == null) {
                        lastDisplayNet = "ERROR";
                    } else {
                        lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
                    }
                }
                return res;
            }
            if (backupHigh > 0) {
                log("overrideOnPrice try backup");
                addSWAuctionEvent(backupSource, tier.currentAdapter);
                return displayBackup();
            }
        } else {
            if (bidderHigh != 0) {
                addSWAuctionEvent(tier.currentAdapter, bidderTier.currentAdapter);
            } else if (backupHigh != 0){
                addSWAuctionEvent(tier.currentAdapter, backupSource);
            }
        }
        return false;
    }

    private boolean displayTiers() {
        try {
            if (tiers != null) {
                for (MWAdNetTier tier : tiers) {
                    // Tiers are tried in list order, and the first one with a ready ad decides.
                    // Each ready tier first faces the price check against the bidder and backup.
                    if (!tier.isAdReadyToDisplay()) {
                        continue;
                    }
                    if (overrideOnPrice(tier)) {
                        return true;
                    }
                    if (tier.display()) {
                        if (tier.lastSourceDisplayed == null) {
                            lastDisplayNet = "ERROR";
                        } else {
                            lastDisplayNet = tier.lastSourceDisplayed.netName;
                        }
                        return true;
                    }
                }
            }
        } catch (Throwable t) { }
        return false;
    }

    private boolean tryBidderTier() {
        if (bidderTier != null) {
            if (bidderTier.display()) {
                if (bidderTier.lastSourceDisplayed == null) {
                    lastDisplayNet = "ERROR";
                } else {
                    lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
                }
                return true;
            }
        }

        return false;
    }

    // ----------------------------------------------------------------------
    // Revenue Tracking (AdTypes.INTERSTITIAL, AdTypes.BANNER, AdTypes.NATIVE, AdTypes.REWARDED)
    // ----------------------------------------------------------------------
    protected void handleRevenueTracking(final AdTypes adType, final double adRevenue)
    {
        // Record Ads displayed and revenue generated.
        try {
            // SharedPreferences has no double type, so running revenue totals are stored as the
            // raw long bits of a double. A missing key gives 0L, which decodes to 0.0.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String totalDisplayedKey = "ADS_DISPLAYED_"+adType.name();
            String totalRevenueKey = "ADS_REVENUE_"+adType.name();

            log(adType.name() + ", " + System.currentTimeMillis() + ", " + (adRevenue / 1000));
            int adsDisplayed1 = sharedPreferences.getInt(totalDisplayedKey, 0);
            long lastAdRevenue = sharedPreferences.getLong(totalRevenueKey, 0);
            double adsRevenue = Double.longBitsToDouble(lastAdRevenue);
            editor.putInt(totalDisplayedKey, ++adsDisplayed1);
            // Each call adds a thousandth of the given value. For example, adRevenue 2.5 adds
            // 0.0025 to the stored total.
            editor.putLong(totalRevenueKey, Double.doubleToRawLongBits(adsRevenue + (adRevenue / 1000)));
            // The first time revenue is recorded, the wall-clock time is kept and never
            // overwritten afterward.
            if (sharedPreferences.getLong("FIRST_REVENUE_DATE", 0) == 0) {
                editor.putLong("FIRST_REVENUE_DATE", System.currentTimeMillis());
            }
            editor.apply();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public int getTotalAdsDisplayed(AdTypes adType) {
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            // A null type sums the counts of all AdTypes. Any failure returns 0.
            if (adType != null) {
                return sharedPreferences.getInt("ADS_DISPLAYED_"+adType.name(), 0);
            } else {
                int adsDisplayed = 0;
                for (AdTypes type : AdTypes.values()) {
                    String key = "ADS_DISPLAYED_"+type.name();
                    adsDisplayed += sharedPreferences.getInt(key, 0);
                }
                return adsDisplayed;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    public double getTotalAdsRevenue(AdTypes adType) {
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            // Values must be read back with longBitsToDouble to match how handleRevenueTracking
            // writes them.
            if (adType != null) {
                long adsRevenue = sharedPreferences.getLong("ADS_REVENUE_"+adType.name(), 0);
                return Double.longBitsToDouble(adsRevenue);
            } else {
                double fullRevenue = 0;
                for (AdTypes type : AdTypes.values()) {
                    String key = "ADS_REVENUE_"+type.name();
                    long adsRevenue = sharedPreferences.getLong(key, 0);
                    fullRevenue += Double.longBitsToDouble(adsRevenue);
                }
                return fullRevenue;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    private void switchOrientation(int orientation) {
        //if an internal ad is showing,
        //switch the orientation of the LinearLayout that the ad is being loaded in
        try {
            // Only the internal-ad layout is re-oriented. Errors are ignored.
            if (internalAdShowing) {
                LinearLayout linearLayout = (LinearLayout) activity.findViewById(mwActivity.getInternalAdLayoutId());

                if (linearLayout != null) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    } else {
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                    }
                }
            }
        } catch (Throwable t) {}
    }

    private boolean isInstalled(String url) {
        boolean found = false;
        try {
            List<PackageInfo> packages = activity.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo p = packages.get(i);
                if (p.packageName != null && p.packageName.equals(url)) {
                    found = true;
                    break;
                }
            }
        } catch (Throwable t) { }
        return found;
    }

    private boolean isAdBLocking() {
        // The result is computed once and cached. Later calls return the cached value, even if the
        // hosts file or installed apps change.
        if (adBlockCalled) {
            return adBlock;
        }
        try {
            adBlockCalled = true;
            BufferedReader hostsFile = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            String line;
            while ((line = hostsFile.readLine()) != null) {
                // A hosts file mentioning either ad domain counts as ad blocking. If the file
                // cannot be read, that check is skipped.
                if (line.contains("admob") || line.contains("mopub")) {
                    adBlock = true;
                    return true;
                }
            }
            hostsFile.close();
        } catch (Throwable t) { }
        try {
            String manufacturer = Build.MANUFACTURER;
            // On Lenovo devices, the installed-app check is skipped and false is returned. In this
            // case the adBlock field is not set.
            if (manufacturer.equalsIgnoreCase("lenovo")) {
                return false;
            }
            for (String app : ADBLOCKEAPPS) {
                if (isInstalled(app)) {
                    adBlock = true;
                    return true;
                }
            }
        } catch (Throwable t) { }
        adBlock = false;
        return false;
    }

    private void addEventParams(HashMap map) {
        // The slot is one-based and is the number the next ad would occupy. Before the first ad,
        // elapsed seconds since start are sent. After that, the real ad count is sent.
        map.put("Slot", String.valueOf(adsShown + 1));
        if (adParams.getCountry() != null) {
            map.put("Country", adParams.getCountry());
        } else {
            // "99" is sent when no country is known.
            map.put("Country", String.valueOf("99"));
        }
        if (adsShown > 0) {
            map.put("RealAds", String.valueOf(realAds));
        } else {
            map.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
        }
        map.put("AdBlock", String.valueOf(isAdBLocking()));
        map.put("Android", Build.VERSION.RELEASE);
        map.put("AdParams", adParams.status);
    }

    /**
     * Rotates through the internal ads. The index wraps to 0 at getMaxInternalAds() and also after
     * any bad entry, so a broken entry restarts the rotation.
     */
    protected boolean getInternalInfo() {
        if (internalAdNbr >= mwActivity.getMaxInternalAds()) {
            internalAdNbr = 0;
        }
        ArrayList<String> data = mwActivity.getInternalAdInfo(internalAdNbr);

        // An entry needs at least four fields: image id, URL, a second tracking URL and a backup
        // URL.
        if (data == null || data.size() < 4) {
            internalAdNbr = 0;
            return false;
        }
        // The index is advanced before parsing, but it is reset to 0 if the image id is not an
        // integer.
        internalAdNbr++;
        try {
            currentInternalImageID = Integer.parseInt(data.get(0));
        } catch (Throwable t) {
            internalAdNbr = 0;
            return false;
        }
        currentInternalURL = data.get(1);
        currentInternalKochavaURL = data.get(2);
        backupInternalURL = data.get(3);

        return true;
    }
}
