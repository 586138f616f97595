package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

// Class for managing ad networks.

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    public static final String ccpaNotSet = "1---";
    public static final String ccpaOptIn = "1YNN";
    public static final String ccpaOptOut = "1YYN";
    protected static MWAdNetController _instance;
    public static AdParams2 adParams;
    public static boolean AndroidGo;
    public static boolean logging;
    public static final String ccpaKey = "us_privacy";
    public static final String ccpaLocalKey = "IABUSPrivacy_String";
    private static final String[] ADBLOCKEAPPS = {"de.ub0r.android.adBlock", "org.adblockplus.android",
            "com.bigtincan.android.adfree", "org.adaway", "org.czzsunset.adblock", "com.pasvante.adblocker",
            "com.perlapps.MyInternetSecurity", "net.xdevelop.adblocker_t", "net.xdevelop.adblocker",
            "com.jrummy.apps.ad.blocker", "com.atejapps.advanishlite", "com.atejapps.advanish",
            "com.atejapps.norootadremover", "com.atejapps.litenorootadremover", "pl.adblocker.free",
            "de.resolution.blockit", "com.adblock.android", "org.blokada"
    };
    protected static boolean tablet;
    protected static String isaqID;
    private static int activateLimit = 3500;
    protected static boolean dtInitialized;
    protected static boolean AmazonInitialised;
    private static int slotInterstitial;
    private static int slotRewarded;
    private static int slotBanner;
    private static int slotNative;
    private static String AC2SWSERVICE = "ac2_events";
    private static final String RapidAdInfoFile = "MWRapidAdInfo";
    protected boolean supportV7;
    protected boolean supportV7Recycler;
    protected boolean supportV4;
    protected ArrayList<MWAdNetTier> tiers;
    protected MWAdNetTier nativeTier;
    protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
    protected MWAdNetTier rewardedTier;
    protected List<String> rewardedTiersThatHaveCalledActivate;
    protected MWAdNetTier bannerTier;
    protected MWAdNetBidderTier bidderTier;
    protected MWAdNetTier offerwallTier;
    protected String version;
    protected MWActivity mwActivity;
    protected Activity activity;
    protected AudioManager audio;
    protected boolean internalVideoShown;
    protected boolean internalVideoShowing;
    protected boolean haveISM;
    protected boolean unity;
    protected String unityVersion;
    protected int unityDisplayTimeout;
    protected boolean admobHybrid;
    protected boolean googleBidding;
    protected boolean rvBidding;
    protected boolean vungleBidding;
    protected boolean unityBidding;
    protected boolean admobIntBlocked;
    protected boolean admobRwdBlocked;
    protected boolean AppLovinActive;
    protected boolean MAXActive;
    protected int bannerRefreshTime;
    protected int bmMargin;
    protected int bmBidderDelay;
    protected int adDelayTime;
    private Object audioListener;
    public String backupInternalURL;
    public String currentInternalURL;
    public String currentInternalKochavaURL;
    public String deviceAdvertisingID;
    public int rapidAdDelay;
    public boolean ready;
    public Activity currentActivity;
    public int adsShown;
    public StringBuffer configError;
    public StringBuffer criticalError;
    private String deviceASID;
    protected String FBToken;
    protected boolean alwaysFinishActivitiesOptionEnabled;
    protected MWAdNetAdapter backupSource;
    protected MWAmazonBidderAdapter amazonBidderAdapter;
    protected int backupIdx;
    protected long lastAdTime;
    protected long lastAdTimeReward;
    protected boolean adWasDisplayed;
    protected boolean gotParams;
    protected boolean admobInitialized;
    protected boolean admobBackgroundInit;
    protected boolean admobStarted;
    protected boolean sounds;
    protected boolean analytics;
    protected int deadmanTime;
    private boolean alertOnErrors;
    protected boolean testMode;
    protected boolean verifyMode;
    private boolean allowDemoAds;
    protected AdTestListener2 testListener;
    protected boolean subjectToGDPR;
    protected boolean consentObtained;
    protected long consentDate;
    protected boolean limitAdTracking;
    protected boolean limitAdTrackingSet;
    protected boolean noSupportAlert;
    protected String placement;
    protected String placementBanner;
    protected String placementNative;
    protected String mwAgeRange;
    protected String mwGender;
    protected Random rand;
    protected HashMap<String, String> disabledNets;
    protected ArrayList<MWAdNetAdapter> backups;
    protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
    private int minAdTimeReward;
    protected boolean internalAdShowing;
    protected boolean ismSegment;
    private String isaq;
    private boolean aqInit;
    private int swEvents;
    private boolean mwesControl;
    private boolean adWasDismissed;
    private boolean localMusic;
    private boolean musicPaused;
    private boolean ac2Events;
    private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;
    private MWMWXAdapterAsync mwxAsync;
    private String swTable;
    private String ccpaPrivacyString = null;
    private boolean retriedTiers;
    private boolean sourcesProcessed;
    private boolean adNetInit;
    private boolean adStopStart;
    private ArrayList<MWAdNetAdapter> sources;
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    private ArrayList<MWAdNetAdapter> activateRemoveSources;
    private int activateSourcesPosition;
    private long startTime;
    private boolean rapidAdInit;
    private boolean rapidAdInProgress;
    private String adparams_build;
    private String paramsName;
    private boolean activityActive;
    private ArrayList<String> adDisplayRequestArray;
    private ArrayList<String> adDisplayArray;
    private boolean _canActivateReward = false;
    private boolean _startRequestProcess = false;
    protected String carrierName;
    private boolean firstInterstitialLoaded = false;
    private boolean displayAdCalled;
    private int displayInternalCalled;
    private MWAdNetAdapter saveISMAdapter;
    private boolean mwesBackground;
    private long reinitializePeriod;
    private int allowedDemoAsks;
    protected MWIDController mwidController;
    private Runnable TrackingEnabledTask = new Runnable() {
        public void run() {
            try {
                // getAdvertisingIdInfo must not run on the main thread, so this task is meant to
                // run on a background thread.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                limitAdTrackingSet = true;
            } catch (Throwable e) {
                // Set even on failure so DelayParamsTask stops waiting; limitAdTracking then keeps
                // its earlier value.
                limitAdTrackingSet = true;
                e.printStackTrace();
            }
        }
    };
    private Runnable ParamTask = new Runnable() {
        public void run() {
            try {
                // Removing pending copies first means a ParamTask queued twice, for example by
                // both the 100 ms and 5000 ms posts, runs paramsChanged only once.
                handler.removeCallbacks(ParamTask);
            } catch (Throwable e) {
            }
            paramsChanged();
        }
    };
    private Runnable ActivateTask = new Runnable() {
        public void run() {
            // In verify mode no source is activated; the controller is only marked ready.
            if (verifyMode) {
                ready = true;
                return;
            }

            activateSources();
        }
    };
    private Runnable ActivateOnUITask = new Runnable() {
        public void run() {
            try {
                // Drops any other queued copy, then hands activation to the UI thread because
                // sources must be activated there.
                handler.removeCallbacks(ActivateOnUITask);
            } catch (Throwable e) {
            }
            activity.runOnUiThread(ActivateTask);
        }
    };
    private Runnable RequestBackupTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(RequestBackupTask);
            } catch (Throwable e) {
            }
            requestBackup();
        }
    };
    private Runnable StartTierTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(StartTierTask);
            } catch (Throwable e) {
            }
            startTierProcessing();
        }
    };
    private Runnable StartRewardTierTask = new Runnable() {
        public void run() {
            // The rewarded tier is looked up again on every run, so it follows the current tier
            // map. Requests start only after _canActivateReward has been set, and the tier is
            // marked activated only when startRequests reports success.
            rewardedTier = retrieveRewardedTier(null);
            try {
                handler.removeCallbacks(StartRewardTierTask);
            } catch (Throwable e) {
            }
            if (rewardedTier != null && _canActivateReward) {
                if (rewardedTier.startRequests()) {
                    rewardedTier.activated = true;
                }
            }
        }
    };
    private Runnable StartBidderTierTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(StartBidderTierTask);
            } catch (Throwable e) {
            }
            if (bidderTier != null) {
                bidderTier.startRequests();
            }
        }
    };

    private Runnable DelayParamsTask = new Runnable() {
        public void run() {
            try {
                int waitCount = 0;
                // Waits at most about 21 polls of 50 ms (roughly one second) for
                // TrackingEnabledTask to report the limit-ad-tracking state. After that, params
                // are finished anyway with whatever limitAdTracking holds.
                while (!limitAdTrackingSet) {
                    if (waitCount > 20) {
                        log("DelayParamsTask wait exceeded");
                        break;
                    }
                    Thread.sleep(50);
                    waitCount++;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Runs even when the wait is cut short or interrupted, so params processing always
            // completes.
            finishParamsChanged();
        }
    };
    private Runnable MWESTask = new Runnable() {
        @SuppressWarnings("unchecked")
        public void run() {
            try {
                // Runs forever on its own thread: take() blocks until an event is queued, so each
                // event is handled in queue order. Any exception ends the loop for good, and
                // events are then turned off by setting swEvents to -1 and ac2Events to false.
                log("MWESTask");
                while (true) {
                    final HashMap<String, Object> evntMap = mwesQueue.take(); // Blocks until something appears
                    addMWESEventReal(evntMap);
                }
            } catch (Throwable e) {
                swEvents = -1;
                ac2Events = false;
                logCriticalError("Exception in MWESTask", e);
            }
        }
    };
    private Runnable DisplayTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(DisplayTask);
            } catch (Throwable e) {
            }
            // On success the display time is recorded for the minimum-interval checks (minAdTime
            // defaults to 15000 ms). On failure the ad is treated as dismissed right away, so the
            // caller still gets its dismissal callback.
            if (privateDisplayAd(true)) {
                lastAdTime = SystemClock.uptimeMillis();
                adWasDisplayed = true;
                mwActivity.adWasDisplayed();
            } else {
                adWasDisplayed = false;
                adDismissed(null, true);
            }
        }
    };
    private Runnable NotifyDismissedTask = new Runnable() {
        public void run() {
            try {
                // mwActivity callbacks are always delivered on the UI thread. Exceptions are
                // caught on both sides so that a failing callback cannot crash the handler thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            mwActivity.adDismissed();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    private Runnable NotifyRewardGoodTask = new Runnable() {
        public void run() {
            try {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // 0 means the reward was earned and 1 (in NotifyRewardBadTask) means
                            // it was not.
                            mwActivity.adRewarded(0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    private Runnable NotifyRewardBadTask = new Runnable() {
        public void run() {
            try {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            mwActivity.adRewarded(1);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    private Runnable ISMErrorTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(ISMErrorTask);
            } catch (Throwable e) {
            }
            // saveISMAdapter must be set before this task is posted. Its error is reported to the
            // tier the adapter is currently running in, if there is one.
            if (saveISMAdapter != null) {

                if (saveISMAdapter.activeTier != null) {
                    saveISMAdapter.activeTier.requestError(saveISMAdapter);
                } else {
                    log("activeTier is null adapter: " + saveISMAdapter.sourceName);
                }
            }
        }
    };
    protected Handler handler;
    private long stopTime;
    private boolean adBlock;
    private boolean adBlockCalled;
    protected String tcfString;
    private int internalAds;
    private boolean internalClick;
    private int internalAdNbr;
    private int currentInternalImageID;
    private ArrayList<String> internalCreative;
    private ArrayList<String> internalCreativeLandscape;
    private ArrayList<String> internalCreativeTablet;
    private ArrayList<String> internalCreativeTabletLandscape;
    private ArrayList<String> newInternalImpressionURL;
    private ArrayList<String> newInternalClickURL;
    private ArrayList<String> newInternalAltClickURL;
    private ArrayList<String> newInternalKochavaURL;
    private long internalDisplayTime;
    private int internalRewardedAds;
    private int realAds;
    private boolean newStyleInternalAd;

    private int minAdTime;

    String appName;
    String appURL;
    private ArrayList<String> internalVideoCreative;
    private ArrayList<String> internalVideoClickURL;
    private ArrayList<String> internalVideoImpressionURL;
    private ArrayList<String> internalVideoKochavaURL;
    private int internalVideoNbr;
    private ArrayList<String> lastBannerAdNet;
    private ArrayList<String> lastNativeAdNet;
    private String lastDisplayNet;
    private String prevDispAdInfo;
    private int genderAskCount;
    private int ageAskCount;
    private int demoAd;
    private boolean MWX2;
    private int eventCount;
    private boolean newDay;
    private List<String> eventList;
    private String eventSessionID;
    private boolean hasBannerRefreshTimeBeenSet;
    private boolean hasMWXBidderAd;
    private double highestMWXBidPrice;
    private double highestPrice;
    private double secondPrice;
    private HashMap<String, String> soundOffDSPs;
    private boolean needSave;
    private boolean onStartSeen;
    private int prevVolume;
    private boolean forceSilence;
    private boolean volumeSilenced;
    private Class Flurry;
    private Method FlurryLog;
    private Method FlurryLogParam;

    /**
     * Main constructor. It registers itself as the static _instance, so a later controller
     * replaces an earlier one. Passing a testList switches on testMode, and with it logging.
     */
    public MWAdNetController(MWActivity act, String paramsName, AdTestListener2 testList, boolean consentObtained,
            boolean gdprOnly) {
        MWAdNetController._instance = this;
        startTime = System.currentTimeMillis();
        adparams_build = "0";
        alertOnErrors = false;
        testListener = testList;
        this.consentObtained = consentObtained;
        subjectToGDPR = gdprOnly;
        sourcesProcessed = false;
        supportV7 = true;
        supportV7Recycler = true;
        supportV4 = true;
        if (testList != null) {
            testMode = true;
        }

        if (testMode) {
            logging = true;
        }
        checkLimitAdTracking();
        verifyMode = false;
        allowDemoAds = false;

        this.paramsName = paramsName;
        mwActivity = act;
        this.activity = mwActivity.getActivity();
        activityActive = true;
        currentActivity = this.activity;

        // Only logged as critical; construction goes on, and later uses of activity may fail.
        if (this.activity == null || !(this.activity instanceof Activity)) {
            logCriticalError("getActivity returned an invalid Activity object", null);
        }

        // The consent time is recorded only once: a stored nonzero time is kept.
        if (consentObtained)
            initConsentDate();
        minAdTime = 15000;
        internalAds = 1;

        tablet = isTablet();
        handler = new Handler();

        slotInterstitial = 1;
        slotRewarded = 1;
        slotBanner = 1;
        slotNative = 1;
        MWAdNetAdapter.amazonConfigured = false;
        alwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled();

        // The crash flag is set to 1 before rapid ads start. If that setup crashes the app, the
        // flag stays set and rapid ads are skipped on the next launch.
        if (getCrashFlag() == 0) {
            // Rapid ads are only set up while the crash flag is clear
            setCrashFlag(1);
            initRapidAds();
        }

        AdParams2.userAgent = "3.2.5";

        // adParams is static and outlives controllers. A copy that is still running cannot be
        // restarted, so a new one is built; a stopped copy gets a fresh Handler on this thread and
        // is restarted. If anything throws, a new object is built.
        if (adParams == null) {
            log("Create new AdParams object");
            adParams = new AdParams2(activity, paramsName);
            adParams.addListener(this);
        } else {
            log("AdParams object already created");

            try {
                if (adParams.isAlive()) {
                    log("AdParams is alive must create new object");
                    adParams = new AdParams2(activity, paramsName);
                    adParams.addListener(this);
                } else {
                    adParams.handler = new Handler();
                    adParams.addListener(this);
                    adParams.start();
                }
            } catch (Throwable ee) {
                log("Exception create new AdParams object");
                adParams = new AdParams2(activity, paramsName);
                adParams.addListener(this);
            }
        }

        // Params that are already loaded are handled almost at once. Otherwise ParamTask runs
        // after 5 s, unless the params listener triggers it earlier.
        if (adParams.ready)
            handler.postDelayed(ParamTask, 100);
        else
            handler.postDelayed(ParamTask, 5000);

        getCarrierName(activity);
        adDisplayRequestArray = new ArrayList<String>();
        adDisplayArray = new ArrayList<String>();
        lastBannerAdNet = new ArrayList<String>();
        lastNativeAdNet = new ArrayList<String>();

        MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
        // unity is still false at this point, because it is only set when params are processed.
        MWXContextualParamsUtil.setIsUnity(unity);
        loadLastAdNets();
        loadDemoData();
        setupFlurry();
        setupLifecycleCallbacks();
        initNewStyleInternalAds();
        initInternalVideoAds();
        // false is passed so the current CCPA state is derived without forcing a change.
        createCCPAPrivacyString(false);
        mwidController = new MWIDController(act, this);
        // The device advertising ID is fetched asynchronously; deviceAdvertisingID stays unset
        // until it arrives.
        mwidController.requestDeviceAdvertisingID();
        getTCFString();
    }

    /**
     * Constructor used in verify mode
     */
    public MWAdNetController(MWActivity act, String paramsName, Boolean tablet, AdParams2 ads2) {
        MWAdNetController._instance = this;
        startTime = System.currentTimeMillis();
        alertOnErrors = false;
        testMode = true;
        checkLimitAdTracking();

        adparams_build = "0";
        verifyMode = true;
        supportV7 = true;
        supportV7Recycler = true;
        supportV4 = true;
        MWAdNetController.tablet = tablet;
        clearForVerify();

        mwActivity = act;
        this.activity = mwActivity.getActivity();
        activityActive = true;

        handler = new Handler();

        MWAdNetAdapter.amazonConfigured = false;

        if (ads2 == null) {
            adParams = new AdParams2(activity, paramsName);
        } else
            adParams = ads2;
        adParams.addListener(this);

        if (adParams.ready)
            handler.postDelayed(ParamTask, 100);
        else
            handler.postDelayed(ParamTask, 5000);

        MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
        MWXContextualParamsUtil.setIsUnity(unity);

        // Unlike the main constructor, the advertising ID is not requested here.
        mwidController = new MWIDController(act, this);
    }

    long getTotalDiskSpace() {
        return adParams.totalDiskSpaceMB;
    }

    long getAvailableDiskSpace() {
        return adParams.availableDiskSpaceMB;
    }

    private void getTCFString() {
        try {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(activity.getApplicationContext());
            // A missing key reads as "". Only a string longer than one character is kept, and it
            // goes to MWX only when the user is subject to GDPR.
            String tcfString = sharedPreferences.getString("IABTCF_TCString", "");
            if (tcfString != null) {
                if (tcfString.length() > 1) {
                    this.tcfString = tcfString;
                    if (subjectToGDPR)
                        MWXSettings.tcfString = this.tcfString;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Clears the static app IDs of some ad net adapters
    private void clearForVerify() {
        MWIronSourceAdapter.isAppID = null;
        MWVungleAdapter.vungleAppID = null;
        MWUnityAdapter.unityAppID = null;
        MWAmazonAdapter.amAppID = null;
    }

    /**
     * Clears the consent time stored in the MWAds preferences (0 means none) and takes every
     * source out of service. Sources are collected first and removed afterwards, so the sources
     * list is not changed while it is being walked.
     */
    protected void revokeConsent() {
        log("revokeConsent");
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (prefs == null)
                return;
            allowDemoAds = false;
            consentObtained = false;
            consentDate = 0;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("MWAC2ConsentTime", consentDate);
            editor.commit();

            if (sources != null) {
                ArrayList<MWAdNetAdapter> remove = new ArrayList<MWAdNetAdapter>();
                for (int i = 0; i < sources.size(); i++) {
                    try {
                        MWAdNetAdapter adNet = sources.get(i);

                        // A source whose revokeConsent throws is skipped, so it is never added to
                        // remove and stays in service.
                        adNet.revokeConsent();
                        remove.add(adNet);
                    } catch (Throwable e) {
                    }
                }

                for (MWAdNetAdapter adNet : remove)
                    takeSourceOutOfService(adNet);
            }
        } catch (Throwable e) {
            logCriticalError("exception with revokeConsent", e);
        }
    }

    /**
     * Loads the stored consent time. When none is stored (0), the current time is saved, so the
     * first consent time is kept across launches.
     */
    private void initConsentDate() {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (prefs == null)
                return;
            consentDate = prefs.getLong("MWAC2ConsentTime", 0);
            if (consentDate == 0) {
                consentDate = System.currentTimeMillis();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("MWAC2ConsentTime", consentDate);
                editor.commit();
            }
        } catch (Throwable e) {
            logCriticalError("exception with consentDate", e);
        }
    }
}
