/*
 * Runs the ad stack for one host activity. Remote parameters from AdParams2 arrive through
 * paramsChanged, and processParams turns the Options, Disable, Sources, Tiers and Backup sections
 * into adapters, a waterfall of tiers, separate banner, native, rewarded, bidder and offerwall
 * tiers, and a backup rotation. activateSources then starts the adapters in time-limited passes on
 * the UI thread before scheduling requests. Display calls compare waterfall prices with the bidder
 * and backup, then try the bidder tier, the backup and house ads, while adapters report back
 * through requestSuccess, requestError, adDismissed and adRewarded. Fields, statics, one Handler
 * and SharedPreferences carry state between these steps and across launches.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import com.cyreno.freecell.ParamListener;
import com.cyreno.mweventservice.MWEventService;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Class for managing ad networks.

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    /**
     * Values stored under the IABUSPrivacy_String key. createCCPAPrivacyString,
     * optOutCCPASaleOfData and optInCCPASaleOfData write the same literals directly rather than
     * these constants, so a change here must be made there as well.
     */
    public static final String ccpaNotSet = "1---";
    public static final String ccpaOptIn = "1YNN";
    public static final String ccpaOptOut = "1YYN";
    /**
     * Each constructor call overwrites _instance. The static internalDismissed,
     * internalVideoDismissed and internalAdClicked callbacks forward to whichever controller was
     * built last.
     */
    protected static MWAdNetController _instance;
    /**
     * adParams is static, so it outlives any one controller. The main constructor reuses it when
     * its worker is no longer alive, and reinitialize replaces it while carrying over its
     * listeners and timeout.
     */
    public static AdParams2 adParams;
    public static boolean AndroidGo;
    // write to log or not
    public static boolean logging;
    public static final String ccpaKey = "us_privacy";
    public static final String ccpaLocalKey = "IABUSPrivacy_String";
    /**
     * Package names that isAdBLocking passes to isInstalled when the hosts file shows no blocking
     * entry. Any installed match sets the cached adBlock flag.
     */
    private static final String[] ADBLOCKEAPPS = {"de.ub0r.android.adBlock", "org.adblockplus.android",
            "com.bigtincan.android.adfree", "org.adaway", "org.czzsunset.adblock", "com.pasvante.adblocker",
            "com.perlapps.MyInternetSecurity", "net.xdevelop.adblocker_t", "net.xdevelop.adblocker",
            "com.jrummy.apps.ad.blocker", "com.atejapps.advanishlite", "com.atejapps.advanish",
            "com.atejapps.norootadremover", "com.atejapps.litenorootadremover", "pl.adblocker.free",
            "de.resolution.blockit", "com.adblock.android", "org.blokada"
    };
    /**
     * Set by isTablet in the main constructor; the verify constructor takes it as an argument
     * instead. displayNewStyleInternalAd reads it to choose the tablet creative lists.
     */
    protected static boolean tablet;
    /**
     * Persistent per-install id for the ad quality SDK. getISAQID fills it lazily, and
     * getLastAdNets appends it to its diagnostic output.
     */
    protected static String isaqID;
    /**
     * Time budget in milliseconds for one activateSources pass. When a pass has run this long, it
     * records its position and resumes 25 ms later.
     */
    private static int activateLimit = 3500;
    protected static boolean dtInitialized;
    protected static boolean AmazonInitialised;
    /**
     * Next impression depth for each ad type. These are static, so every controller instance
     * shares them. The main constructor and reinitialize reset them to 1, incNextSlot advances
     * them, and getNextSlot reads them.
     */
    private static int slotInterstitial;
    private static int slotRewarded;
    private static int slotBanner;
    private static int slotNative;
    /**
     * Service name attached to every ad lifecycle event. Only sendAC2Event uses a different
     * service name, AC2DebugEvents.
     */
    private static String AC2SWSERVICE = "ac2_events";
    /**
     * Name of the app-private file that holds the rapid-ad adapter's JSON. saveRapidAdInfo writes
     * it, initRapidAds reads it and deleteRapidAdInfo removes it; those methods use the literal
     * rather than this constant.
     */
    private static final String RapidAdInfoFile = "MWRapidAdInfo";
    protected boolean supportV7;
    // if android support library v7 recycler view is available
    protected boolean supportV7Recycler;
    // if android support library v4 is available
    protected boolean supportV4;
    // list of tiers in priority order
    // TIERS
    protected ArrayList<MWAdNetTier> tiers;
    /**
     * Special tiers are kept out of the waterfall list. processTiers allows at most one each of
     * native, banner, bidder and offerwall, and any number of rewarded tiers keyed by name.
     */
    protected MWAdNetTier nativeTier;
    /**
     * Insertion-ordered, so retrieveRewardedTier with no name returns the first rewarded tier that
     * appeared in the Tiers section.
     */
    protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
    protected MWAdNetTier rewardedTier;
    /**
     * Names passed to activateReward(String). activateSources replays them once the request
     * pipeline opens, so an activation made before adapters started is not lost.
     */
    protected List<String> rewardedTiersThatHaveCalledActivate;
    protected MWAdNetTier bannerTier;
    /**
     * Combined bidder tier. overrideOnPrice compares its price with the backup's, and
     * privateDisplayAd tries it after the waterfall.
     */
    protected MWAdNetBidderTier bidderTier;
    protected MWAdNetTier offerwallTier;
    protected String version;
    protected MWActivity mwActivity;
    // references to main components
    // activity that created the controller
    protected Activity activity;
    protected AudioManager audio;
    /**
     * Set when the house rewarded video was the last rewarded ad, so the getLastRewarded queries
     * answer Internal. Cleared whenever a network rewarded ad is displayed.
     */
    protected boolean internalVideoShown;
    /**
     * True only while a house video is on screen. adDismissed uses it to stamp lastAdTimeReward
     * and to report a rewarded impression, then clears it.
     */
    protected boolean internalVideoShowing;
    /**
     * Set when any Sources entry has class MWISMAdapter. requestError then defers tier error
     * handling by 5 s through ISMErrorTask.
     */
    protected boolean haveISM;
    protected boolean unity;
    protected String unityVersion;
    /**
     * Milliseconds, converted from the displaytimeout option given in seconds; 0 when not
     * configured.
     */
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
    /**
     * Milliseconds. Set from the bannerrefreshtime option unless setBannerRefreshTime has already
     * been called.
     */
    protected int bannerRefreshTime;
    protected int bmMargin;
    /**
     * Milliseconds, from the bmrefreshdelay option in seconds; the default of 5 gives 5000.
     */
    protected int bmBidderDelay;
    /**
     * Milliseconds that continueAdDisplay waits before showing an interstitial through
     * DisplayTask. It is raised to at least 250 when the device option to always finish activities
     * is on.
     */
    protected int adDelayTime;
    /**
     * The focus listener created in silence, kept so restoreVolume can abandon the same audio
     * focus request.
     */
    private Object audioListener;
    public String backupInternalURL;
    public String currentInternalURL;
    public String currentInternalKochavaURL;
    public String deviceAdvertisingID;
    // first ad delay
    public int rapidAdDelay;
    /**
     * Set when activateSources finishes a full pass, or at once when there are no sources or in
     * verify mode. requestBackup switches between backups only after this is set.
     */
    public boolean ready;
    // last activity started
    public Activity currentActivity;
    /**
     * Counts ads shown on the interstitial path, including house ads; realAds counts only network
     * ads. It gates the internalads option and the first-ad rapid-ad logic.
     */
    public int adsShown;
    // configuration information
    // list of configuration errors
    public StringBuffer configError;
    // list of critical errors
    public StringBuffer criticalError;
    private String deviceASID;
    /**
     * Filled on a worker thread by MWMWXAdapterAsync, so it stays null until that thread finishes.
     */
    protected String FBToken;
    protected boolean alwaysFinishActivitiesOptionEnabled;
    // backup source
    protected MWAdNetAdapter backupSource;
    // access to the amazon bidder class
    protected MWAmazonBidderAdapter amazonBidderAdapter;
    /**
     * Index into backups of the adapter requestBackup uses next. requestError advances it, and
     * requestBackup wraps it to 0 when it passes the end.
     */
    protected int backupIdx;
    /**
     * SystemClock.uptimeMillis of the last non-rewarded display or dismissal. isTimeForAd compares
     * the time since this value against minAdTime.
     */
    protected long lastAdTime;
    protected long lastAdTimeReward;
    protected boolean adWasDisplayed;
    /**
     * Guards paramsChanged so parameters are processed only once, until reinitialize clears the
     * flag.
     */
    protected boolean gotParams;
    protected boolean admobInitialized;
    protected boolean admobBackgroundInit;
    protected boolean admobStarted;
    protected boolean sounds;
    protected boolean analytics;
    /**
     * Milliseconds, from the deadman option given in seconds.
     */
    protected int deadmanTime;
    // if true, errors are also displayed as alerts
    private boolean alertOnErrors;
    // switch for testing
    protected boolean testMode;
    protected boolean verifyMode;
    // if demographics ads allowed
    private boolean allowDemoAds;
    protected AdTestListener2 testListener;
    // controls whether we need to ask server if GDPR applies
    protected boolean subjectToGDPR;
    // if UMP sdk reports consent received
    protected boolean consentObtained;
    /**
     * Epoch milliseconds when consent was first recorded, persisted as MWAC2ConsentTime.
     * revokeConsent sets it back to 0.
     */
    protected long consentDate;
    protected boolean limitAdTracking;
    // true if the check for limit ad tracking has been done
    protected boolean limitAdTrackingSet;
    // if true, disable alerts about missing library
    protected boolean noSupportAlert;
    protected String placement;
    protected String placementBanner;
    protected String placementNative;
    protected String mwAgeRange;
    //extension support variables
    protected String mwGender;
    protected Random rand;
    protected HashMap<String, String> disabledNets;
    // backup adapters
    protected ArrayList<MWAdNetAdapter> backups;
    protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
    /**
     * Milliseconds that must pass after the last rewarded ad before an interstitial; 0 turns the
     * check off.
     */
    private int minAdTimeReward;
    /**
     * True while a house ad or house video is shown. isAdDisplaying reports it, and
     * switchOrientation only adjusts the legacy layout while it is true.
     */
    protected boolean internalAdShowing;
    protected boolean ismSegment;
    private String isaq;
    private boolean aqInit;
    /**
     * 0 is allow-list mode (see eventList); -1 disables event reporting entirely.
     */
    //-1 disables event reporting
    private int swEvents;
    /**
     * True when this controller initialised the event service itself. It then uploads every 10
     * events and starts and ends sessions on the ac2 table in onStart and onStop.
     */
    private boolean mwesControl;
    private boolean adWasDismissed;
    /**
     * musicPaused records whether silence paused other audio. localMusic tells whether that pause
     * came from the music-service broadcast rather than audio focus, which decides how
     * restoreVolume resumes playback.
     */
    private boolean localMusic;
    private boolean musicPaused;
    private boolean ac2Events;
    //data queue for events
    private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;
    private MWMWXAdapterAsync mwxAsync;
    /**
     * Event table name: ac2 when this controller owns the event service, otherwise the service's
     * default table.
     */
    private String swTable;
    private String ccpaPrivacyString = null;
    /**
     * Limits startTierProcessing to one automatic retry; reinitialize resets it.
     */
    private boolean retriedTiers;
    private boolean sourcesProcessed;
    /**
     * Set after the first parameter pass has been scheduled. continueAdDisplay uses it to tell
     * whether adapters exist yet for the first ad.
     */
    private boolean adNetInit;
    /**
     * Set by setNoStartStop before a house ad activity starts, so the host pause, stop, start and
     * resume caused by that launch are ignored. onStop and adcResume clear it once the round trip
     * completes.
     */
    private boolean adStopStart;
    // list of sources currently running
    // list of all usable sources
    // list of ad sources, with params
    private ArrayList<MWAdNetAdapter> sources;
    // keyed list of sources running
    // lookup source by name;
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    // sources to take out of service once the configuration is processed
    private ArrayList<MWAdNetAdapter> activateRemoveSources;
    /**
     * Index where the next activateSources pass resumes. It is reset to 0 at the end of a full
     * pass and by finishParamsChanged.
     */
    private int activateSourcesPosition;
    /**
     * Wall-clock start of this controller or of its last reinitialize. Rapid-ad events and
     * addEventParams report the seconds elapsed since then.
     */
    private long startTime;
    // RapidAds
    // rapid ad source has been started
    private boolean rapidAdInit;
    /**
     * Set while the rapid ad is the intended first display. requestSuccess uses it to show the
     * backup as soon as it loads, and requestError and displayBackup clear it.
     */
    private boolean rapidAdInProgress;
    private String adparams_build;
    private String paramsName;
    // ourActivity has been activated
    private boolean activityActive;
    /**
     * Newest-first history of request entries (prefix R): at most 9 are held and the first 8 are
     * saved. adDisplayArray holds display entries (prefix D): at most 5 are held and 4 are saved.
     */
    private ArrayList<String> adDisplayRequestArray;
    private ArrayList<String> adDisplayArray;
    /**
     * Set by the activatereward option or by the first activateReward() call. StartRewardTierTask
     * starts rewarded requests only when this is true.
     */
    private boolean _canActivateReward = false;
    /**
     * Set once activateSources finishes outside test mode. Before then, activateReward only
     * records the request instead of posting StartRewardTierTask.
     */
    private boolean _startRequestProcess = false;
    // mobile phone network carrier
    protected String carrierName;
    private boolean firstInterstitialLoaded = false;
    /**
     * Set by each display entry point. adDismissed requires it and clears it; a dismissal without
     * it is logged as a critical error and ignored.
     */
    private boolean displayAdCalled;
    /**
     * Counts displayInternal calls. requestSuccess reads it to log a RapidAdMiss when a house ad
     * was tried before the rapid ad loaded.
     */
    private int displayInternalCalled;
    /**
     * Latest adapter whose request failed while ISM is configured. ISMErrorTask forwards that
     * error to the adapter's tier 5 s later.
     */
    private MWAdNetAdapter saveISMAdapter;
    private boolean mwesBackground;
    /**
     * Milliseconds of background time after which onStart rebuilds everything; 0 disables this.
     */
    private long reinitializePeriod;
    /**
     * Maximum number of times each demographic question may be asked, from alloweddemoasks in the
     * parameters.
     */
    private int allowedDemoAsks;
    protected MWIDController mwidController;
    /**
     * Runs on its own thread because the advertising-id lookup blocks. limitAdTrackingSet is set
     * on both success and failure, so DelayParamsTask only waits while the lookup is still
     * running.
     */
    private Runnable TrackingEnabledTask = new Runnable() {
        public void run() {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                limitAdTrackingSet = true;
            } catch (Throwable e) {
                limitAdTrackingSet = true;
                e.printStackTrace();
            }
        }
    };
    /**
     * Fallback trigger posted by the constructors and reinitialize. Whichever arrives first, this
     * task or the AdParams2 listener callback, runs paramsChanged, and the gotParams guard turns
     * the other into a no-op.
     */
    private Runnable ParamTask = new Runnable() {
        public void run() {
            try {
                // Removes any other pending copy of this task, so it runs once even if it was
                // posted twice. The other self-removing tasks below follow the same pattern.
                handler.removeCallbacks(ParamTask);
            } catch (Throwable e) {
            }
            paramsChanged();
        }
    };
    private Runnable ActivateTask = new Runnable() {
        public void run() {
            // In verify mode no adapter is ever started; the controller only reports that it is
            // ready.
            if (verifyMode) {
                ready = true;
                return;
            }

            activateSources();
        }
    };
    /**
     * Moves adapter start-up onto the activity's UI thread. finishParamsChanged can run on the
     * DelayParamsTask worker thread, and activateSources reposts this task to continue a
     * time-sliced pass.
     */
    private Runnable ActivateOnUITask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(ActivateOnUITask);
            } catch (Throwable e) {
            }
            activity.runOnUiThread(ActivateTask);
        }
    };
    // request the backup source again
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
            // Re-resolves the default rewarded tier when it runs, because activateReward or
            // reinitialize may have changed rewardedTier after the task was posted.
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
            // Posted by activateSources and by adDismissed after an interstitial, so the bidder
            // tier refreshes its bids while a new waterfall ad is loading.
            if (bidderTier != null) {
                bidderTier.startRequests();
            }
        }
    };

    private Runnable DelayParamsTask = new Runnable() {
        public void run() {
            try {
                int waitCount = 0;
                // Waits for the advertising-id check so processParams sees the final
                // limitAdTracking value. waitCount goes from 0 and stops once it exceeds 20, so at
                // most 21 sleeps of 50 ms, about 1.05 s.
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
            // Runs on this worker thread, not the UI thread. finishParamsChanged hands adapter
            // start-up back to the UI thread through ActivateOnUITask.
            finishParamsChanged();
        }
    };
    private Runnable MWESTask = new Runnable() {
        @SuppressWarnings("unchecked")
        public void run() {
            try {
                log("MWESTask");
                while (true) {
                    // take blocks until an event is queued, so this consumer thread runs for the
                    // life of the process.
                    final HashMap<String, Object> evntMap = mwesQueue.take(); // Blocks until something appears
                    addMWESEventReal(evntMap);
                }
            } catch (Throwable e) {
                // Any failure in the consumer turns both event kinds off for the session instead
                // of retrying.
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
            // Deferred interstitial used for adDelayTime, for a cache reload and for a rapid ad
            // that has just loaded. Passing true lets a house ad fill if every network path fails.
            if (privateDisplayAd(true)) {
                lastAdTime = SystemClock.uptimeMillis();
                adWasDisplayed = true;
                mwActivity.adWasDisplayed();
            } else {
                adWasDisplayed = false;
                // mraidClose true makes adDismissed notify the host and restore sound without
                // touching ad timers or sending an impression event.
                adDismissed(null, true);
            }
        }
    };
    private Runnable NotifyDismissedTask = new Runnable() {
        public void run() {
            try {
                // Host callbacks are run on the UI thread because adapters may call back from
                // other threads. Exceptions from host code are only printed, so they cannot break
                // the ad flow.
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
                            // Code 0 reports a successful reward. adRewardedError posts the task
                            // below, which passes 1.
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
            // Replays the latest deferred request error. If several errors arrive within the 5 s
            // window, only the last adapter saved is forwarded.
            if (saveISMAdapter != null) {

                if (saveISMAdapter.activeTier != null) {
                    saveISMAdapter.activeTier.requestError(saveISMAdapter);
                } else {
                    log("activeTier is null adapter: " + saveISMAdapter.sourceName);
                }
            }
        }
    };
    // handler for current activity
    protected Handler handler;
    /**
     * Wall-clock milliseconds of the last pause or stop. shouldReinitialize measures background
     * time from it, and 0 means not stopped since the last reset.
     */
    private long stopTime;
    private boolean adBlock;
    /**
     * Caches the result of the first isAdBLocking call; adBlock holds that result.
     */
    private boolean adBlockCalled;
    /**
     * TCF consent string read from default preferences. It is forwarded to MWXSettings only when
     * subjectToGDPR is set.
     */
    protected String tcfString;
    /**
     * House-ad gate from the internalads option. 0 disables house ads; otherwise a house ad may
     * show once adsShown + 1 reaches this value, so 1 allows one from the first ad.
     */
    private int internalAds;
    private boolean internalClick;
    // keeps track of which internal creative image we're currently showing
    private int internalAdNbr;
    /**
     * Drawable resource id parsed from the host's house-ad info. displayInternal sets it on the
     * legacy layout's button.
     */
    private int currentInternalImageID;
    // internal ads
    private ArrayList<String> internalCreative;
    /**
     * Parallel lists indexed by internalAdNbr, one entry per ad in mwinternalads.json. Missing
     * landscape and tablet variants hold the portrait creative instead.
     */
    private ArrayList<String> internalCreativeLandscape;
    private ArrayList<String> internalCreativeTablet;
    private ArrayList<String> internalCreativeTabletLandscape;
    /**
     * Optional per-ad URLs. A missing key stores an empty string so these lists stay aligned with
     * the creatives.
     */
    private ArrayList<String> newInternalImpressionURL;
    private ArrayList<String> newInternalClickURL;
    private ArrayList<String> newInternalAltClickURL;
    private ArrayList<String> newInternalKochavaURL;
    /**
     * Wall-clock time a house ad was shown, reported as display_Time in adDisplayEvent.
     */
    private long internalDisplayTime;
    /**
     * From the internalrewardedads option; 0 disables the house rewarded video.
     */
    private int internalRewardedAds;
    // keeps track of the number of ads the user has seen
    private int realAds;
    /**
     * True only when mwinternalads.json parsed completely. displayInternal then uses the JSON
     * creatives instead of the host-supplied house ads.
     */
    private boolean newStyleInternalAd;

    /**
     * Milliseconds between non-rewarded ads. It is 15000 until the options load; after that the
     * default is 20000 and the minimum is 6000.
     */
    private int minAdTime;

    /**
     * From the appname option. It names the event-service database when this controller creates
     * the service, and that service is not created while the name is empty.
     */
    String appName;
    String appURL;
    private ArrayList<String> internalVideoCreative;
    private ArrayList<String> internalVideoClickURL;
    private ArrayList<String> internalVideoImpressionURL;
    private ArrayList<String> internalVideoKochavaURL;
    /**
     * Index of the last house video shown, saved so the rotation continues across launches; -1
     * means none shown yet.
     */
    private int internalVideoNbr;
    /**
     * Newest-first, timestamped history of banner networks (lastNativeAdNet holds native ones); at
     * most 4 entries are held and 3 are saved.
     */
    private ArrayList<String> lastBannerAdNet;
    private ArrayList<String> lastNativeAdNet;
    /**
     * Network name of the last display, or a marker such as Internal, InternalVideo or ERROR when
     * the tier reports no source.
     */
    private String lastDisplayNet;
    /**
     * Last display info, copied into the prev crash string each time clearCrashData clears the
     * current ad string.
     */
    private String prevDispAdInfo;
    /**
     * How many times each demographic question has been asked, persisted and compared against
     * allowedDemoAsks.
     */
    private int genderAskCount;
    private int ageAskCount;
    /**
     * 0 for a normal house ad, 1 for the gender question, 2 for the age question. It is passed to
     * the house-ad activity and reported as the advertiser field.
     */
    private int demoAd;
    /**
     * Set true by processOptions. processSources then maps the two MWX adapter class names to
     * their MWX2 variants.
     */
    private boolean MWX2;
    /**
     * Events added since the last upload. addMWESEventReal and addSWImpressionEvent reset it when
     * they upload.
     */
    private int eventCount;
    /**
     * True on the first parameter load of a calendar day, and always true in test mode.
     */
    private boolean newDay;
    /**
     * Event names from sweventslist, split on commas without trimming. They are consulted only
     * when swEvents is 0.
     */
    private List<String> eventList;
    /**
     * Random UUID attached to every event as ac2_session_id; reinitialize replaces it.
     */
    private String eventSessionID;
    private boolean hasBannerRefreshTimeBeenSet;
    /**
     * Filled by handleParticipatingAdapters before each waterfall display and cleared by
     * adDismissed. adDisplayEvent reports them as 2ndprice or mwxlostprice.
     */
    private boolean hasMWXBidderAd;
    private double highestMWXBidPrice;
    private double highestPrice;
    private double secondPrice;
    /**
     * Lowercased network names that must play silently, from the dspsoundoff option; null when
     * none are configured.
     */
    private HashMap<String, String> soundOffDSPs;
    /**
     * Set when any history list changes. saveLastAdNets writes only when it is set and clears it
     * afterwards.
     */
    private boolean needSave;
    /**
     * Records that the host start arriving during a house-ad round trip was seen, so the next stop
     * counts as a real one.
     */
    private boolean onStartSeen;
    /**
     * silence stores the music stream volume here, and restoreVolume puts it back. forceSilence
     * asks for silence even when the host has sound on, and volumeSilenced records that the volume
     * was set to 0.
     */
    private int prevVolume;
    private boolean forceSilence;
    private boolean volumeSilenced;
    /**
     * Analytics agent class looked up by name, so the library is optional. The class and both
     * methods stay null when it is absent, and logEvent then skips the reflective call.
     */
    private Class Flurry;
    private Method FlurryLog;
    private Method FlurryLogParam;

    private static final String   MW_ADS_PREFS = "MWAds";

    /**
     * Reported as ac2_version. Several methods use the same literal, including the acv. match in
     * processDisable.
     */
    private static final String AC2VERSION = "3.2.5";

    /**
     * Applies only when another component owns the event service; when this controller owns it,
     * uploads happen every 10 events.
     */
    private static final int    MWES_UPLOAD_INC = 50; //number of events to accumulate before uploading

    /**
     * Main constructor. It records the instance and consent flags, starts the advertising-id
     * lookup, tries the saved rapid ad, starts or reuses the static AdParams2 fetch, and schedules
     * ParamTask. It then restores history, demographics, house-ad assets, privacy strings and the
     * device id request, and registers lifecycle callbacks.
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
        // A test listener alone switches on test mode, which also turns logging on below and keeps
        // every adapter started in shouldStartSource.
        if (testList != null) {
            testMode = true;
        }

        if (testMode) {
            logging = true;
        }
        // Started first so the lookup runs while construction and the parameter fetch continue;
        // paramsChanged waits for it to finish.
        checkLimitAdTracking();
        verifyMode = false;
        allowDemoAds = false;

        this.paramsName = paramsName;
        mwActivity = act;
        this.activity = mwActivity.getActivity();
        activityActive = true;
        currentActivity = this.activity;

        if (this.activity == null || !(this.activity instanceof Activity)) {
            logCriticalError("getActivity returned an invalid Activity object", null);
        }

        // Once consent is known, a first-consent timestamp is saved; an existing stored value is
        // kept.
        if (consentObtained)
            initConsentDate();
        minAdTime = 15000;
        internalAds = 1;

        tablet = isTablet();
        // Created on the constructing thread, so the controller must be built on a thread with a
        // Looper, normally the UI thread. Every delayed task runs there.
        handler = new Handler();

        slotInterstitial = 1;
        slotRewarded = 1;
        slotBanner = 1;
        slotNative = 1;
        MWAdNetAdapter.amazonConfigured = false;
        alwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled();

        // Crash guard. The flag is set to 1 before the rapid-ad adapter starts and reset to 0 in
        // paramsChanged, so if a launch dies in between, the next launch finds 1 and skips rapid
        // ads.
        if (getCrashFlag() == 0) {
            // Rapid ads are only set up while the crash flag is clear
            setCrashFlag(1);
            initRapidAds();
        }

        AdParams2.userAgent = "3.2.5";

        // A live AdParams2 from an earlier controller is replaced rather than shared. A finished
        // one is restarted with a Handler on this thread and this controller added as a listener.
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

        // Short delay when parameters are already loaded; otherwise a 5 s fallback in case the
        // listener callback never arrives.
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
        MWXContextualParamsUtil.setIsUnity(unity);
        // Restores the histories before any display can add to them, so getLastAdNets covers
        // earlier sessions.
        loadLastAdNets();
        loadDemoData();
        setupFlurry();
        setupLifecycleCallbacks();
        initNewStyleInternalAds();
        initInternalVideoAds();
        // Builds the privacy string before any adapter starts. A stored four-character value wins
        // over a newly built one.
        createCCPAPrivacyString(false);
        mwidController = new MWIDController(act, this);
        mwidController.requestDeviceAdvertisingID();
        getTCFString();
    }

    /**
     * Constructor used in verify mode
     */
    public MWAdNetController(MWActivity act, String paramsName, Boolean tablet, AdParams2 ads2) {
        // Verify constructor. It skips rapid ads, history, analytics, lifecycle registration and
        // privacy setup, forces testMode and verifyMode, and clears cached adapter app IDs before
        // the configuration is checked.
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

        // A caller-supplied AdParams2 is used as given, so verification can run against parameters
        // that are already loaded.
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

        mwidController = new MWIDController(act, this);
    }

    long getTotalDiskSpace() {
        return adParams.totalDiskSpaceMB;
    }

    long getAvailableDiskSpace() {
        return adParams.availableDiskSpaceMB;
    }

    private void getTCFString() {
        // Reads the consent string stored under IABTCF_TCString in default preferences. Values
        // shorter than 2 characters are ignored.
        try {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(activity.getApplicationContext());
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

    protected void revokeConsent() {
        // Clears consent state and its stored timestamp, asks each adapter to revoke, then takes
        // all of them out of service. An adapter whose revokeConsent throws is not added to the
        // removal list and keeps running.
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
                // Adapters are collected first and removed afterwards because
                // takeSourceOutOfService edits tier and backup lists.
                ArrayList<MWAdNetAdapter> remove = new ArrayList<MWAdNetAdapter>();
                for (int i = 0; i < sources.size(); i++) {
                    try {
                        MWAdNetAdapter adNet = sources.get(i);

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

    private void initConsentDate() {
        // Saves the first consent time only once; later launches keep the original date.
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

	/**
	 * Get the carrier name
	 */
	private void getCarrierName(Context cx) {
		// Prefers the SIM operator name and falls back to the network operator name when that is
		// empty. On failure carrierName stays null and adDisplayEvent leaves out the carrier
		// field.
		try {
			TelephonyManager tm = (TelephonyManager) cx.getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = tm.getSimOperatorName();
			if (carrierName == null || carrierName.length() == 0)
				carrierName = tm.getNetworkOperatorName();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	/**
	 * Ensure that android support libraries are available
	 */
	private void testForSupportV4() {
		
		// Getting the LocalBroadcastManager instance fails with a linkage error when the library
		// is absent; the Throwable catch turns that into supportV4 false and an optional alert.
		try {
			LocalBroadcastManager.getInstance(activity);
			supportV4 = true;
		} catch (Throwable tr) {
			logCriticalError("*** android support v4 is missing", tr);
			supportV4 = false;
			if (!noSupportAlert && AdControl2.BuildType != 1)
				errorAlert("The Android support V4 library is missing");
		}
	}

	private void testForSupportV7Recycler() {
	
		try {
			/* fails at runtime if the recyclerview library is missing or too old */
			new PagerSnapHelper();
			supportV7Recycler = true;
		} catch (Throwable tr) {
			logCriticalError("*** android support recyclerview is missing or too low of a version", tr);
			supportV7Recycler = false;
			if (!noSupportAlert && AdControl2.BuildType != 1)
				errorAlert("The Android support recyclerview library is missing or not version 25.1.0 or later");
		}
	}

	/**
	 * Determine whether Demographic Ads are allowed
	 */	
	protected void allowDemographicAds() {
		// Demographic questions are blocked only when GDPR applies and consent is missing.
		// displayInternalDemo checks the result.
		if (subjectToGDPR && !consentObtained)
			allowDemoAds = false;
		else
			allowDemoAds = true;	
	}

	/**
	 * Load configuration information for internal ads
	 */	
	private void initNewStyleInternalAds() {
		
		// Parses assets/mwinternalads.json into the parallel creative and URL lists. Any failure,
		// including a missing asset or an entry whose fallbacks need an absent creative key,
		// leaves newStyleInternalAd false, so the host-supplied house ads are used.
		newStyleInternalAd = false;
		try {
			InputStream is = activity.getAssets().open("mwinternalads.json");
			if (is == null)
				return;
			
			String jsonString = AdParams2.getJSONString(is);
		
			// parse json array of ads
			JSONObject jo = new JSONObject(jsonString);
			is.close();		
			JSONArray ads = jo.getJSONArray("ads");
			if (ads == null) {
				log("cannot find ads element in mwinternalads.json");
				return;
			}

			internalCreative = new ArrayList<String>();
			internalCreativeLandscape = new ArrayList<String>();
			internalCreativeTablet = new ArrayList<String>();
			internalCreativeTabletLandscape = new ArrayList<String>();
			newInternalClickURL = new ArrayList<String>();
			newInternalAltClickURL = new ArrayList<String>();
			newInternalKochavaURL = new ArrayList<String>();
			newInternalImpressionURL = new ArrayList<String>();
			// For example, an entry holding only creative and clickurl puts that creative into all
			// four creative lists and stores empty strings for the alt-click, tracking and
			// impression URLs.
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);

				if (ad.has("creative"))
					internalCreative.add(ad.getString("creative"));
				
				if (ad.has("lcreative"))
					internalCreativeLandscape.add(ad.getString("lcreative"));
				else
					internalCreativeLandscape.add(ad.getString("creative"));

				if (ad.has("creativeTablet"))
					internalCreativeTablet.add(ad.getString("creativeTablet"));
				else
					internalCreativeTablet.add(ad.getString("creative"));
				
				if (ad.has("lcreativeTablet"))
					internalCreativeTabletLandscape.add(ad.getString("lcreativeTablet"));
				else
					internalCreativeTabletLandscape.add(ad.getString("creative"));
				
				if (ad.has("clickurl"))
					newInternalClickURL.add(ad.getString("clickurl"));
				
				try {
					newInternalAltClickURL.add(ad.getString("altclickurl"));
				} catch (JSONException e1) {
					newInternalAltClickURL.add("");
				}
				
				try {
					newInternalKochavaURL.add(ad.getString("kochavaurl"));
				} catch (JSONException e1) {
					newInternalKochavaURL.add("");
				}
				
				try {
					newInternalImpressionURL.add(ad.getString("impurl"));
				} catch (JSONException e1) {
					newInternalImpressionURL.add("");
				}
				
			}
			
			newStyleInternalAd = true;
			
		} catch (Throwable tr) {
			newStyleInternalAd = false;
			return;
		}				
	}

	/**
	 * Read list of videos and impression url for self-promotional videos
	 */
	private void initInternalVideoAds() {
		
		// Loads assets/mwinternalvideo.json into parallel lists for the house rewarded video and
		// restores the last shown index. If the asset is missing, the lists stay null and
		// displayInternalRewardedAd returns false.
		try {
			InputStream is = activity.getAssets().open("mwinternalvideo.json");
			if (is == null)
				return;
			
			String jsonString = AdParams2.getJSONString(is);
		
			// parse json array of ads
			JSONObject jo = new JSONObject(jsonString);
			is.close();		
			JSONArray ads = jo.getJSONArray("videos");
			if (ads == null) {
				log("cannot find video elements in mwinternalvideo.json");
				return;
			}

			internalVideoCreative = new ArrayList<String>();
			internalVideoClickURL = new ArrayList<String>();
			internalVideoKochavaURL = new ArrayList<String>();
			internalVideoImpressionURL = new ArrayList<String>();
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);

				if (ad.has("creative"))
					internalVideoCreative.add(ad.getString("creative"));
				
				if (ad.has("clickurl"))
					internalVideoClickURL.add(ad.getString("clickurl"));
				
				try {
					internalVideoKochavaURL.add(ad.getString("kochavaurl"));
				} catch (JSONException e1) {
					internalVideoKochavaURL.add("");
				}
				
				try {
					internalVideoImpressionURL.add(ad.getString("impurl"));
				} catch (JSONException e1) {
					internalVideoImpressionURL.add("");
				}
				
				// get the ad number from the last ad
				SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
				internalVideoNbr = prefs.getInt("internalVideoNbr", -1);
				
			}
			
		} catch (Throwable tr) {
			log("mwinternalvideo.json error");
			return;
		}		
	}

	/**
	 * check and capture LimitAdTracking status
	 */
	private void checkLimitAdTracking() {
		// Runs TrackingEnabledTask on a new thread. If the thread cannot start, the check counts
		// as done so parameter processing is not held up.
		try {
			Thread th = new Thread(TrackingEnabledTask);
			th.setPriority(Thread.MAX_PRIORITY);
		    th.start();			
		} catch (Throwable tr) {
			limitAdTrackingSet = true; // if no ability to check, treat the check as done
			tr.printStackTrace();
		}
	}

	/**
	 * Get the details for the rapid ad from a config file
	 * 
	 * "MWRapidAdInfo" is a JSON file in the app's private files. Its "class" entry names
	 * an adapter class in com.cyreno.advertising (AdMob is not allowed).
	 * If the file is missing, nothing is set up.
	 */
	private void initRapidAds() {
		// On success the adapter becomes backupSource and the only entry in sources, and a request
		// starts at once, so an ad can be ready before the remote parameters arrive.
		MWAdNetAdapter an = null;
		
		try {
			
			// Test mode never uses the saved rapid ad.
			if (testMode)
				return;
			
	        InputStream is = activity.openFileInput("MWRapidAdInfo");
	        
			String jsonString = AdParams2.getJSONString(is);
			
			// close file
			is.close();
			
			// parse json
			JSONObject genParams = new JSONObject(jsonString);
			
			if (logging)
				log("initRapidAds: " + genParams.toString());
			
			String sourceName = genParams.getString("class");
			if (sourceName.contains("AdMob")) {
				log("rapid ads cannot use AdMob");
				return;
			}

			sourceName = "com.cyreno.advertising." + sourceName;
			Class<?> adClass = Class.forName(sourceName);
			an = (MWAdNetAdapter) adClass.newInstance();
			an.init(this, activity, genParams, false);
			
			// An adapter that marks itself unusable during init is dropped, and no controller
			// state changes.
			if (an.unusable)
				return;
			
			try {
				SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
				rapidAdDelay = prefs.getInt("rapidaddelay", 0);
			} catch (Throwable tr) {}			
			log("rapidAdDelay=" + rapidAdDelay);
			
			backupSource = an;
			an.backup = true;
			// processSources creates these lists only when they are null, so the rapid adapter
			// stays first. Its name then matches the backupSource name, which makes processSources
			// skip the duplicate entry without an error.
			sources = new ArrayList<MWAdNetAdapter>();
			sourcesByName = new HashMap<String,MWAdNetAdapter>();
			sourcesByName.put(an.sourceName, an);
			// start the adapter, it only needs to be added if its enabled
            if (an.startNet()) {
            	sources.add(an);
                an.enabled = true;
                deadmanTime = 62000;
                rapidAdInit = true;
                requestBackup();
            }
			
		} catch (FileNotFoundException fnf) {
			// quietly fail, its expected
		} catch (Throwable tr) {
			tr.printStackTrace();
			backupSource = null;
			rapidAdDelay = 0;
		}
	}

	/**
	 * Control whether alerts are popped up to the user/QA.
	 * 
	 * A copy of the alert is always written to the log.
	 * 
	 * @param onoff	if true, pop up alerts
	 */
	public void setAlertOnErrors(boolean onoff) {
		alertOnErrors = onoff;
	}

	/**
	 * Set up the lifecycle callbacks
	 */
	private void setupLifecycleCallbacks() {
		// Registers for every activity in the application. Each callback acts only for the owning
		// activity, except onActivityStarted, which records any activity as currentActivity.
		try {
			Application app = activity.getApplication();
			app.registerActivityLifecycleCallbacks(this);		
			app.registerComponentCallbacks(this);				
		} catch (Throwable tr) {
			logCriticalError("setupLifecycleCallbacks", tr);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Only has an effect while a legacy house-ad layout is showing; see switchOrientation.
		switchOrientation(newConfig.orientation);
	}

	public void onActivityDestroyed(Activity osActivity) {
		// Only the owning activity's destruction unregisters the callbacks and saves history;
		// destruction of other activities is ignored.
		if (osActivity == activity) { 

			try { // need a separate try block otherwise adcDestroy() won't be called if the unregister throws an excpetion
				Application app = activity.getApplication();
				// remove callbacks
				app.unregisterActivityLifecycleCallbacks(this);			
				app.unregisterComponentCallbacks(this);			
			} catch (Throwable tr) {
			}
			
			// cleanup
			adcDestroy(activity);
		}
	}

	public void onActivityPaused(Activity osActivity) {
		if (osActivity == activity) { 
			// activityActive follows only the owning activity. isAdDisplaying reads it to infer
			// that a network ad is covering the host.
			activityActive = false;
			adcPause();
		}
	}

	public void onActivityResumed(Activity osActivity) {
		if (osActivity == activity) {
			activityActive = true;
			adcResume();
		}
	}

	public void onActivityStarted(Activity osActivity) {
		// currentActivity follows every activity that starts, but the start handling below runs
		// only for the owning activity.
		currentActivity = osActivity;
		if (osActivity == activity) {
			activityActive = true;
			onStart();
		}
	}

	public void onActivityStopped(Activity osActivity) {
		if (osActivity == activity) {
			activityActive = false;
			onStop();
		}		
	}

	/**
	 * Get the handler for this activity
	 *  
	 * @return			the handler associated with the activity that "owns" this object
	 */
	Handler getHandler() {
		return handler;
	}

	/**
	 * Display an alert
	 * 
	 * This method may only be called from the UI thread.
	 * 
	 * @param msg			the error to display
	 */
	private void showAlert(final String msg) {
		// Any failure to build or show the dialog is swallowed, since alerts only help debugging.
		try {			
			new AlertDialog.Builder(activity)
			.setMessage(msg)
			.setTitle("AdControl")
			.setCancelable(true)
			.setNeutralButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create()
			.show();										
		} catch (Throwable tr) {}		
	}

	/**
	 * Display an alert
	 * 
	 * Can be called from UI thread or a separate thread. Generally used to indicate error conditions.
	 * 
	 * This method only pops up an alert. It does not log or write to console.
	 * 
	 * @param msg			the error to display
	 */
	protected void errorAlert(final String msg) {
		try {
			
			// Shows the dialog inline on the main thread; from other threads it posts to the UI
			// thread, because dialogs must be created there.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) 				
				showAlert(msg);
			else 
				activity.runOnUiThread(new Runnable(){
					public void run() 
					{ 
						showAlert(msg); 
					}
				}); 
		} catch (Throwable tr) {} 
	}

	/**
	 * Log a configuration error
	 * 
	 * Adds the message to the list of configuration errors and writes it to the error log.
	 * (If the error is fatal crash, you should use logCriticalError()
	 *  
	 * @param msg			the message
	 */
	protected void logConfigError(final String msg) {
		
		// Errors pile up newline-separated until reinitialize resets configError to null.
		if (configError == null) {
			configError = new StringBuffer(msg);
		} else
			configError.append("\n" + msg);
		
		Log.e("CONFIGURATION ERROR", msg);
	}

	/**
	 * Log an error
	 * 
	 * This will pop up an alert (if enabled) as well as write the message to the error log
	 * (If the error is fatal crash, you should use logCriticalError()
	 *  
	 * @param msg			the message
	 */
	protected void logError(final String msg) {
		
		// When ac2Events is on, every logged error is also sent as an AC2Event.
		Log.e("MWAdNetController", msg);

		if (alertOnErrors)
			errorAlert(msg);
		
		// report the event
		sendAC2Event(msg);	
	}

	/**
	 * Log a critical error
	 * 
	 * Critical errors are always written to the log and added to the list of critical errors.
	 * An alert is popped up in test mode or when alerts are enabled.
	 *  
	 * @param msg			the message
	 * @param e				an exception error from a try statement (can be null if not an exception)
	 */
	public void logCriticalError(final String msg, Throwable e) {
		// Logged three times at error level and appended to criticalError. It is shown as an alert
		// in test mode or when alerts are on, and sent as an AC2 event with the exception message
		// added when there is one.
		for (int i=0; i < 3; i++)
			Log.e("MWAdNetController", "*CRITICAL ERROR:" + msg);
			
		if (criticalError == null)
			criticalError = new StringBuffer(msg);
		else
			criticalError.append("\n" + msg);

		if (testMode  ||  alertOnErrors) {
			if (e != null)
				e.printStackTrace();		
			errorAlert(msg);
		} else if (e != null) {
			e.printStackTrace();
		}
		
		// report the event
		if (e != null)
			sendAC2Event("*CRITICAL ERROR:" + msg + " - " + e.getMessage());	
		else
			sendAC2Event("*CRITICAL ERROR:" + msg);
	}

	/**
	 * Write a simple debug message to the log
	 * 
	 * @param msg			the message
	 */
	protected void log(String msg) {
		if (logging)
			Log.d("MWAdNetController", msg);
	}

	/**
	 * Determine if a network is disabled
	 * 
	 * @param network	the network to test
	 * @return			true if the network is in the list of disabled networks
	 */
	protected boolean isNetDisabled(String network) {
		// disabledNets is keyed by net name from matching Disable entries. Before processDisable
		// finds a match the map is null, so every net counts as enabled.
		if (disabledNets == null)
			return false;
		
		return disabledNets.get(network) != null;
	}

	/**
	 * Get the raw height of the screen (the longer side) if possible
	 * 
	 *  If you cannot get the raw height, the function return zero
	 */
	public int getRawScreenHeight() {
	    // On API 17 and later, returns the longer side of the physical display, so the value does
	    // not depend on orientation. Older releases call getRawHeight by reflection, and any
	    // failure returns 0.
	    try {
	        Display disp = activity.getWindowManager().getDefaultDisplay();
	        int retval;
	        if(Build.VERSION.SDK_INT >= 17){
	            Point realSize = new Point();
	            disp.getRealSize(realSize);
	            retval = realSize.x > realSize.y ? realSize.x : realSize.y;
	        }
	        else {
	            Method mGetRawH = Display.class.getMethod("getRawHeight");
	            retval = (Integer) mGetRawH.invoke(disp);
	        }
	        return retval;
	    } catch(Throwable ex) {
	    	ex.printStackTrace();
	    	return 0;
	    }
	}

	/**
	 * Get the raw width of the screen (the shorter side) if possible
	 * 
	 *  If you cannot get the raw width, the function return zero and reports the error 
	 */
	public int getRawScreenWidth() {
	    // Mirrors getRawScreenHeight but returns the shorter side, so width and height keep a
	    // fixed meaning in either orientation.
	    try {
	        Display disp = activity.getWindowManager().getDefaultDisplay();
	        int retval;
	        if(Build.VERSION.SDK_INT >= 17){
	            Point realSize = new Point();
	            disp.getRealSize(realSize);
	            retval = realSize.x < realSize.y ? realSize.x : realSize.y;
	        }
	        else {
	            Method mGetRawW = Display.class.getMethod("getRawWidth");
	            retval = (Integer) mGetRawW.invoke(disp);
	        }
	        return retval;
	    } catch(Throwable ex) {
	    	ex.printStackTrace();
	    	return 0;
	    }
	}

	/**
	 * Determine the full height of the screen
	 * 
	 * Uses the raw screen height when available, otherwise DisplayMetrics
	 *  
	 * @return		number of pixels in the height of the screen, 0 on error
	 */
	public int calculateHeight() {

		// DisplayMetrics.heightPixels is used only when the raw size is unavailable, which
		// getRawScreenHeight signals by returning 0.
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int for_comparison = metrics.heightPixels;
			
			if (Build.VERSION.SDK_INT >= 11) {
				int active_height = getRawScreenHeight();
				if (active_height > 0)
					for_comparison = active_height;
			} 		
			
			return for_comparison;
		} catch (Throwable tr) {
			return 0;
		}
	}

	/**
	 * Determine the full width of the screen
	 * 
	 * Uses the raw screen width when available, otherwise DisplayMetrics
	 *  
	 * @return		number of pixels in the width of the screen, 0 on error
	 */
	public int calculateWidth( ) {

		// Same as calculateHeight for width: the raw shorter side replaces
		// DisplayMetrics.widthPixels whenever it is non-zero.
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int for_comparison = metrics.widthPixels;
			
			if (Build.VERSION.SDK_INT >= 11) {
				int active_width = getRawScreenWidth();
				if (active_width > 0)
					for_comparison = active_width;
			} 		
			
			return for_comparison;
		} catch (Throwable tr) {
			return 0;
		}
	}

	/**
	 * Get the diagonal in inches
	 * 
	 * (assumes square pixels)
	 *   
	 */
	public double calculateScreenDiagonal() {
				
		// For example, 1080 by 1920 px at 480 dpi gives sqrt(1166400 + 3686400) / 480, about 2203
		// / 480, which is 4.59 inches. Failures return -1, which isTablet treats as a phone.
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
						
			int density = metrics.densityDpi;			
			
			int devWidth = calculateWidth(); // in pixels
			int devHeight = calculateHeight(); // in pixels
									
			double screenDiagonal = Math.sqrt(devHeight*devHeight + devWidth*devWidth) / density;

			return screenDiagonal;
			
		} catch (Throwable tr) {			
			return -1;
		}
	}

	/**
	 * Determine if the app is running on a tablet or not
	 * 
	 * Takes into account the diagonal and the resolution.
	 *  
	 * @return				return true if this is a tablet
	 */		
	public boolean isTablet() {
			
		// A tablet needs a diagonal of at least 7 inches, a short side of at least 768 dp and a
		// long side of at least 90% of 1024 dp. At density 2.0 that means at least 1536 by 1843.2
		// px.
		try {
			double diagonal = calculateScreenDiagonal();
			if (diagonal < 7.0)
				return false;
			
			int width = calculateWidth(); // in pixels
			int height = calculateHeight(); // in pixels

			if (width > height) {
				int swap = height;
				height = width;
				width = swap;
			} 			
			
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			if (width < 768.0f * metrics.density)
				return false;
			
			if (height < metrics.density * 1024.0f * 0.9)
				return false;
			
			return true;
		} catch (Throwable tr) {
			return false; // just in case
		}	
	}

	/**
	 * Determine whether a source should be started
	 * 
	 * If the source is currently assigned to a tier, it should be on. Backups are always on.
	 * If test mode is true, all nets are started so that they can be examined.
	 * 
	 * @param an				the ad network to check
	 * @return					true if the source should be started based on current tiers plus any 
	 * 							necessary special processing
	 */
	private boolean shouldStartSource(MWAdNetAdapter an) {
		// For example, an adapter that is in no tier, is not a backup and is not the
		// amazonBidderAdapter starts only in test mode.
		if (an == null)
			return false;

		// sources that are not usable are not run
		if (an.unusable)
			return false;
		
		// if the network is currently active, keep it active
		if (an.activeTier != null)
			return true;

		// if the network is on any tier, keep it active
		if (an.tiers != null  &&  an.tiers.size() > 0)
			return true;
			
		// backup adapter is always active
		if (an == backupSource)
			return true;

		// Amazon bidder adapter is always active
		if (an == amazonBidderAdapter)
			return true;

		// other backups are always active
		if (backups != null  &&  backups.contains(an))
			return true;
		
		// test mode means keep networks always active
		if (testMode)
			return true;

		return false;
	}

	/**
	 * Starts every adapter that shouldStartSource approves, in slices of at most activateLimit ms.
	 * Failed starts are gathered and taken out of service only after the full pass, and then the
	 * request tasks are scheduled.
	 */
	public void activateSources() {
		long startActivateTime = System.currentTimeMillis();
		log("activateSources");
		// With no sources at all the controller is ready immediately, and no request task is
		// scheduled.
		if (sources == null) {
			ready = true;
			return;
		}

		int i = activateSourcesPosition;
		while (i < sources.size()) {
			MWAdNetAdapter source = null;
			try {
				source = sources.get(i);
			} catch (Throwable e) {
			}

			if (shouldStartSource(source)) {
				boolean success = false;
				try {
					// Adapters that are already enabled, such as a rapid ad started by
					// initRapidAds, are not started twice.
					if (source.enabled)
						//already started, nothing to do for this source
						success = true;
					else {
						log("Starting " + source.sourceName);
						success = source.startNet();
					}
				} catch (Throwable t) {
					t.printStackTrace();
					logCriticalError("startNet exception", t);
				}

				if (success) {
					source.enabled = true;
				} else {
					if (activateRemoveSources == null)
						activateRemoveSources = new ArrayList<MWAdNetAdapter>();
					if (source != null)
						activateRemoveSources.add(source);
				}
			}

			//check elasped time, start again later if too long
			activateSourcesPosition++;
			// The position is advanced before this check, so the next slice starts after the
			// adapter just handled. For example, if the limit is reached on index 4, the pass
			// continues at index 5 after 25 ms.
			if ((System.currentTimeMillis() - startActivateTime) >= activateLimit) {
				log("activateSources delay");
				handler.postDelayed(ActivateOnUITask, 25);
				return;
			}
			i++;
		}

		if (activateRemoveSources != null) {
			for (MWAdNetAdapter source : activateRemoveSources)
				takeSourceOutOfService(source);
		}

		// Request order: bidder at 20 ms, backup and waterfall at 25 ms, default rewarded tier at
		// 1 s. Test mode skips all of it, so ads are only requested through requestAdFromSource.
		if (!testMode) {
			_startRequestProcess = true;
			if (bidderTier != null) {
				handler.postDelayed(StartBidderTierTask, 20);
			}
			handler.postDelayed(RequestBackupTask, 25);
			handler.postDelayed(StartTierTask, 25);
			if (rewardedTier != null)
				handler.postDelayed(StartRewardTierTask, 1000);
			if (rewardedTiersThatHaveCalledActivate != null) {
				// Iterates over a copy because activateReward may add to the list while it runs.
				for (String aRewardedTierThatGotActivated : new ArrayList<String>(rewardedTiersThatHaveCalledActivate)) {
					activateReward(aRewardedTierThatGotActivated);
				}
			}
			if (offerwallTier != null)
				offerwallTier.startRequests();
		}

		ready = true;

		if (analytics) {
			try {
				// The AdLimit event is sent only when the user limits ad tracking, with 99 as the
				// country when none is known.
				if (limitAdTracking) {
					HashMap<String, String> p = new HashMap<String, String>();
					if (adParams.getCountry() != null)
						p.put("Country", adParams.getCountry());
					else p.put("Country", "99");
					p.put("OS", Build.VERSION.RELEASE);
					p.put("Device", Build.MODEL);

					logEvent("AdLimit", p);
				}
			} catch (Throwable e) {
			}
		}

		// Reset so the next parameter pass or reinitialize starts from the first adapter.
		activateSourcesPosition = 0;
		activateRemoveSources = null;
		log("activateSources finished");
	}

	private void requestBackup() {
		// Keeps one backup ad loading. It does nothing while the current backup has an ad or a
		// request in flight. Once ready, it switches to backups[backupIdx], wrapping to 0 past the
		// end; before ready it only requests the existing backupSource, which is how the rapid ad
		// loads early.
		if (testMode)
			return;
		log("requestBackup");

		if (backupSource != null && backupSource.enabled && (backupSource.isAdReady() || backupSource.requestInProgress))
			return;

		if ((ready && backups != null && backups.size() > 0)) {
			if (backupIdx >= backups.size())
				backupIdx = 0;
			backupSource = backups.get(backupIdx);
		}


		if (backupSource != null && backupSource.enabled && !backupSource.isAdReady() && !backupSource.requestInProgress)
			backupSource.preRequest(null);
	}

	private boolean startTierProcessing() {

		// Starts requests on the first tier, in list order, whose startRequests succeeds; later
		// tiers are reached through tierFinished. If none starts, a single retry is scheduled 5 s
		// later.
		boolean retValue = false;

		log("startTierProcessing");
		try {
			if (tiers != null && tiers.size() > 0) {
				for (MWAdNetTier xtier : tiers) {
					if (xtier == null)
						continue;

					if (xtier.startRequests()) {
						xtier.activated = true;
						retValue = true;
						break;
					}
				}
			}

			if (!retValue) {
				log("startTierProcessing: unable to startRequests on any Tier");
				if (!retriedTiers) {
					retriedTiers = true;
					handler.postDelayed(StartTierTask, 5000);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return retValue;
	}

	protected void tierFinished(MWAdNetTier xtier) {

		// Moves from the finished waterfall tier to the next one, wrapping to the first, and stops
		// at the first that accepts. At most tiers.size() candidates are tried. For example, with
		// 3 tiers and tier 2 finished, it tries tiers 0, 1 and 2 in turn.
		log("tierFinished: " + xtier.name);
		if (tiers == null || tiers.size() == 0)
			return;

		// Special tiers restart their own requests and never pass control to the waterfall.
		if (xtier == bidderTier || xtier == rewardedTier ||
				xtier == bannerTier || xtier == nativeTier)
			return;

		try {

			for (int i = 0; i < tiers.size(); i++) {
				if (xtier.index + 1 >= tiers.size()) {
					log("reset to 1st Tier");
					xtier = tiers.get(0);
				} else {
					xtier = tiers.get(xtier.index + 1);
				}

				if (xtier.startRequests()) {

					if (xtier.rewarded) {
						xtier.activated = true;
					}
					return;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		log("tierFinished: unable to startRequests on any Tier");
	}

	protected void takeSourceOutOfService(MWAdNetAdapter as) {
		// Disables the adapter and records it in sourcesOutOfService. It stays in sources and
		// sourcesByName, so diagnostic lookups still find it.
		try {
			log("takeSourceOutOfService: " + as.sourceName);
			as.enabled = false;
			if (sourcesOutOfService == null)
				sourcesOutOfService = new ArrayList<MWAdNetAdapter>();
			sourcesOutOfService.add(as);

			if (as.tiers != null) {
				int tierSize = as.tiers.size();
				// Always calls removeAdapter on the adapter's first remaining tier, at most as
				// many times as it had tiers, and stops once as.tiers is empty.
				for (int j = 0; j < tierSize; j++) {
					if (as.tiers.size() <= 0)
						break;
					as.tiers.get(0).removeAdapter(as);
				}
			}


			if (backups != null)
				backups.remove(as);

			// With backupSource cleared, requestBackup can install the next entry of backups once
			// ready.
			if (backupSource == as) {
				backupSource = null;
			}

		} catch (Throwable t) {
			logCriticalError("Exception in takeSourceOutOfService", t);
		}
	}

	private void finishParamsChanged() {
		// May run on the DelayParamsTask worker thread. processParams runs here, and the
		// ActivateOnUITask post moves adapter start-up back to the UI thread.
		log("finishParamsChanged");
		initNewDay();

		processParams();

		activateRemoveSources = null;
		activateSourcesPosition = 0;
		handler.postDelayed(ActivateOnUITask, 25);

		adNetInit = true;
	}

	@Override
	public void paramsChanged() {
		// Only the first call after construction or reinitialize does any work. The crash flag is
		// cleared here because reaching parameter processing means the rapid-ad start-up survived.
		if (gotParams) {
			return;
		}

		setCrashFlag(0);

		gotParams = true;

		// If the advertising-id check is still running, processing continues on a worker thread
		// that waits for it, so the caller is never blocked.
		if (!limitAdTrackingSet) {
			try {
				new Thread(DelayParamsTask).start();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		finishParamsChanged();
	}

	public String getAdResponseInfoFromSource(String srcName) {
		// These diagnostic lookups include unusable adapters, since sourcesByName keeps every
		// parsed entry.
		MWAdNetAdapter adNetAdapter = sourcesByName.get(srcName);
		if (adNetAdapter != null)
			return adNetAdapter.getAdResponseInfo();
		return null;
	}

	public long getResponseTimeFromSource(String srcName) {
		MWAdNetAdapter adNetAdapter = sourcesByName.get(srcName);
		if (adNetAdapter != null)
			return adNetAdapter.responseTime;
		return 0;
	}

	public String getSDKVersionFromSource(String srcName) {
		MWAdNetAdapter adNetAdapter = sourcesByName.get(srcName);
		if (adNetAdapter != null)
			return adNetAdapter.getSDKVersion();
		return "Unavailable";
	}

	public String getExtInfoFromSource(String srcName) {
		MWAdNetAdapter adNetAdapter = sourcesByName.get(srcName);
		if (adNetAdapter != null) {
			try {
				if (adNetAdapter.adapterParams != null)
					return adNetAdapter.adapterParams.toString(2);
			} catch (Throwable t) {
			}
		}
		return "(None)";
	}

	public String getNetName(String sourceName) {
		MWAdNetAdapter adNetAdapter = sourcesByName.get(sourceName);
		if (adNetAdapter != null)
			return adNetAdapter.netName;
		return "(None)";
	}

	protected void adcDestroy(Activity act) {
		// Saves the histories only if something changed since the last save.
		if (needSave)
			saveLastAdNets();
	}

	protected void adcPause() {
		// stopTime is set before the adStopStart check, so time spent in a house-ad activity also
		// counts as background time.
		stopTime = System.currentTimeMillis();

		if (adStopStart)
			return;

		log("onPause");
		if (sources == null)
			return;

		// Adapters whose onPause throws are collected and disabled after the loop, so the sources
		// list stays unchanged while it is iterated.
		ArrayList<MWAdNetAdapter> bad = null;
		for (int i = 0; i < sources.size(); i++) {
			MWAdNetAdapter source = null;
			try {
				source = sources.get(i);
				source.onPause();
			} catch (Throwable t) {
				logCriticalError("onPause exception", t);
				if (bad == null)
					bad = new ArrayList<MWAdNetAdapter>();
				if (source != null)
					bad.add(source);
			}
		}

		if (bad != null) {
			for (MWAdNetAdapter badAN : bad)
				takeSourceOutOfService(badAN);
		}

		if (bad != null) {
			for (MWAdNetAdapter badAN : bad)
				takeSourceOutOfService(badAN);
		}

		try {
			if (tiers != null) {
				for (int i = 0; i < tiers.size(); i++) {
					tiers.get(i).onPause();
				}
			}

			if (bannerTier != null)
				bannerTier.onPause();

			if (nativeTier != null)
				nativeTier.onPause();

			if (bidderTier != null)
				bidderTier.onPause();
		} catch (Throwable t) {
			logCriticalError("onPause exception", t);
		}
	}

	protected void adcResume() {
		// End of a house-ad round trip. The resume after the ignored start clears adStopStart and
		// onStartSeen, and nothing is resumed because adcPause skipped the pause.
		if (adStopStart) {
			adStopStart = false;
			onStartSeen = false;
			return;
		}

		log("onResume");
		if (sources == null)
			return;

		ArrayList<MWAdNetAdapter> bad = null;
		for (int i = 0; i < sources.size(); i++) {
			MWAdNetAdapter source = null;
			try {
				source = sources.get(i);
				source.onResume();
			} catch (Throwable t) {
				logCriticalError("onResume exception", t);
				if (bad == null)
					bad = new ArrayList<MWAdNetAdapter>();
				if (source != null)
					bad.add(source);
			}
		}

		if (bad != null) {
			for (MWAdNetAdapter badAN : bad)
				takeSourceOutOfService(badAN);
		}

		if (bad != null) {
			for (MWAdNetAdapter badAN : bad)
				takeSourceOutOfService(badAN);
		}

		try {
			if (tiers != null) {
				for (int i = 0; i < tiers.size(); i++) {
					tiers.get(i).onResume();
				}
			}

			if (bannerTier != null)
				bannerTier.onResume();

			if (nativeTier != null)
				nativeTier.onResume();

			if (bidderTier != null)
				bidderTier.onResume();

		} catch (Throwable t) {
			logCriticalError("onResume exception", t);
		}
	}

	private boolean shouldReinitialize() {
		// For example, with reinitialize set to 15 minutes (900000 ms), a stop followed by a start
		// 16 minutes later returns true. An unset period or a zero stopTime never triggers it.
		if (stopTime == 0)
			return false;

		if (reinitializePeriod == 0)
			return false;
		return ((System.currentTimeMillis() - stopTime) > reinitializePeriod);
	}

	private void reinitialize() {
		// Rebuilds the controller almost from scratch: it drops adapters, tiers and errors,
		// restarts rapid ads, and creates a new AdParams2 that inherits listeners and timeout.
		// Because gotParams is cleared, ParamTask or the listener runs paramsChanged again for the
		// new parameters.
		try {
			handler.removeCallbacks(null);
		} catch (Throwable t) {
		}

		startTime = System.currentTimeMillis();
		stopTime = 0;
		configError = null;
		criticalError = null;
		sources = null;
		sourcesByName = null;
		tiers = null;
		sourcesOutOfService = null;
		disabledNets = null;
		backupSource = null;
		rewardedTier = null;
		rewardedAdTiers = null;
		sourcesProcessed = false;
		amazonBidderAdapter = null;

		MWXSettings.startSessionSent = false;

		// The existing banner is released through the Unity bridge or directly, before bannerTier
		// is dropped.
		try {
			if (bannerTier != null) {
				if (unity)
					UnityAdControl.instance.clearBanner();
				else
					clearBanner();
			}
		} catch (Throwable e) {
		}

		bannerTier = null;
		nativeTier = null;
		bidderTier = null;
		offerwallTier = null;

		gotParams = false;
		ready = false;
		rapidAdDelay = 0;
		displayInternalCalled = 0;
		adsShown = 0;
		realAds = 0;
		retriedTiers = false;

		slotInterstitial = 1;
		slotRewarded = 1;
		slotBanner = 1;
		slotNative = 1;

		MWAdNetAdapter.amazonConfigured = false;
		MWMAXAdapter.adUnitIDs = null;

		// Runs after sources has been set to null, so a saved rapid ad starts in a new sources
		// list ahead of the new parameters.
		initRapidAds();

		AdParams2 oldParams = adParams;

		adParams = new AdParams2(activity, paramsName);
		if (oldParams != null) {
			adParams.setListeners(oldParams.getListeners());
			if (oldParams.listenerTimeoutValue > 0) {
				adParams.setListenerTimeout(oldParams.listenerTimeoutValue);
			}
		} else
			adParams.addListener(this);

		if (adParams.ready)
			handler.postDelayed(ParamTask, 100);
		else
			handler.postDelayed(ParamTask, 5000);

		eventSessionID = UUID.randomUUID().toString();

		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, 0);
	}

	private void onStart() {
		// Skipped during a house-ad round trip; the start is remembered in onStartSeen so
		// adcResume and onStop can complete the round trip.
		if (adStopStart) {
			onStartSeen = true;
			return;
		}

		log("onStart");
		if (sources == null)
			return;

		// When this controller owns the event service, each foreground period is a new session on
		// the ac2 table.
		if (mwesControl) {
			try {
				MWEventService.sharedInstance().startSession(swTable);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// Reinitializing replaces every tier, so the per-tier onStart below is not needed and is
		// skipped.
		if (shouldReinitialize()) {
			log("need to reinitialize");

			checkLimitAdTracking();

			reinitialize();
			return;
		}

		try {
			if (tiers != null) {
				for (int i = 0; i < tiers.size(); i++) {
					tiers.get(i).onStart();
				}
			}

			if (bannerTier != null)
				bannerTier.onStart();

			if (nativeTier != null)
				nativeTier.onStart();

			if (bidderTier != null)
				bidderTier.onStart();

		} catch (Throwable t) {
			logCriticalError("onStart exception", t);
		}
	}

	private void onStop() {
		// During a house-ad round trip the host's stop comes before the matching start and is
		// ignored. A stop after that start is a real one, so the round-trip flags are cleared and
		// processing continues.
		stopTime = System.currentTimeMillis();

		if (adStopStart) {
			if (onStartSeen == false)
				return;

			adStopStart = false;
			onStartSeen = false;
		}

		log("onStop");
		// Saved on every real stop, because destruction may never be reported if the process is
		// killed in the background.
		saveLastAdNets();

		if (sources == null)
			return;

		try {
			if (tiers != null) {
				for (int i = 0; i < tiers.size(); i++) {
					tiers.get(i).onStop();
				}
			}

			if (bannerTier != null)
				bannerTier.onStop();

			if (nativeTier != null)
				nativeTier.onStop();

			if (bidderTier != null)
				bidderTier.onStop();

			// The owned session is ended and uploaded here; appToBackgroundCallback is called even
			// when another component owns the service.
			if (mwesControl) {
				eventCount = 0;
				MWEventService.sharedInstance().endSession(swTable);
				MWEventService.sharedInstance().uploadEvents();
			}
			MWEventService.sharedInstance().appToBackgroundCallback();
		} catch (Throwable t) {
			logCriticalError("onStop exception", t);
		}

	}

	protected void saveLastAdNets() {
		// Writes at most 8 request entries, 4 display entries and 3 each of banner and native
		// entries, newest first, under indexed keys.
		try {
			if (!needSave)
				return;

			SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// last is the smaller of the list size and the cap; for example, a 9-entry request
			// list writes LastAdNet0 to LastAdNet7.
			int last = 8;
			if (adDisplayRequestArray.size() <= 8)
				last = adDisplayRequestArray.size();

			for (int i = 0; i < last; i++)
				editor.putString("LastAdNet" + i, adDisplayRequestArray.get(i));

			last = 4;
			if (adDisplayArray.size() <= 4)
				last = adDisplayArray.size();

			for (int i = 0; i < last; i++)
				editor.putString("LastDNet" + i, adDisplayArray.get(i));

			if (lastBannerAdNet != null && lastBannerAdNet.size() > 0) {
				last = 3;
				if (lastBannerAdNet.size() <= 3)
					last = lastBannerAdNet.size();

				for (int i = 0; i < last; i++)
					editor.putString("LastBannerNet" + i, lastBannerAdNet.get(i));
			}

			if (lastNativeAdNet != null && lastNativeAdNet.size() > 0) {
				last = 3;
				if (lastNativeAdNet.size() <= 3)
					last = lastNativeAdNet.size();

				for (int i = 0; i < last; i++)
					editor.putString("LastNativeNet" + i, lastNativeAdNet.get(i));
			}

			needSave = false;
			editor.commit();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

    private void loadLastAdNets()
    {
        // Restores the histories written by saveLastAdNets. Banner and native keys are read up to
        // index 7, although at most 3 are written.
        try
        {
            adDisplayRequestArray = new ArrayList<>();

            adDisplayArray = new ArrayList<>();

            SharedPreferences prefs = activity.getSharedPreferences(MW_ADS_PREFS, Context.MODE_PRIVATE);
            if (prefs == null)
                return;

            for (int i = 0; i < 8; ++i)
            {
                String name = prefs.getString("LastAdNet" + i, null);
                if (name != null)
                    adDisplayRequestArray.add(name);
            }
            for (int i = 0; i < 4; ++i)
            {
                String name = prefs.getString("LastDNet" + i, null);
                if (name != null)
                    adDisplayArray.add(name);
            }

            for (int i = 0; i < 8; ++i)
            {
                String name = prefs.getString("LastBannerNet" + i, null);
                if (name != null)
                {
                    lastBannerAdNet.add(name);
                }
            }

            for (int i = 0; i < 8; ++i)
            {
                String name = prefs.getString("LastNativeNet" + i, null);
                if (name != null)
                {
                    lastNativeAdNet.add(name);
                }
            }
        }
        catch (Throwable tr)
        {
            tr.printStackTrace();
        }
    }

    private void setCrashFlag(int flag)
    {
        try
        {
            SharedPreferences prefs = activity.getSharedPreferences(MW_ADS_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("CrashFlag", flag);
            editor.commit();
        }
        catch (Throwable tr)
        {

        }
    }

    private int getCrashFlag()
    {
        // Any failure reads as 0, which lets rapid ads start.
        try
        {
            SharedPreferences prefs = activity.getSharedPreferences(MW_ADS_PREFS, Context.MODE_PRIVATE);
            if (prefs == null)
                return 0;

            return prefs.getInt("CrashFlag", 0);
        }
        catch (Throwable tr)
        {

        }
        return 0;
    }

    private void setupFlurry()
    {
        // getDeclaredMethod needs the exact signatures (String) and (String, Map); any mismatch or
        // missing class leaves all three fields null.
        try
        {
            Flurry = Class.forName("com.flurry.android.FlurryAgent");
            FlurryLog = Flurry.getDeclaredMethod("logEvent", String.class);
            FlurryLogParam = Flurry.getDeclaredMethod("logEvent", String.class, Map.class);
        }
        catch (Throwable e)
        {
            Flurry = null;
            FlurryLog = null;
            FlurryLogParam = null;
        }
    }

    protected void logEvent(String name)
    {
        // The reflective call is made only when the analytics option is on, and a failing invoke
        // disables it for the session. The host receives every event through MWAdEvents whether or
        // not analytics is on.
        if (analytics)
        {
            try
            {
                if (FlurryLog != null)
                    FlurryLog.invoke(null, name);
            }
            catch (Throwable err)
            {
                FlurryLog = null;
            }
        }

        try
        {
            if (mwActivity instanceof MWAdEvents)
                ((MWAdEvents) mwActivity).logAdEvent(name, null);
        }
        catch (Throwable err)
        {
        }
    }

    protected void logEvent(String name, HashMap params)
    {
        // Same rules as logEvent(String), with the parameter map passed to both receivers; failure
        // disables only the two-argument method.
        if (analytics)
        {
            try
            {
                if (FlurryLogParam != null)
                    FlurryLogParam.invoke(null, name, params);
            }
            catch (Throwable err)
            {
                FlurryLogParam = null;
            }
        }

        try
        {
            if (mwActivity instanceof MWAdEvents)
                ((MWAdEvents) mwActivity).logAdEvent(name, params);
        }
        catch (Throwable err)
        {
        }
    }

    private String formatDate(long date)
    {
        // 0 means now. The pattern yyyy-MM-dd HH:mm:ss Z is always formatted in GMT, and a single
        // space is returned on failure.
        try
        {
            if (date == 0)
                date = System.currentTimeMillis();

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            TimeZone zone = TimeZone.getTimeZone("GMT");
            format.setTimeZone(zone);

            return format.format(new Date(date));
        }
        catch (Throwable tr)
        {
            tr.printStackTrace();
        }
        return " ";
    }

    private void loadDemoData()
    {
        // Answers already known are not overwritten, but the ask counts are always reloaded.
        // adDismissed calls this after a demographic question so answers stored under MWGender and
        // MWAgeRange during it are picked up.
        try
        {
            SharedPreferences prefs = activity.getSharedPreferences(MW_ADS_PREFS, Context.MODE_PRIVATE);
            if (mwGender == null)
                mwGender = prefs.getString("MWGender", null);
            if (mwAgeRange == null)
                mwAgeRange = prefs.getString("MWAgeRange", null);

            genderAskCount = prefs.getInt("MWGenderAskCount", 0);
            ageAskCount = prefs.getInt("MWAgeAskCount", 0);
        }
        catch (Throwable tr)
        {
        }
    }

    protected String getCachedAdInfo()
    {
        // Describes every adapter holding a loaded ad by source name, ad id, response info and
        // positive price, each entry ending in a semicolon. An empty result means nothing is
        // cached.
        StringBuilder builder = new StringBuilder();

        try
        {
            for (int i = 0; i < sources.size(); ++i)
            {
                MWAdNetAdapter source = sources.get(i);
                if (!source.isAdReady())
                    continue;

                builder.append("source=" + source.sourceName);
                if (source.adID != null)
                    builder.append(" ad id=" + source.adID);
                String info = source.getAdResponseInfo();
                if (info != null)
                    builder.append(" response info=" + info);

                double price = source.getAdPrice();
                if (price > 0)
                    builder.append(" price=" + price);

                builder.append("; ");
            }
        }
        catch (Throwable tr)
        {
            return "Exception getting cache info:" + tr.getLocalizedMessage();
        }

        return builder.toString();
    }

    private void setupMWESThread()
    {
        // Starts the queue consumer at most once, and only when events are on and mwesbackground
        // is set; otherwise addMWESEvent sends events on the caller's thread.
        try
        {
            log("setupMWESThread");
            if (swEvents == -1 || mwesQueue != null)
                return;

            if (!mwesBackground)
                return;

            mwesQueue = new LinkedBlockingQueue<>();

            Thread thread = new Thread(MWESTask);
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }
        catch (Throwable tr)
        {
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in setupMWESThread", tr);
        }
    }

    protected void addMWESEvent(HashMap<String, Object> data, String serviceName)
    {
        // Adds the service name and the session UUID to the caller's map, then either queues it or
        // sends it at once when no background queue exists.
        try
        {
            if (mwesQueue == null && mwesBackground)
                setupMWESThread();

            if (swEvents == -1)
                return;

            data.put("mwes_service_name", serviceName);

            if (eventSessionID == null)
                eventSessionID = UUID.randomUUID().toString();
            data.put("ac2_session_id", eventSessionID);

            if (mwesQueue == null || !mwesBackground)
            {
                addMWESEventReal(data);
                return;
            }

            mwesQueue.put(data);
        }
        catch (Throwable tr)
        {
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in addMWESEvent", tr);
        }
    }

    private void addMWESEventReal(HashMap<String, Object> data)
    {
        // With no event service yet, this controller creates one on the ac2 table, named from
        // appName lowercased with spaces turned into underscores (for example, Free Cell becomes
        // free_cell), and then owns uploads. An empty appName returns before the event is
        // recorded.
        try
        {
            if (MWEventService.sharedInstance == null)
            {
                mwesControl = true;
                swTable = "ac2";

                try
                {
                    if (appName == null || appName.length() == 0)
                        return;

                    log("MWES initialize");

                    MWEventService.initMWES(activity, "database", swTable, appName.replace(" ", "_").toLowerCase());
                    MWEventService.sharedInstance().startSession(swTable);
                }
                catch (Throwable tr)
                {
                    tr.printStackTrace();
                }
            }
            else if (swTable == null)
            {
                swTable = MWEventService.sharedInstance().getDefaultTable();
            }

            // With mwesControl the 10th event triggers an upload and resets the count; otherwise
            // the 50th does.
            ++eventCount;
            MWEventService.sharedInstance().addEvent(swTable, data);
            if (mwesControl && eventCount >= 10)
            {
                eventCount = 0;
                MWEventService.sharedInstance().uploadEvents();
            }
            else if (eventCount >= MWES_UPLOAD_INC)
            {
                eventCount = 0;
                MWEventService.sharedInstance().uploadEvents();
            }
        }
        catch (Throwable tr)
        {
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in addMWESEvent", tr);
        }
    }

    private void verifySWType(String type)
    {
        // Only logs a problem: an invalid type is still sent. The accepted values are banner,
        // native, rewarded, offerwall and interstitial.
        if (type == null)
        {
            logCriticalError("SW type is null", null);
            return;
        }
        else if (!type.equals("banner") && !type.equals("native") && !type.equals("rewarded") && !type.equals("offerwall") && !type.equals("interstitial"))
        {
            logCriticalError("SW invalid type: " + type, null);
            return;
        }
    }

    protected void addSWImpressionEvent(String type, MWAdNetAdapter source)
    {
        try
        {
            // In allow-list mode the event needs ad_impression in sweventslist. With swEvents at
            // -1 the data is still built, but addMWESEvent drops it.
            if (swEvents == 0)
            {
                //only events in the event list are sent in this mode
                if (eventList == null || eventList.size() == 0)
                    return;
                else if (!eventList.contains("ad_impression"))
                    return;
            }

            verifySWType(type);

            HashMap<String, Object> data = new HashMap<>();
            data.put("mwes_session_event", "ad_impression");
            data.put("adparams_build", adparams_build);
            data.put("ac2_version", AC2VERSION);
            data.put("ad_type", type);

            // The placement reported depends on the type: the interstitial and rewarded placement,
            // the banner placement or the native placement.
            if (placement != null && (type.equals("interstitial") || type.equals("rewarded")))
                data.put("game_ad_placement", placement);
            if (placementBanner != null && type.equals("banner"))
                data.put("game_ad_placement", placementBanner);
            if (placementNative != null && type.equals("native"))
                data.put("game_ad_placement", placementNative);

            // A null source means a house ad, reported with *INTERNAL as both tier and source.
            if (source == null)
            {
                data.put("ad_tier", "*INTERNAL");
                data.put("ad_source", "*INTERNAL");
            }
            else
            {
                data.put("partner_sdk_version", source.getSDKVersion());
                data.put("ad_source", source.sourceName);

                // Tier label precedence: *BACKUP for the current backup, then the adapter's active
                // tier name, otherwise *UNKNOWN.
                if (source == backupSource)
                    data.put("ad_tier", "*BACKUP");
                else if (source.activeTier != null)
                    data.put("ad_tier", source.activeTier.name);
                else
                    data.put("ad_tier", "*UNKNOWN");

                double price = source.getRealPrice();
                if (price > 0)
                    data.put("ad_price", price);

                price = source.priceFloor;
                if (price > 0)
                    data.put("ad_price_floor", price);
                else
                    data.put("ad_price_floor", 0.0);

                int depth = 0;

                // Depth is the last value incNextSlot stored for the type; offerwall matches no
                // case and reports 0.
                switch(type)
                {
                    case "interstitial":
                        depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                        break;
                    case "rewarded":
                        depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                        break;
                    case "banner":
                        depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                        break;
                    case "native":
                        depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                        break;
                }
                data.put("ad_imp_depth", depth);

                source.addInfoToSWEvent(data);
            }

            addMWESEvent(data, AC2SWSERVICE);

            //upload pending events after a full-screen ad impression
            if (type.equals("interstitial") || type.equals("rewarded"))
            {
                // Uses the shared eventCount, so an upload after a full-screen impression is
                // forced only when events are pending.
                if (eventCount > 0)
                {
                    eventCount = 0;
                    MWEventService.sharedInstance().uploadEvents();
                }
            }
        }
        catch (Throwable tr)
        {
            logCriticalError("Exception in addSWImpressonEvent", tr);
        }
    }

    protected void addSWDisplayAttemptEvent(String type, MWAdNetAdapter source)
    {
        try
        {
            // Unlike impressions, only the interstitial and rewarded placement is added, and the
            // adapter's bidder name is included when it reports one.
            if (swEvents == 0)
            {
                //only events in the event list are sent in this mode
                if (eventList == null || eventList.size() == 0)
                    return;
                else if (!eventList.contains("ad_display_attempt"))
                    return;
            }

            verifySWType(type);

            HashMap<String, Object> data = new HashMap<>();
            data.put("mwes_session_event", "ad_display_attempt");
            data.put("adparams_build", adparams_build);
            data.put("ac2_version", AC2VERSION);
            data.put("ad_type", type);

            if (placement != null && (type.equals("interstitial") || type.equals("rewarded")))
                data.put("game_ad_placement", placement);

            if (source == null)
            {
                data.put("ad_tier", "*INTERNAL");
                data.put("ad_source", "*INTERNAL");
            }
            else
            {
                data.put("partner_sdk_version", source.getSDKVersion());
                data.put("ad_source", source.sourceName);

                if (source == backupSource)
                    data.put("ad_tier", "*BACKUP");
                else if (source.activeTier != null)
                    data.put("ad_tier", source.activeTier.name);
                else
                    data.put("ad_tier", "*UNKNOWN");

                double price = source.priceFloor;
                if (price > 0)
                    data.put("ad_price_floor", price);
                else
                    data.put("ad_price_floor", 0.0);

                int depth = 0;

                switch(type)
                {
                    case "interstitial":
                        depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                        break;
                    case "rewarded":
                        depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                        break;
                    case "banner":
                        depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                        break;
                    case "native":
                        depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                        break;
                }
                data.put("ad_imp_depth", depth);

                if (source != null)
                {
                    String bidderName = source.bidderName();
                    if (bidderName != null && bidderName.length() > 0)
                        data.put("ad_bidder_name", bidderName);
                }
                source.addInfoToSWEvent(data);
            }

            addMWESEvent(data, AC2SWSERVICE);
        }
        catch (Throwable tr)
        {
            logCriticalError("Exception in addSWDisplayAttemptEvent", tr);
        }
    }

    protected void addSWCloseEvent(String type, MWAdNetAdapter source)
    {
        try
        {
            // adDismissed sends this only for offerwall closes. Unlike the other builders, the
            // depth here is added for house ads as well.
            if (swEvents == 0)
            {
                //only events in the event list are sent in this mode
                if (eventList == null || eventList.size() == 0)
                    return;
                else if (!eventList.contains("ad_close"))
                    return;
            }

            verifySWType(type);

            HashMap<String, Object> data = new HashMap<>();
            data.put("mwes_session_event", "ad_close");
            data.put("adparams_build", adparams_build);
            data.put("ac2_version", AC2VERSION);
            data.put("ad_type", type);
            if (placement != null && (type.equals("interstitial") || type.equals("rewarded")))
                data.put("game_ad_placement", placement);

            if (placementBanner != null && type.equals("banner"))
                data.put("game_ad_placement", placementBanner);

            if (placementNative != null && type.equals("native"))
                data.put("game_ad_placement", placementNative);

            if (source == null)
            {
                data.put("ad_tier", "*INTERNAL");
                data.put("ad_source", "*INTERNAL");
            }
            else
            {
                data.put("partner_sdk_version", source.getSDKVersion());
                data.put("ad_source", source.sourceName);

                if (source == backupSource)
                    data.put("ad_tier", "*BACKUP");
                else if (source.activeTier != null)
                    data.put("ad_tier", source.activeTier.name);
                else
                    data.put("ad_tier", "*UNKNOWN");

                double price = source.getRealPrice();
                if (price > 0)
                    data.put("ad_price", price);

                source.addInfoToSWEvent(data);
            }

            int depth = 0;

            switch(type)
            {
                case "interstitial":
                    depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            data.put("ad_imp_depth", depth);

            addMWESEvent(data, AC2SWSERVICE);
        }
        catch (Throwable tr)
        {
            logCriticalError("Exception in addSWCloseEvent", tr);
        }
    }

    protected void addSWRequestEvent(boolean fail, String type, MWAdNetAdapter source)
    {
        try
        {
            // Failures while the device is offline are not reported, so an outage does not look
            // like a run of no-fills.
            if (swEvents == 0)
            {
                //only events in the event list are sent in this mode
                if (eventList == null || eventList.size() == 0)
                    return;
                else if (!eventList.contains("ad_request"))
                    return;
            }
            if (fail && !isNetAvail())
                return;
            else if (source.netName.equals("ISM") )
                //ISM request events are not reported
                return;

            verifySWType(type);

            HashMap<String, Object> data = new HashMap<>();
            data.put("mwes_session_event", "ad_request");
            data.put("adparams_build", adparams_build);
            data.put("ac2_version", AC2VERSION);
            data.put("partner_sdk_version", source.getSDKVersion());
            data.put("partner_response_time", source.responseTime);

            data.put("ad_type", type);
            data.put("ad_source", source.sourceName);

            if (source == backupSource)
            {
                data.put("ad_tier", "*BACKUP");
                data.put("ad_tier_select", "U");
            } else if (source.activeTier != null)
            {
                data.put("ad_tier", source.activeTier.name);
                data.put("ad_tier_select", source.activeTier.select);
            }
            else
            {
                data.put("ad_tier", "*UNKNOWN");
                data.put("ad_tier_select", "U");
            }

            // requestMsg defaults to NO_FILL or SUCCESS only when the adapter left it null. On
            // success the price is included, except for banner requests from the net whose name is
            // checked below.
            if (fail)
            {
                if (source.requestMsg == null)
                    source.requestMsg = "NO_FILL";
            }
            else
            {
                if (source.requestMsg == null)
                    source.requestMsg = "SUCCESS";

                double price = source.getRealPrice();
                if (price > 0 && !(type.equals("banner") && source.netName.equalsIgnoreCase("AdMob")))
                    data.put("ad_price", price);
            }

            double price = source.priceFloor;
            if (price > 0)
                data.put("ad_price_floor", price);
            else
                data.put("ad_price_floor", 0.0);

            data.put("partner_response", source.requestMsg);
            if (source.requestMsg.equals("ERROR"))
                if (source.requestMsgError != null)
                    data.put("partner_response_error_code", source.requestMsgError);

            int depth = 0;

            switch (type)
            {
                case "interstitial":
                    depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    depth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            data.put("ad_imp_depth", depth);
            // The requested floor and refresh markers are one-shot: they go out with this event
            // and are then cleared on the adapter.
            if (source.swAdRequestFloor > 0)
                data.put("ad_requested_floor", source.swAdRequestFloor);
            source.swAdRequestFloor = 0;

            if (source.swRefresh)
            {
                data.put("ad_refresh", "1");
                if (source.swRefreshOldPrice > 0)
                    data.put("ad_refresh_old_price", source.swRefreshOldPrice);
            }
            source.swRefresh = false;
            source.swRefreshOldPrice = 0;

            addMWESEvent(data, AC2SWSERVICE);
        }
        catch (Throwable tr)
        {
            logCriticalError("Exception in addSWRequestEvent", tr);
        }
    }

    protected void addSWNofillEvent(String type) {
        try {
            // Sent when no path filled a display request; there is no adapter, so only type,
            // placement and depth are included.
            if (swEvents == 0) {
                if (eventList == null || eventList.size() == 0 || !eventList.contains("ad_display_nofill"))
                    return;
            }

            verifySWType(type);
            

            HashMap<String, Object> params = new HashMap();

            params.put("mwes_session_event", "ad_display_nofill");

            params.put("adparams_build", adparams_build);

            params.put("ac2_version", "3.2.5");

            params.put("ad_type", type);
            if (placement != null && (type.equals("interstitial") || type.equals("rewarded")))
                params.put("game_ad_placement", placement);
            if (placementBanner != null && type.equals("banner"))
                params.put("game_ad_placement", placementBanner);
            if (placementNative != null && type.equals("native"))
                params.put("game_ad_placement", placementNative);

            int adImpDepth = 0;
            switch (type) {
                case "interstitial":
                    adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
                default:
                    break;
            }
            params.put("ad_imp_depth", adImpDepth);

            addMWESEvent(params, AC2SWSERVICE);
        } catch (Throwable tr) {
            logCriticalError("Exception in addSWNoFillEvent", tr);
        }
    }

    protected void addSWDisplayErrorEvent(String type, MWAdNetAdapter adNet, String err) {
        // err null is reported as ERROR; the adapter's active tier or backup role supplies the
        // tier label.
        try {
            if (swEvents == 0) {
                if (eventList == null || eventList.size() == 0 || !eventList.contains("ad_display_error"))
                    return;
            }

            verifySWType(type);
            

            HashMap<String, Object> params = new HashMap();

            params.put("mwes_session_event", "ad_display_error");

            params.put("adparams_build", adparams_build);

            params.put("ac2_version", "3.2.5");

            params.put("partner_sdk_version", adNet.getSDKVersion());

            params.put("ad_type", type);
            if (placement != null && (type.equals("interstitial") || type.equals("rewarded")))
                params.put("game_ad_placement", placement);
            if (placementBanner != null && type.equals("banner"))
                params.put("game_ad_placement", placementBanner);
            if (placementNative != null && type.equals("native"))
                params.put("game_ad_placement", placementNative);

            params.put("ad_source", adNet.sourceName);

            if (adNet == backupSource)
                params.put("ad_tier", "*BACKUP");
            else {
                if (adNet.activeTier != null)
                    params.put("ad_tier", adNet.activeTier.name);
                else
                    params.put("ad_tier", "*UNKNOWN");
            }

            if (err != null)
                params.put("partner_response", err);
            else
                params.put("partner_response", "ERROR");

            double floor = adNet.priceFloor;
            if (floor > 0)
                params.put("ad_price_floor", floor);
            else
                params.put("ad_price_floor", 0.0);

            int adImpDepth = 0;
            switch (type) {
                case "interstitial":
                    adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
                default:
                    break;
            }
            params.put("ad_imp_depth", adImpDepth);

            adNet.addInfoToSWEvent(params);

            addMWESEvent(params, AC2SWSERVICE);
        } catch (Throwable tr) {
            logCriticalError("Exception in addSWDisplayErrorEvent", tr);
        }
    }

    protected void addSWClickEvent(String type, MWAdNetAdapter adNet) {
        // A null adapter is a house ad, so only the tier label is set and there is no source,
        // price or depth.
        try {
            if (swEvents == 0) {
                if (eventList == null || eventList.size() == 0 || !eventList.contains("ad_click"))
                    return;
            }

            verifySWType(type);
            

            HashMap<String, Object> params = new HashMap();

            params.put("mwes_session_event", "ad_click");

            params.put("adparams_build", adparams_build);

            params.put("ac2_version", "3.2.5");

            params.put("ad_type", type);
            if (placement != null && (type.equals("interstitial") || type.equals("rewarded")))
                params.put("game_ad_placement", placement);
            if (placementBanner != null && type.equals("banner"))
                params.put("game_ad_placement", placementBanner);
            if (placementNative != null && type.equals("native"))
                params.put("game_ad_placement", placementNative);

            if (adNet == null) {
                params.put("ad_tier", "*INTERNAL");
                params.put("ad_tier", "*INTERNAL");
            } else {
                params.put("partner_sdk_version", adNet.getSDKVersion());
                params.put("ad_source", adNet.sourceName);
                if (adNet == backupSource)
                    params.put("ad_tier", "*BACKUP");
                else {
                    if (adNet.activeTier != null)
                        params.put("ad_tier", adNet.activeTier.name);
                    else
                        params.put("ad_tier", "*UNKNOWN");
                }

                double price = adNet.getRealPrice();
                if (price > 0)
                    params.put("ad_price", price);

                double floor = adNet.priceFloor;
                if (floor > 0)
                    params.put("ad_price_floor", floor);
                else
                    params.put("ad_price_floor", 0.0);

                int adImpDepth = 0;
                switch (type) {
                    case "interstitial":
                        adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                        break;
                    case "rewarded":
                        adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                        break;
                    case "banner":
                        adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                        break;
                    case "native":
                        adImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                        break;
                    default:
                        break;
                }
                params.put("ad_imp_depth", adImpDepth);

                adNet.addInfoToSWEvent(params);
            }

            addMWESEvent(params, AC2SWSERVICE);
        } catch (Throwable tr) {
            logCriticalError("Exception in addSWClickEvent", tr);
        }
    }

    protected void addSWAuctionEvent(MWAdNetAdapter winnerAdNet, MWAdNetAdapter seconAdNet) {
        // Records a two-way price comparison as JSON in auction_data, with the first argument as
        // the winner. overrideOnPrice is its only caller in this class, which is why interstitial
        // depth is used.
        try {
            if (swEvents == 0) {
                if (eventList == null || eventList.size() == 0 || !eventList.contains("ac2_auction"))
                    return;
            }

            if (winnerAdNet == null || seconAdNet == null)
                return;

            JSONObject auctionData = new JSONObject();

            auctionData.put("selected_ad_source", winnerAdNet.sourceName);
            JSONArray adSources = new JSONArray();
            JSONObject source1Data = new JSONObject();
            source1Data.put("ad_source", winnerAdNet.sourceName);
            source1Data.put("price", winnerAdNet.getAdPrice());
            adSources.put(source1Data);
            JSONObject source2Data = new JSONObject();
            source2Data.put("ad_source", seconAdNet.sourceName);
            source2Data.put("price", seconAdNet.getAdPrice());
            adSources.put(source2Data);
            auctionData.put("ad_sources", adSources);

            HashMap<String, Object> params = new HashMap();

            params.put("mwes_session_event", "ac2_auction");

            params.put("adparams_build", adparams_build);

            params.put("ac2_version", "3.2.5");

            params.put("auction_data", auctionData.toString());

            params.put("ad_imp_depth", MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL));

            addMWESEvent(params, AC2SWSERVICE);
        } catch (Throwable tr) {
            logCriticalError("Exception in addSWAuctionEvent", tr);
        }
    }

    protected void sendAC2Event(String info) {
        // Debug events go to the AC2DebugEvents service and are sent only when the ac2events
        // option is 1.
        try {
            if (!ac2Events)
                return;
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("mwes_session_event", "AC2Event");
            params.put("adparams_build", adparams_build);
            params.put("ac2info", info);
            params.put("ac2ver", "3.2.5");
            addMWESEvent(params, "AC2DebugEvents");

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    protected void adDisplayEvent(MWAdNetAdapter adNet) {
        // Builds a string map for the host's logAdData after each dismissal, and does nothing
        // unless the host implements MWAdEvents. Network ads get timing, tier and adapter fields;
        // house ads get demographic, network and ad-block flags.
        try {
            if (!(mwActivity instanceof MWAdEvents))
                return;

            HashMap<String, Object> params = new HashMap();
            // Order matters: an adapter's banner, native and rewarded flags are checked before the
            // house-video flag, and anything else is a plain Ad.
            if (adNet != null && adNet.banners)
                params.put("td_session_event", "Banner");
            else if (adNet != null && adNet.nativeAds)
                params.put("td_session_event", "NativeAd");
            else if (adNet != null && adNet.rewarded)
                params.put("td_session_event", "Rewarded");
            else if (internalVideoShowing)
                params.put("td_session_event", "Rewarded");
            else
                params.put("td_session_event", "Ad");

            // The limit-tracking flag is sent only once an advertising id is known.
            if (deviceAdvertisingID != null) {
                if (limitAdTracking)
                    params.put("limittracking", "1");
                else
                    params.put("limittracking", "0");
            }

            if (isWifiAvail()) params.put("wifi", "Y");
            else params.put("wifi", "N");

            if (MWXSettings.context == null && UnityAdControl.activity != null)
                MWXSettings.context = UnityAdControl.activity;

            String mwxId = null;
            try {
                mwxId = MWIDController.getProdMWXID();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            if (mwxId == null) mwxId = " ";
            params.put("mwx_global_id", mwxId);
            params.put("displayed", "Y");

            if (adParams.getCountry() == null)
                params.put("country", "99");
            else
                params.put("country", adParams.getCountry());
            if (carrierName != null && carrierName.length() > 0)
                params.put("carrier", carrierName);
            if (adNet != null && !adNet.banners && !adNet.nativeAds)
                params.put("slot", String.valueOf(adsShown));
            if (adNet != null) {
                params.put("network", adNet.netName);
                params.put("source", adNet.sourceName);
                params.put("response_time", adNet.responseTime);
                if (adNet.clicked) params.put("clicked", "Y");
                else params.put("clicked", "N");

                // A dismiss time earlier than the display time, for example one never set, is
                // replaced with now.
                if (adNet.dismissTime < adNet.displayTime)
                    adNet.dismissTime = System.currentTimeMillis();
                params.put("dismiss_Time", formatDate(adNet.dismissTime));
                params.put("display_Time", formatDate(adNet.displayTime));
                if (adNet.adID != null)
                    params.put("adid", adNet.adID);

                if (backupSource == adNet)
                    params.put("tier", "BACKUP");
                else if (adNet.activeTier != null) {
                    params.put("tier", adNet.activeTier.name);
                    if (adNet.activeTier.select == null)
                        params.put("tierselect", "U");
                    else
                        params.put("tierselect", adNet.activeTier.select);
                } else {
                    params.put("tier", "Unknown");
                }

                adNet.addInfoToEvent(params);
            } else {
                if (internalClick) params.put("clicked", "Y");
                else params.put("clicked", "N");
                params.put("slot", String.valueOf(adsShown));
                params.put("network", "Internal");
                params.put("source", "Internal");
                params.put("tier", "Internal");
                params.put("display_Time", formatDate(internalDisplayTime));
                params.put("dismiss_Time", formatDate(System.currentTimeMillis()));
                if (demoAd == 1)
                    params.put("advertiser", "Gender");
                else if (demoAd == 2)
                    params.put("advertiser", "Age");
                if (isNetAvail())
                    params.put("netavail", "Y");
                else
                    params.put("netavail", "N");
                if (isAdBLocking())
                    params.put("adblock", "Y");
                else
                    params.put("adblock", "N");
            }
            if (placement != null)
                params.put("placement", placement);
            if (adNet != null && adNet.priceFloor > 0)
                params.put("pricefloor", String.valueOf(adNet.priceFloor));
            // MWX bidder wins report the second price, while other interstitial wins report the
            // best MWX bid they beat.
            if (adNet != null && adNet.netName.contains("MWX") && adNet.bidder)
                params.put("2ndprice", secondPrice);
            else if (adNet != null && !adNet.netName.contains("MWX") && !adNet.rewarded && !adNet.banners && !adNet.nativeAds && hasMWXBidderAd)
                params.put("mwxlostprice", highestMWXBidPrice);

            if (adNet != null && adNet.getTdPlacementID() != null)
                params.put("placementid", adNet.getTdPlacementID());

            params.put("totadrev", String.valueOf(getTotalAdsRevenue(null)));
            params.put("totaddisp", String.valueOf(getTotalAdsDisplayed(null)));
            ((MWAdEvents) mwActivity).logAdData(params);
        } catch (Throwable tr) {
            logCriticalError("Exception in adDisplayEvent", tr);
        }
    }

    private void clearCrashData() {
        // Clears the current ad crash string after a dismissal while keeping the previous display
        // as context.
        mwActivity.setCrashString("ad", "");

        if (prevDispAdInfo != null)
            mwActivity.setCrashString("prev", prevDispAdInfo);
    }

    public void storeLastBannerAdNet(String info) {
        // Adds a timestamped GMT entry at the front. Removal happens only when the size exceeds 3,
        // so at most 4 entries are held, of which saveLastAdNets writes 3.
        needSave = true;
        try {
            if (lastBannerAdNet.size() > 3)
                lastBannerAdNet.remove(lastBannerAdNet.size() - 1);

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date();
            lastBannerAdNet.add(0, info + " " + sdf.format(date));
        } catch (Throwable tr) {
        }
    }

    public void storeLastNativeAdNet(String info) {
        // Same newest-first rule as storeLastBannerAdNet, for native ads.
        needSave = true;
        try {
            if (lastNativeAdNet.size() > 3)
                lastNativeAdNet.remove(lastNativeAdNet.size() - 1);

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date();
            lastNativeAdNet.add(0,  info + " " + sdf.format(date));
        } catch (Throwable tr) {
        }
    }

    public void storeLastAdNet(String info, String which) {
        // which starting with R records a request and D a display. D entries also become the crash
        // string and prevDispAdInfo and, with analytics on, log AdImp with Net set to the first
        // word of info (for example, NetA src1 gives NetA).
        needSave = true;
        try {
            if (adDisplayRequestArray == null || adDisplayRequestArray.size() <= 0)
                adDisplayRequestArray = new ArrayList<String>();
            if (adDisplayArray == null || adDisplayArray.size() <= 0)
                adDisplayArray = new ArrayList<String>();

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date();
            if (which.startsWith("R")) {
                // Removal happens only past 8, so the request list holds up to 9 entries and the
                // display list up to 5.
                if (adDisplayRequestArray.size() > 8)
                    adDisplayRequestArray.remove(adDisplayRequestArray.size() - 1);
                adDisplayRequestArray.add(0, which + ":" + info + " " + sdf.format(date));
            } else if (which.startsWith("D")) {
                if (adDisplayArray.size() > 4)
                    adDisplayArray.remove(adDisplayArray.size() - 1);
                adDisplayArray.add(0, which + ":" + info + " " + sdf.format(date));
            }

            if (which.startsWith("D")) {
                mwActivity.setCrashString("ad", info);
                prevDispAdInfo = info;
            }
        } catch (Throwable tr) {
        }

        if (analytics && which.startsWith("D") && info != null) {
            try {
                HashMap<String, Object> params = new HashMap();
                StringTokenizer st = new StringTokenizer(info);
                params.put("Net", st.nextToken());
                if (placement != null)
                    params.put("Placement", placement);
                logEvent("AdImp", params);
            } catch (Throwable tr) {
            }
        }
    }

    public String getLastAdNets() {
        // Diagnostic summary: up to 4 display entries, then up to 8 request entries, then banner
        // entries prefixed B: and native entries prefixed N:, all comma-separated, plus the ad
        // quality id when known.
        if ((adDisplayRequestArray == null || adDisplayRequestArray.size() == 0) &&
                (adDisplayArray == null || adDisplayArray.size() == 0) &&
                (lastBannerAdNet == null || lastBannerAdNet.size() == 0) &&
                (lastNativeAdNet == null || lastNativeAdNet.size() == 0)) {
            if (isaqID != null)
                return "isaqID=" + isaqID;
            return "No ad";
        }

        StringBuilder sb = new StringBuilder();

        int len = adDisplayArray.size();
        if (len > 4)
            len = 4;
        for (int i = 0; i < len; ++i) {
            if (i > 0)
                sb.append(", ");
            sb.append(adDisplayArray.get(i));
        }

        if (sb.length() > 0)
            sb.append(", ");

        len = adDisplayRequestArray.size();
        if (len > 8)
            len = 8;
        for (int i = 0; i < len; ++i) {
            if (i > 0)
                sb.append(", ");
            sb.append(adDisplayRequestArray.get(i));
        }

        if (lastBannerAdNet != null && lastBannerAdNet.size() > 0) {
            len = lastBannerAdNet.size();
            if (len > 3)
                len = 3;
            for (int i = 0; i < len; ++i) {
                sb.append(", B:");
                sb.append(lastBannerAdNet.get(i));
            }
        }

        if (lastNativeAdNet != null && lastNativeAdNet.size() > 0) {
            len = lastNativeAdNet.size();
            if (len > 3)
                len = 3;
            for (int i = 0; i < len; ++i) {
                sb.append(", N:");
                sb.append(lastNativeAdNet.get(i));
            }
        }

        if (isaqID != null)
            sb.append("\nisaqID=" + isaqID);
        return sb.toString();
    }

    private int getPositiveIntParam(JSONObject obj, String name, int defval) {
        // A missing or non-integer key gives defval. A negative value is logged as a config error
        // but still returned.
        try {
            int value = obj.getInt(name);
            if (value < 0)
                logConfigError("negative value for " + name);
            return value;
        } catch (Throwable tr) {
        }
        return defval;
    }

    private void initNewDay() {
        // Compares the day of the year with LastAdDay in the MWAds2 prefs and records today's
        // value, so newDay is true only on the first parameter load of a day.
        if (testMode) {
            // Ignore this data in test mode. We want ads to return despite all of our
            // test devices having already seen their reward for the day.
            newDay = true;
            return;
        }
        try {
            int dayofYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            SharedPreferences adDetails = activity.getSharedPreferences("MWAds2", 0);

            int lastday = adDetails.getInt("LastAdDay", 0);
            if (lastday == dayofYear) {
                newDay = false;
            } else {
                newDay = true;
                SharedPreferences.Editor editor = adDetails.edit();
                editor.putInt("LastAdDay", dayofYear);
                editor.commit();
            }
        } catch (Throwable p) {
            // Just in case there's some security manager trying to prevent this
        }
    }

    private void processSources(JSONArray sArray)
    {
        String       className;
        String       sourceName;

        log("processSources");

        // Builds one adapter per Sources entry by reflection on com.cyreno.advertising plus the
        // class name, skipping entries with no class, unknown classes and duplicate names.
        // Unusable adapters are still registered by name but not added to sources.
        vungleBidding = unityBidding = false;

        testForSupportV4();

        testForSupportV7Recycler();

        try {
            if (sources == null)
                sources = new ArrayList<MWAdNetAdapter>();

            if (sourcesByName == null)
                sourcesByName = new HashMap<String, MWAdNetAdapter>();

            for (int srcIdx = 0; srcIdx < sArray.length(); srcIdx++)
            {
                JSONObject sObject = sArray.optJSONObject(srcIdx);
                MWAdNetAdapter source;

                try {
                    className = sObject.getString("class");
                }
                catch (Throwable t) {
                    logConfigError("Source with no class");
                    continue;
                }

                // check if it has ism
                try {
                    // Any MWISMAdapter entry, even one that later proves unusable, sets haveISM
                    // and with it the deferred error handling.
                    if (className.equals("MWISMAdapter"))
                        haveISM = true;

                    // MWX2 was set by processOptions, which processParams always runs before this
                    // method.
                    if (MWX2) {
                        if (className.equals("MWMWXAdapter"))
                            className = "MWMWX2Adapter";
                        if (className.equals("MWMWXNativeAdapter"))
                            className = "MWMWX2NativeAdapter";
                    }

                    Class<?> sClass = Class.forName("com.cyreno.advertising." + className);
                    Object sInstance = sClass.newInstance();

                    source = (MWAdNetAdapter) sInstance;
                }
                catch (Throwable t) {
                    logConfigError("class not found, com.cyreno.advertising." + className);
                    continue;
                }

                sourceName = sObject.getString("name");
                // Duplicate names are skipped before init. The rapid adapter registered by
                // initRapidAds is skipped silently; any other duplicate is a config error.
                if (sourceName != null && sourcesByName.get(sourceName) != null) {
                    // a duplicate of the current backup source is skipped without an error
                    if (backupSource == null || backupSource.sourceName == null || !backupSource.sourceName.equals(sourceName))
                        logConfigError("Duplicate source name: " + sourceName);
                    continue;
                }

                source.init(this, activity, sObject, testMode);

                if (!source.unusable)
                    sources.add(source);

                if (!source.unusable) {
                    // Only the first usable bidder adapter of this class is kept.
                    // shouldStartSource always starts it, and the bid helpers at the end of the
                    // class delegate to it.
                    if (source instanceof MWAmazonBidderAdapter) {
                        if (amazonBidderAdapter == null)
                            amazonBidderAdapter = (MWAmazonBidderAdapter) source;
                        else {
                            logConfigError("Only allowed to have one MWAmazonBidderAdapter configured at a time.");
                        }
                    }
                }
                sourcesByName.put(source.sourceName, source);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            logConfigError("Exception processSources");
        }
        // Set even after an exception, so optOutCCPASaleOfData scans whatever adapters were built.
        sourcesProcessed = true;
    }

    private boolean isAlwaysFinishActivitiesOptionEnabled() {
        // True only when the device setting for always finishing activities reads 1; any failure
        // counts as off.
        int result = 0;

        try {
            result =
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                            Settings.System.getInt(activity.getApplicationContext().getContentResolver(),
                                    Settings.Global.ALWAYS_FINISH_ACTIVITIES,0) :
                            Settings.System.getInt(activity.getApplicationContext().getContentResolver(),
                                    Settings.System.ALWAYS_FINISH_ACTIVITIES,0);
        } catch (Throwable t) {
            // just return default value
        }
        return result == 1;
    }

    private void processDSPSoundOff(JSONArray dspsArray)
    {
        // Names are lowercased so silenceForDSP can match network names regardless of case.
        if (dspsArray.length() == 0)
            return;

        soundOffDSPs = new HashMap<String, String>();

        for (int dspIdx = 0; dspIdx < dspsArray.length(); dspIdx++)
        {
            try {
                String dspName = dspsArray.getString(dspIdx);
                soundOffDSPs.put(dspName.toLowerCase(), "");
            } catch (Throwable t) {
            }
        }
    }

    private void processOptions(JSONObject optObject)
    {
        // Reads the Options section. Durations given in seconds are converted to milliseconds, and
        // each omitted key falls back to the default passed to getPositiveIntParam.
        int     val;

        log("processOptions");

        try {
            // For example, minadtime 4 becomes 4000 ms and is raised to 6000; a missing key gives
            // 20000.
            val = getPositiveIntParam(optObject, "minadtime", 20);
            // 20 is default
            val *= 1000;
            if (val < 6000) {
                log("minadtime cannot be < 6");
                val = 6000;
            }
            minAdTime = val;

            val = getPositiveIntParam(optObject, "minadtimereward", 0);
            // 0 is default
            val *= 1000;
            minAdTimeReward = val;

            val = getPositiveIntParam(optObject, "deadman", 62);
            // 62 is default
            val *= 1000;
            deadmanTime = val;

            val = getPositiveIntParam(optObject, "analytics", 1);
            if (val == 1)
                analytics = true;

            internalAds = getPositiveIntParam(optObject, "internalads", 1);

            internalRewardedAds = getPositiveIntParam(optObject, "internalrewardedads", 1);

            adDelayTime = getPositiveIntParam(optObject, "addelaytime", 0);

            // adDelayTime is raised to 250 ms when the device destroys activities that are left.
            if (adDelayTime < 250 && alwaysFinishActivitiesOptionEnabled) {
                adDelayTime = 250;
                log("adDelayTime override");
            }

            reinitializePeriod = getPositiveIntParam(optObject, "reinitialize", 0);

            // For example, reinitialize 10 is raised to 15 minutes, which is 900000 ms; 0 keeps
            // the feature off.
            if (reinitializePeriod > 0) {
                if (reinitializePeriod < 15)
                    reinitializePeriod = 15;
                reinitializePeriod *= 60000;    // convert to milliseconds
                log("reinitializePeriod=" + reinitializePeriod);
            }
            unityDisplayTimeout = getPositiveIntParam(optObject, "displaytimeout", 0);

            if (unityDisplayTimeout > 0) {
                unityDisplayTimeout *= 1000;    // convert to milliseconds
                log("unityDisplayTimeout=" + unityDisplayTimeout);
            }

            val = getPositiveIntParam(optObject, "trackmopub", 0);

            if (val == 1)
                MWAdTrackMoPub.TrackMoPub = true;
            else
                MWAdTrackMoPub.TrackMoPub = false;

            val = getPositiveIntParam(optObject, "nosupportalert", 0);

            if (val == 1)
                noSupportAlert = true;
            else
                noSupportAlert = false;

            allowedDemoAsks = adParams.getInt("alloweddemoasks", 0);

            // For example, bannerrefreshtime 3 is below 5 and becomes 25, so 25000 ms. A value set
            // by setBannerRefreshTime is never overwritten here.
            if (!hasBannerRefreshTimeBeenSet) {
                bannerRefreshTime = getPositiveIntParam(optObject, "bannerrefreshtime", 25);
                if (bannerRefreshTime < 5)
                    bannerRefreshTime = 25;
                bannerRefreshTime *= 1000;
            }

            // Cleared before rereading, so a configuration without dspsoundoff turns forced
            // silence off.
            soundOffDSPs = null;

            JSONArray tmpArray = null;
            try {
                tmpArray = optObject.getJSONArray("dspsoundoff");
            }
            catch (Throwable t) {}
            if (tmpArray != null) {
                processDSPSoundOff(tmpArray);
            }

            val = getPositiveIntParam(optObject, "rapidaddelay", 0);
            // A changed rapidaddelay is persisted for initRapidAds on the next launch; 0 also
            // deletes the saved rapid-ad file.
            if (rapidAdDelay != val) {
                try {
                    SharedPreferences rapidInfo = activity.getSharedPreferences("MWAds", 0);
                    SharedPreferences.Editor editor = rapidInfo.edit();
                    editor.putInt("rapidaddelay", val);
                    editor.commit();
                } catch (Throwable t) {
                }
                rapidAdDelay = val;
            }

            if (rapidAdDelay == 0)
                deleteRapidAdInfo();

            try {
                appName = optObject.getString("appname");
            } catch (Throwable t) {
                appName = null;
            }
            if (appName == null) {
                logConfigError("Missing appname");
                appName = "";
            }

            try {
                appURL = optObject.getString("appurl");
            } catch (Throwable t) {
                appURL = null;
            }

            // A URL containing itunes.apple.com suggests iOS parameters, but this only produces a
            // warning.
            if (appURL != null) {
                if (appURL.indexOf("itunes.apple.com") != -1)
                    logConfigError("Warning: These AdParams may not be for Android");
            }

            if (appURL == null)
                appURL = "";

            val = getPositiveIntParam(optObject, "activatereward", 0);
            if (val == 1)
                _canActivateReward = true;

            // Always on; the MWX2OM key only chooses whether its measurement is enabled.
            MWX2 = true;
            MWX2OMManager.setEnableOMFromOptions(getPositiveIntParam(optObject, "MWX2OM", 1) == 1);

            val = getPositiveIntParam(optObject, "ac2events", 0);
            if (val == 1)
                ac2Events = true;
            else
                ac2Events = false;

            // In allow-list mode, sweventslist ad_request,ad_click yields two names. An empty
            // value or one containing a bracket is rejected as invalid.
            swEvents = getPositiveIntParam(optObject, "swevents", 0);
            if (swEvents == 0 && optObject.has("sweventslist")) {
                String tmpList = optObject.getString("sweventslist");
                if (tmpList.length() > 0 && !tmpList.contains("[")) { // "[" maybe first item in a jsonarray then it isn't a list of events
                    eventList = Arrays.asList(tmpList.split(","));
                } else {
                    logConfigError("Invalid 'sweventslist' value.");
                }
            }

            val = getPositiveIntParam(optObject, "admobbackground", 0);
            if (val == 1)
                admobBackgroundInit = true;
            else
                admobBackgroundInit = false;

            val = getPositiveIntParam(optObject, "rvbid", 0);
            if (val == 1)
                rvBidding = true;
            else
                rvBidding = false;

            try {
                isaq = optObject.getString("isaq");
            } catch (Throwable t) {
                isaq = null;
            }

            try {
                MWXSettings.setMWXDelay(optObject.getInt("mwxdelay"));
            } catch (Throwable t) {
                MWXSettings.setMWXDelay(0);
            }

            val = getPositiveIntParam(optObject, "ismsegment", 0);
            if (val == 1)
                ismSegment = true;
            else
                ismSegment = false;

            // Seconds converted to milliseconds; the default 5 gives 5000.
            val = getPositiveIntParam(optObject, "bmrefreshdelay", 5);
            val *= 1000;
            bmBidderDelay = val;

            bmMargin = getPositiveIntParam(optObject, "bmmargin", 0);

            val = getPositiveIntParam(optObject, "admobhybrid", 0);
            if (val == 1)
                admobHybrid = true;
            else
                admobHybrid = false;

            val = getPositiveIntParam(optObject, "mwesbackground", 1);
            if (val == 1)
                mwesBackground = true;
            else
                mwesBackground = false;
        }
        catch (Throwable t) {
            t.printStackTrace();
            logConfigError("Exception processOptions");
        }
    }

    private void processTiers(JSONArray tArray)
    {
        MWAdNetTier     tier;
        // Sorts each Tiers entry into a special slot or the waterfall list. Waterfall tiers keep
        // configuration order and receive their list index; for example, priorities 1, 3, 2 log an
        // order error for the third tier but still add it at index 2.
        int             lastPriority = -1;
        JSONObject      tObject;

        log("processTiers");

        try {
            tiers = new ArrayList<MWAdNetTier>();

            for (int tierIdx = 0; tierIdx < tArray.length(); tierIdx++)
            {
                tObject = tArray.optJSONObject(tierIdx);

                try {
                    tier = new MWAdNetTier(this, tObject);

                    if (!tier.unusable) {
                        if (tier.banners) {
                            if (bannerTier != null)
                                logConfigError("Only one banner Tier allowed");
                            else
                                bannerTier = tier;
                        } else {
                            if (tier.rewarded) {
                                addRewardedTier(tier);
                            } else {
                                if (tier.nativeAds) {
                                    if (nativeTier != null)
                                        logConfigError("Only one native Tier allowed");
                                    else
                                        nativeTier = tier;
                                } else if (tier.bidder) {
                                    if (bidderTier != null)
                                        logConfigError("Only one bidder Tier allowed");
                                    else {
                                        // The generic tier is wrapped into a bidder tier after
                                        // cleaning up its adapters; the wrapper can still turn out
                                        // unusable and is then dropped.
                                        MWAdNetBidderTier.cleanupAdapters(tier);
                                        tier = new MWAdNetBidderTier(tier);
                                        if (!tier.unusable)
                                            bidderTier = (MWAdNetBidderTier) tier;
                                    }
                                } else if (tier.offerwall) {
                                    if (offerwallTier != null)
                                        logConfigError("Only one offerwall Tier allowed");
                                    else
                                        offerwallTier = tier;
                                } else {
                                    if (tier.priority < lastPriority)
                                        logConfigError("Tiers are not in priority order");
                                    else
                                        lastPriority = tier.priority;

                                    tiers.add(tier);
                                    tier.index = tiers.size() - 1;
                                }
                            }
                        }
                    }
                }
                catch (Throwable t) {
                    logConfigError(t.getMessage());
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            logConfigError("Exception processTiers");
        }
    }

    private void saveRapidAdInfo(MWAdNetAdapter backupAdapter)
    {
        try {
            // Replaces the file with the backup adapter's adapterParams JSON, which initRapidAds
            // passes back to init on the next launch.
            deleteRapidAdInfo();

            FileOutputStream stream = activity.openFileOutput("MWRapidAdInfo", 0);
            stream.write(backupAdapter.adapterParams.toString().getBytes());
            stream.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void deleteRapidAdInfo()
    {
        try {
            // deleteFile returns false when there was no file, which is only logged.
            if (!activity.deleteFile("MWRapidAdInfo"))
                log("unable to delete rapid ad info");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void processBackup(JSONArray bArray)
    {
        String          backupName;
        MWAdNetAdapter  backupSrc;
        MWAdNetAdapter  rapidBackupSource;

        log("processBackup");

        // Checks Backup names against sourcesByName. Unknown, tier-owned and unusable names are
        // skipped, the rest form the rotation list, and the first valid one becomes the rapid-ad
        // candidate.
        backups = new ArrayList<MWAdNetAdapter>();
        backupIdx = 0;

        rapidBackupSource = null;

        try {
            for (int backupIdx = 0; backupIdx < bArray.length(); backupIdx++)
            {
                backupName = bArray.getString(backupIdx);

                backupSrc = sourcesByName.get(backupName);
                if (backupSrc == null)
                    logConfigError("Backup source not found: " + backupName);
                else if (backupSrc.tiers != null && backupSrc.tiers.size() > 0) {
                    logConfigError("Backup source already owned by a Tier");
                    // A tier-owned name also clears backupSource, so the first valid backup
                    // replaces any rapid adapter below.
                    backupSource = null;
                } else if (backupSrc.unusable) {
                    if (backupSource == backupSrc)
                        backupSource = null;    // don't include unusable as backup
                } else {
                    // Slot limits are cleared only when both ends are set, because backups must
                    // serve every slot.
                    if (backupSrc.requestSlotMin != 0 && backupSrc.requestSlotMax != 0) {
                        backupSrc.requestSlotMin = 0;
                        backupSrc.requestSlotMax = 0;
                        logConfigError(backupSrc.sourceName + " backup source cannot use requestslot");
                    }

                    if (backupSrc.netName.equals("MAX")) {
                        MAXActive = true;
                    }

                    backups.add(backupSrc);

                    if (rapidBackupSource == null) {
                        // First source becomes the rapid ad source.
                        rapidBackupSource = backupSrc;
                    }
                }
            }
        }
        catch (Throwable t) {
            logConfigError("Exception processBackup");
        }

        // The rapid-ad file is kept only when a valid backup exists and rapidAdDelay is positive;
        // otherwise it is deleted and the delay zeroed.
        if (rapidBackupSource != null && !rapidBackupSource.unusable && rapidAdDelay > 0)
            saveRapidAdInfo(rapidBackupSource);           // save rapid ad info
        else {
            deleteRapidAdInfo();
            rapidAdDelay = 0;
        }

        // A rapid adapter from initRapidAds that passed the checks stays the backupSource;
        // otherwise the first valid backup takes over.
        if (backupSource == null) {
            backupSource = rapidBackupSource;
        }
        if (backupSource != null)
            backupSource.backup = true;
    }

    private String getAppVersion()
    {
        // Returns the string 0 when the package info cannot be read.
        String  rval;
        try {
            Context context = activity.getApplicationContext();
            rval = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        }
        catch (Throwable t) { rval = "0"; }
        return rval;
    }

    private void processDisable(JSONArray dArray)
    {
        // Each entry applies when version equals the device model, manufacturer or OS release
        // (ignoring case), appv. plus the app versionName, or acv. plus the library version. For
        // example, appv.1.4 disables its nets only when versionName is 1.4.
        Boolean     appv;
        Boolean     acv;
        String      acversion = "3.2.5";
        String      dVersion;
        String      disabledNet;
        String      appversion;

        appversion = getAppVersion();

        appv = acv = false;

        for (int idx = 0; idx < dArray.length(); idx++)
        {
            try {
                JSONObject dObject = dArray.getJSONObject(idx);

                // see if this entry applies to our device
                dVersion = dObject.getString("version");

                appv = false;
                if (dVersion.startsWith("appv.")) {
                    if (appversion.equals(dVersion.substring(5)))
                        appv = true;
                }

                acv = false;
                if (dVersion.startsWith("acv.")) {
                    if (acversion.equals(dVersion.substring(4)))
                        acv = true;
                }

                if (dVersion.equalsIgnoreCase(Build.MODEL) ||
                        dVersion.equalsIgnoreCase(Build.MANUFACTURER) ||
                        dVersion.equalsIgnoreCase(Build.VERSION.RELEASE) ||
                        appv || acv) {
                    JSONArray nArray = dObject.getJSONArray("nets");

                    if (disabledNets == null)
                        disabledNets = new HashMap<String, String>();

                    // In verify mode the map is created but left empty, so no net is disabled
                    // while a configuration is checked.
                    if (!verifyMode) {
                        for (int netIdx = 0; netIdx < nArray.length(); netIdx++) {
                            disabledNet = nArray.getString(netIdx);
                            disabledNets.put(disabledNet, "");
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                logConfigError("Exception processDisable");
            }
        }
    }

    private void verifyISM()
    {
        // If any startable adapter has netName ISM, every other startable adapter is marked
        // unusable and taken out of service, so ISM runs alone.
        if (sources == null)
            return;

        try {
            //  -	Make sure that ISM is the ONLY source if there is one
            boolean ismFound = false;
            int ismIndex;
            for (ismIndex = 0; ismIndex < sources.size(); ismIndex++) {
                MWAdNetAdapter src = sources.get(ismIndex);
                if (src.netName.equals("ISM")) {
                    if (shouldStartSource(src)) {
                        ismFound = true;
                        break;
                    }
                }
            }
            if (ismFound) {
                // there's an active ISM source
                for (int i = 0; i < sources.size(); i++) {
                    MWAdNetAdapter src = sources.get(i);
                    if ( !src.netName.equals("ISM") && shouldStartSource(src)) {
                        src.unusable = true;
                        logConfigError("Non ISM source not allowed: " + src.sourceName);

                        // need to defer this until the tiers and backups are all processed
                        // which we expect to happen at the end of processParams
                        if (activateRemoveSources == null)
                            activateRemoveSources = new ArrayList<MWAdNetAdapter>();

                        if (src != null)
                            activateRemoveSources.add(src);
                    }
                }

                if (activateRemoveSources != null) {
                    for (MWAdNetAdapter dropSrc : activateRemoveSources )
                        takeSourceOutOfService(dropSrc);
                }
            }
        } catch (Throwable t) {}

        activateRemoveSources = null;
    }

    protected static String getISAQID(Activity activity)
    {
        // Creates a random UUID once and stores it as MWISAQID; later calls return the stored
        // value.
        try {
            SharedPreferences adDetails = activity.getSharedPreferences("MWAds", 0);
            isaqID = adDetails.getString("MWISAQID", null);
            if (isaqID == null) {
                isaqID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = adDetails.edit();
                editor.putString("MWISAQID", isaqID);
                editor.commit();
            }
        } catch (Throwable p) {}

        return isaqID;
    }

    protected void startAdQuality()
    {
        // Starts the ad quality SDK once per controller, and only when the isaq option holds at
        // least 3 characters. The persistent isaqID is used as the user id.
        try {
            if (isaq == null)
                return;
            if (isaq.length() < 3)
                return;

            if (aqInit)
                return;

            log("Starting ad quality");

            aqInit = true;
            if (MWXSettings.context == null)
                MWXSettings.context = activity;

            getISAQID(activity);

            ISAdQualityConfig.Builder builder = new ISAdQualityConfig.Builder();
            if (isaqID != null && isaqID.length() > 0)
                builder.setUserId(isaqID);

            builder.setTestMode(false);
            builder.setLogLevel(ISAdQualityLogLevel.INFO);
            ISAdQualityConfig config = builder.build();

            IronSourceAdQuality.getInstance().initialize(activity, isaq, config);
            IronSourceAdQuality.getInstance().setUserConsent(true);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void processParams()
    {
        JSONObject  optionsObject;
        JSONArray   tmpArray;

        log("processParams");

        adparams_build = adParams.getBuild();
        if (adparams_build == null)
            adparams_build = "0";

        optionsObject = adParams.getSectionObject("Options");
        if (optionsObject != null)
            processOptions(optionsObject);

        tmpArray = adParams.getSectionArray("Disable");
        if (tmpArray != null)
            processDisable(tmpArray);

        tmpArray = adParams.getSectionArray("Sources");
        // Without Sources there is nothing to build, so tiers, backups and ISM checks are skipped.
        if (tmpArray == null) {
            logConfigError("No Sources found");
            return;    // no point in continuing
        }
        processSources(tmpArray);

        tmpArray = adParams.getSectionArray("Tiers");
        if (tmpArray == null)
            logConfigError("No Tiers found");
        else
            processTiers(tmpArray);

        tmpArray = adParams.getSectionArray("Backup");
        if (tmpArray == null)
            log("No Backup source found");
        else {
            processBackup(tmpArray);
            if (backupSource != null)
                log("Backup source=" + backupSource.sourceName);
        }

        try {
            // A backup whose network appears in Disable is removed and the rapid ad cleared;
            // otherwise the saved file would restart it on the next launch.
            if (backupSource != null && isNetDisabled(backupSource.netName)) {
                log("Disable rapid ad network");
                takeSourceOutOfService(backupSource);
                deleteRapidAdInfo();
                rapidAdDelay = 0;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        verifyISM();

        startAdQuality();
    }

	// ////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS

	private boolean privateDisplayAd(boolean getBackup) {
		// Tries each display path in turn and returns true on the first success. House ads can
		// fill only when getBackup is true and the internalads gate allows.
		log("privateDisplayAd");
		// can all ads be displayed?
		if (!isNetAvail()) {
			// With no network, only a house ad can be shown, whatever getBackup says.
			log("no network for displayAd");
			if (displayInternal()) {
				lastAdTime = SystemClock.uptimeMillis();
				adsShown++;
				return true;
			}
			return false;
		}

		// Sound is lowered before any path is tried; a path that fails leaves it to the dismissal
		// or a later restore.
		silence();
		////////////////////////////////////////
		// WATERFALL
		try {
			// Collects the best and second-best interstitial prices from the current adapter of
			// each waterfall tier, the other bidder sources and the backup, for adDisplayEvent to
			// report.
			highestMWXBidPrice = 0;
			highestPrice = 0;
			secondPrice = 0;
			hasMWXBidderAd = false;

			if (tiers != null && tiers.size() > 0) {
				// for each tier
				for (MWAdNetTier tier : tiers) {
					// check rewarded
					if (tier.rewarded)
						continue;

					// check banner
					if (tier.banners) {
						continue;
					}

					// check native
					if (tier.nativeAds)
						continue;

					// check the current source
					handleParticipatingAdapters(tier.currentAdapter);
				}
			}

			if (bidderTier != null) {
				// other sources
				for (MWAdNetAdapter src : bidderTier.otherSources) {
					handleParticipatingAdapters(src);
				}
			}

			handleParticipatingAdapters(backupSource);

		} catch (Throwable tt) {
			tt.printStackTrace();
		}
		// 1. Check the tiers, if enabled
		if (displayTiers()) {
			// Each network path stamps lastAdTime and counts both adsShown and realAds; the
			// house-ad path below counts only adsShown.
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}

		// 2. Check the combined bidder tier
		if (tryBidderTier()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}
		// 3. check the backup source
		if (displayBackup()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}
		// 4. use internal ad if able
		if (adsShown + 1 >= internalAds) {
			// For example, with internalads 3 a house ad may fill from the third ad onward
			// (adsShown 2); with 1 it may fill from the first.
			if (getBackup && displayInternal()) {
				lastAdTime = SystemClock.uptimeMillis();
				adsShown++;
				return true;
			}
		}

		addSWNofillEvent("interstitial");

		return false;
	}

	private void handleParticipatingAdapters(MWAdNetAdapter adapter) {
		// Only enabled non-rewarded, non-banner, non-native adapters with a loaded ad and a
		// positive price count. For example, prices 3, 5, 4 in that order end with highest 5 and
		// second 4.
		if (adapter == null || !adapter.enabled || !adapter.isAdReady() ||
				adapter.rewarded || adapter.banners || adapter.nativeAds)
				return;

		double price = adapter.getAdPrice();

		if (price <= 0)
			return;

		if (adapter.netName.contains("MWX") == true && adapter.bidder)
		{
			hasMWXBidderAd = true;
			if (price > highestMWXBidPrice) {
				highestMWXBidPrice = price;
			}
		}
		if (price > highestPrice) {
			secondPrice = highestPrice;
			highestPrice = price;
		} else {
			if (price > secondPrice) {
				secondPrice = price;
			}
		}
	}

	/**
	 * For example, with minAdTime 20000 and the last ad 12 s ago the answer is false. When
	 * minadtimereward is set, an interstitial also needs that much time since the last rewarded
	 * ad.
	 */
	public boolean isTimeForAd() {
		// non-rewarded ads
		long now = SystemClock.uptimeMillis();

		// check for min time between ads
		if (now - lastAdTime < minAdTime)
			return false;

		// check for min time since the last rewarded ad
		if (minAdTimeReward > 0) {
			return now - lastAdTimeReward >= minAdTimeReward;
		}

		return true;
	}

	/**
	 * Variant that takes the gap in seconds and ignores both minAdTime and the rewarded gap.
	 */
	public boolean isTimeForAd(int seconds) {
		// non-rewarded ads
		long now = SystemClock.uptimeMillis();

		// check for time between ads
		if (now - lastAdTime < (seconds * 1000))
			return false;

		return true;
	}

	/**
	 * True when an ad is allowed now, the network is up, and any waterfall tier's current adapter,
	 * the backup or the bidder tier has a loaded ad.
	 */
	public boolean isInterstitialReady() {
		try {
			if (isTimeForAd()) {
				if (!isNetAvail())
					return false;

				if (tiers != null) {
					// for each tier
					for (MWAdNetTier tier : tiers) {
						// check rewarded
						if (tier.rewarded)
							continue;

						// check banner
						if (tier.banners) {
							continue;
						}

						// check native
						if (tier.nativeAds)
							continue;

						// check the current source
						if (tier.currentAdapter != null && tier.currentAdapter.isAdReady())
							return true;
					}
				}

				if (backupSource != null && backupSource.isAdReady()) {
					return true;
				}

				if (bidderTier != null && bidderTier.currentAdapter != null && bidderTier.currentAdapter.isAdReady()) {
					return true;
				}
			}

			return false;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Shows the loaded backup as the very first ad when rapidAdDelay is on. If the backup has no
	 * ad yet, rapidAdInProgress stays false here, and requestSuccess does not force a display.
	 */
	private boolean rapidAd() {
		if (rapidAdDelay == 0)
			return false;

		if (backupSource == null)
			return false;

		if (backupSource.enabled && !backupSource.unusable) {
			// is the backup source ready
			if (!isNetAvail())
				return false;

			if (backupSource.isAdReady()) {
				// force the backup source to display and report to the mwAdActivity
				rapidAdInProgress = true;
				if (displayBackup()) {
					adWasDisplayed = true;
					mwActivity.adWasDisplayed();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shared display path after the timing check. It handles the first ad before adapters exist,
	 * the optional adDelayTime deferral, and the rapid-ad and house-ad fallbacks; adWasDisplayed
	 * and the host callback report the result.
	 */
	public boolean continueAdDisplay() {
		if (audio == null) {
			try {
				audio = (AudioManager) activity
						.getSystemService(Context.AUDIO_SERVICE);
			} catch (Throwable t) {

			}
		}
		displayAdCalled = true;

		log("adsShown=" + adsShown + " adParams.ready=" + adParams.ready +
				" adNetInit=" + adNetInit);

		// Before the first ad, when parameters have not loaded and adapters are not set up, a
		// loaded rapid ad is shown, or cached parameters are processed and the display retried
		// after 1 s.
		if (adsShown == 0 && !adParams.ready && !adNetInit) {
			log("first ad nets not ready");

			if (rapidAd()) {
				lastAdTime = SystemClock.uptimeMillis();
				return true;
			}

			if (adParams.cacheReady) {
				paramsChanged();// reload with cache
				handler.postDelayed(DisplayTask, 1000);
				return true;
			}
		}

		if (adDelayTime > 0) {
			handler.postDelayed(DisplayTask, adDelayTime);
			return true;
		}

		// getBackup is false here because the house-ad fallback is handled below, where it can
		// also notify the host.
		if (!privateDisplayAd(false)) {
			if (adsShown == 0) {
				if (rapidAd()) {
					lastAdTime = SystemClock.uptimeMillis();
					return true;
				}
			}
			if (adsShown + 1 >= internalAds
					&& displayInternal()) {
				lastAdTime = SystemClock.uptimeMillis();
				adWasDisplayed = true;
				mwActivity.adWasDisplayed();
				adsShown++;
				return true;
			}
			adWasDisplayed = false;
			return false;
		}
		adWasDisplayed = true;
		mwActivity.adWasDisplayed();
		return true;
	}

	/**
	 * Resets the per-display flags first, so isAdDisplaying and the dismissal logic only see this
	 * attempt.
	 */
	public boolean displayAd(Boolean checkIsTimeForAd) {
		log("displayAd");
		adWasDisplayed = false;
		adWasDismissed = false;
		rapidAdInProgress = false;
		if (checkIsTimeForAd && !isTimeForAd()) {
			log("displayad: not time for ad");
			return false;
		}

		return continueAdDisplay();
	}

	/**
	 * Same as displayAd, but with a caller-chosen gap in seconds instead of minAdTime.
	 */
	public boolean displayAdTime(int seconds) {
		log("displayAd");
		adWasDisplayed = false;
		adWasDismissed = false;
		rapidAdInProgress = false;
		if (!isTimeForAd(seconds)) {
			log("displayAdTime: not time for ad");
			return false;
		}

		return continueAdDisplay();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// OFFERWALL METHODS

	// ////////////////////////////////////////////////////////////////////////////

	protected boolean isOfferwallAvailable() {
		// Also false when there is no network, whatever the tier has loaded.
		if (offerwallTier == null)
			return false;

		if (!isNetAvail())
			return false;

		return offerwallTier.isAdReadyToDisplay();
	}

	protected boolean displayOfferwall() {
		if (offerwallTier == null)
			return false;

		// is the network available
		if (!isNetAvail())
			return false;

		// displayAdCalled mirrors the result, so a failed offerwall display cannot later trigger a
		// dismissal.
		adWasDismissed = false;
		boolean gotAd = offerwallTier.display();
		displayAdCalled = gotAd;
		adWasDisplayed = gotAd;
		return gotAd;
	}

	protected String getLastDisplayAdNetworkName() {
		if (lastDisplayNet == null)
			return "(None)";

		return lastDisplayNet;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// rewarded video
	// /////////////////////////////////////////////////////////////////////////////////////////////////

	protected boolean displayRewardedAd() {
		// Displays from the default rewarded tier, activating rewarded requests first if that has
		// not happened. A failure records a no-fill; a success resets the house-video and click
		// flags so the getLastRewarded queries describe this ad.
		adWasDisplayed = false;
		adWasDismissed = false;

		if (!_canActivateReward) {
			activateReward();
		}

		rewardedTier = retrieveRewardedTier(null);
		if (rewardedTier == null)
			return false;

		if (!isNetAvail()) {
			log("no network unable to display rewarded");
			return false;
		}

		displayAdCalled = true;

		adWasDisplayed = rewardedTier.displayRewardedAd();
		if (!adWasDisplayed) {
			addSWNofillEvent("rewarded");
		} else {
			// prepare to check reward status
			internalVideoShown = false;
			internalClick = false;
		}
		return adWasDisplayed;
	}

	protected boolean displayRewardedAd(String tierName) {
		// Shows from the rewarded tier whose name starts with tierName, activating it first if
		// needed; rewardedTier then points at that tier for the getLastRewarded queries.
		adWasDisplayed = false;
		adWasDismissed = false;

		rewardedTier = retrieveRewardedTier(tierName);

		if (rewardedTier == null) {
			log("cannot display rewarded, no tier");
			return false;
		}

		if (!rewardedTier.activated) {
			activateReward(rewardedTier.name);
		}

		// is the network available
		if (!isNetAvail())
			return false;

		displayAdCalled = true;

		adWasDisplayed = rewardedTier.displayRewardedAd();
		if (!adWasDisplayed) {
			addSWNofillEvent("rewarded");
		} else {
			// prepare to check reward status
			internalVideoShown = false;
			internalClick = false;
		}

		return adWasDisplayed;
	}

	protected String getLastRewardedAdNetworkName() {
		// Reports Internal after a house video; otherwise the network name of the tier's last
		// displayed adapter, or (None).
		if (internalVideoShown)
			return "Internal";

		if (rewardedTier == null)
			return "(None)";

		if (rewardedTier.lastSourceDisplayed == null)
			return "(None)";

		return rewardedTier.lastSourceDisplayed.netName;
	}

	protected String getLastRewardedAdSourceName() {
		if (internalVideoShown)
			return "Internal";

		if (rewardedTier == null)
			return "(None)";

		if (rewardedTier.lastSourceDisplayed == null)
			return "(None)";

		return rewardedTier.lastSourceDisplayed.sourceName;
	}

	protected boolean getLastRewardedAdClicked() {
		if (internalVideoShown)
			return internalClick;

		if (rewardedTier == null)
			return false;

		if (rewardedTier.lastSourceDisplayed == null)
			return false;

		return rewardedTier.lastSourceDisplayed.clicked;
	}

	protected boolean isRewardedAdAvailable() {
		// Checking availability also activates rewarded requests the first time, so a caller that
		// only polls still starts loading.
		if (rewardedTier == null)
			return false;

		// is the network available
		if (!isNetAvail())
			return false;

		if (!_canActivateReward) {
			activateReward();
		}

		return rewardedTier.isRewardedAdAvailable();
	}

	protected boolean isRewardedAdAvailable(String tierName) {
		rewardedTier = retrieveRewardedTier(tierName);
		if (rewardedTier == null)
			return false;

		if (!rewardedTier.activated) {
			activateReward(rewardedTier.name);
		}

		// is the network available
		if (!isNetAvail())
			return false;

		return rewardedTier.isRewardedAdAvailable();
	}

	protected void activateReward() {
		// Runs once. Before activateSources finishes, it only sets the flag, and activateSources
		// then schedules StartRewardTierTask itself.
		if (_canActivateReward) {
			return;
		}

		_canActivateReward = true;

		rewardedTier = retrieveRewardedTier(null);
		if (rewardedTier != null) {
			if (_startRequestProcess) {
				handler.postDelayed(StartRewardTierTask, 100);
			}
		}
	}

	protected void activateReward(String rewardedTierName) {
		// Starts the named tier's requests if it is not yet active and records the name, so
		// activateSources can replay it after start-up.
		log("activateReward: " + rewardedTierName);
		if (rewardedTiersThatHaveCalledActivate == null) {
			rewardedTiersThatHaveCalledActivate = new ArrayList<String>();
		}
		rewardedTier = retrieveRewardedTier(rewardedTierName);
		if (rewardedTier != null){
			if (!rewardedTier.activated) {
				rewardedTier.startRewardTierRequest();
			} else {
				log(rewardedTier.name +" already activated");
			}

			if (!rewardedTiersThatHaveCalledActivate.contains(rewardedTier.name)) {
				rewardedTiersThatHaveCalledActivate.add(rewardedTier.name);
			}
		}
	}

	protected synchronized void addRewardedTier(MWAdNetTier tier) {
		// The first rewarded tier added becomes the default rewardedTier; a later tier with the
		// same name replaces the earlier one in the map.
		if (rewardedAdTiers == null) {
			rewardedAdTiers = new LinkedHashMap <String, MWAdNetTier> ();
		}
		if (rewardedTier == null){
			rewardedTier = tier;
		}
		rewardedAdTiers.put(tier.name, tier);
	}

	protected synchronized MWAdNetTier retrieveRewardedTier( String tierName)
	{
		// An empty or null name gives the first tier added. Otherwise the first usable tier whose
		// name starts with tierName wins; for example, Reward matches Reward1 before Reward2 when
		// added in that order.
		if ( rewardedAdTiers == null || rewardedAdTiers.size() == 0 )
			return null;
		try {
			if (tierName == null || tierName.isEmpty()) {
				// return the first tier added
				Map.Entry<String, MWAdNetTier> entry = rewardedAdTiers.entrySet().iterator().next();
				MWAdNetTier retTier = rewardedAdTiers.get(entry.getKey());
				return retTier;
			}

			// the tier name passed in may be a prefix of the full and unique tier name;
			// return the first usable tier that matches it
			for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
				MWAdNetTier tier = entry.getValue();
				if (tier.name.startsWith(tierName) && (!tier.unusable))
					return tier;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// GENERAL METHODS
	protected boolean isAdDisplaying() {
		// A network ad counts as showing only while the owning activity is inactive; a house ad
		// counts while internalAdShowing is set.
		if (!adWasDisplayed)
			return false;

		// is ad dismissed
		if (adWasDismissed) {
			return false;
		}

		if (internalAdShowing)
			return true;

		// an external ad is showing while our activity is inactive
		return !activityActive;
	}

	protected boolean isNetAvail() {
		// Any failure reads as connected, so a lookup problem never blocks ads.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		} catch (Throwable e) {
			return true;
		}
	}

	protected boolean isWifiAvail() {
		// Only an active mobile network counts as no wifi; no network or a failure reads as wifi.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetworkInfo != null
					&& activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return false;
			}
		} catch (Throwable t) {
		}

		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// SOUND TOGGLE
	////////////////////////////////////////////////////////////////////////////////////////
	private void sendOrderedAudioBroadcast(Intent i, boolean useOrdered) {
		// Pause commands go out as a plain broadcast and play commands as an ordered one.
		if (useOrdered)
			activity.sendOrderedBroadcast(i ,null);
		else
			activity.sendBroadcast(i);
	}

	private void restoreVolume() {
		// Undoes silence. A player paused through the broadcast is told to play if it has not
		// resumed on its own, otherwise audio focus is abandoned; the volume comes back only if it
		// was lowered for this ad.
		if (audio == null)
			return;

		// restore audio player
		if (musicPaused) {
			try {
				if (localMusic && !audio.isMusicActive()) {
					Intent i = new Intent("com.android.music.musicservicecommand");
					i.putExtra("command", "play");
					sendOrderedAudioBroadcast(i, true);
				} else if (audioListener != null) {
					audio.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener);
				}
				musicPaused = false;
			} catch (Throwable t) {
			}
		}

		// restore generic sound volume
		if (volumeSilenced && (forceSilence || !mwActivity.isSoundOn())) {
			// unmute
			try {
				// Restores the music stream volume captured by silence. This runs only when sound
				// was forced off or the host has sound off, the cases in which silence lowered it.
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
			} catch (Throwable t) {
			}
			volumeSilenced = false;
		}
		forceSilence = false;
	}

	protected void updateSounds() {
		// Caches the host's sound setting; silence updates the same field on every call.
		sounds = mwActivity.isSoundOn();
	}

	private void silence() {
		// Lowers audio before an ad unless the host has sound on and no network demands silence.
		// Outside Unity, other music is paused with a broadcast or transient focus; otherwise the
		// music stream volume is set to 0.
		if (audio == null)
			return;
		try {
			prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Throwable t) {
		}
		
		// check the sound setting
		if (!forceSilence && (sounds = mwActivity.isSoundOn())) {
			// Nothing to undo later: the flags tell restoreVolume not to resume music or restore
			// the volume.
			musicPaused = false;
			volumeSilenced = false;
			return;
		}

		try {
			if (!unity && audio.isMusicActive()) {
				// pause the music player for this host
				localMusic = false;
				musicPaused = false;
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "pause");
				sendOrderedAudioBroadcast(i, false);

				// wait for the music player to pause
				Thread.sleep(500);
				// The calling thread sleeps 500 ms first, to give the player time to react to the
				// pause command.
				if (!audio.isMusicActive()) {
					localMusic = true;
					musicPaused = true;
					return;
				}

				// set up listener
				audioListener = new AudioManager.OnAudioFocusChangeListener() {
					public void onAudioFocusChange(int focus) {
					}
				};

				// Request audio focus for playback
				int result = audio.requestAudioFocus(
						(AudioManager.OnAudioFocusChangeListener) audioListener,
						// Use the music stream.
						AudioManager.STREAM_MUSIC,
						// Request transient focus.
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

				// Only a granted focus request counts as paused, so restoreVolume abandons focus
				// only when it was obtained.
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					musicPaused = true;
				}
			} else {
				try {
					// Unity hosts and hosts with no music playing only get the stream volume set
					// to 0.
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				} catch (Throwable t) {
				}
				volumeSilenced = true;
			}
		} catch (Throwable t) {
		}
	}

	protected void silenceForDSP(String net, String adSource) {
		// Forces silence for networks in dspsoundoff even when the host has sound on. The network
		// name is lowercased before lookup; the source name is looked up as given.
		if (soundOffDSPs == null || soundOffDSPs.size() == 0) {
			return;
		}
		else {
			if (net == null)
				return;

			net = net.toLowerCase();
			if (soundOffDSPs.get(net) != null) {
				if (mwActivity.isSoundOn()) {
					forceSilence = true;
					silence();
				}
			} else {
				if (adSource == null) {
					return;
				}

				if (soundOffDSPs.get(adSource) != null) {
					if (mwActivity.isSoundOn()) {
						forceSilence = true;
						silence();
					}
				}
			}
		}
	}

	protected void reportClick(MWAdNetAdapter adapter) {
		// Forwards the click to the host and increments the click count for the adapter's ad type;
		// a null adapter is a house-ad click.
		try {
			internalClick = false;
			// pass the click to the client
			if (mwActivity instanceof MWAdEvents) {
				if (adapter == null) {
					internalClick = true;
					((MWAdEvents) mwActivity).adClick("Internal", "Internal", placement);
				} else
					((MWAdEvents) mwActivity).adClick(adapter.sourceName,adapter.netName, placement);
			}

			if (null != adapter) {
				if (adapter.rewarded) {
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_REWARDED);
				} else if (adapter.banners) {
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
				} else if (adapter.nativeAds) {
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_NATIVE);
				} else { // interstitial
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
				}
			}
		} catch (Throwable tt) {
		}
	}

	protected void adExpired(MWAdNetAdapter net) {
		// Only an expired backup ad is re-requested, after 1 s; tiers handle expiry of their own
		// adapters.
		if (testMode)
			return;

		if (net == backupSource) {
			// try in 1 sec
			handler.postDelayed(RequestBackupTask, 1000);
		}
	}

	protected void offerwallCredits(int credits, int total) {
		// A report of zero credits and zero total is ignored. The event goes out unless allow-list
		// mode omits ad_offerwall_credit, and addMWESEvent still drops it when events are off.
		if (credits == 0 && total == 0)
			return;

		mwActivity.offerwallCredits(credits, total);

		try {
			if (swEvents != 0 || (eventList != null && eventList.size() != 0 && eventList.contains("ad_offerwall_credit"))) {
                HashMap<String, Object> customParams = new HashMap<String, Object>();
                customParams.put("mwes_session_event", "ad_offerwall_credit");
                customParams.put("adparams_build", adparams_build);
                customParams.put("ac2_version", "3.2.5");
                customParams.put("ad_type", "offerwall");
                customParams.put("credits", String.valueOf(credits));
                customParams.put("totalcredits", String.valueOf(total));
                addMWESEvent(customParams, AC2SWSERVICE);
            }
		} catch (Throwable tt) {
		}
	}

    /**
     * The constant names are part of the ADS_DISPLAYED_ and ADS_REVENUE_ preference keys, so
     * renaming one loses its stored totals.
     */
    public enum AdTypes {
        INTERSTITIAL,
        REWARDED,
        BANNER,
        NATIVE,
    }

    /**
     * Central dismissal handler. It stamps the right timer, records the last click, notifies the
     * host, and sends display and impression events, then schedules the next requests for the
     * adapter's path. mraidClose true stops after the host notification.
     */
    protected void adDismissed(MWAdNetAdapter ad, boolean mraidClose) {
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

        // A dismissal without a display call is rejected before any state changes, so a late or
        // duplicate callback cannot notify the host twice.
        if (!displayAdCalled) {
            if (ad == null) {
                logCriticalError("adDismissed without previous display call", null);
            } else {
                logCriticalError("adDismissed without previous display call source=" + ad.sourceName, null);
            }
            return;
        }

        displayAdCalled = false;
        restoreVolume();
        adWasDismissed = true;
        handler.postDelayed(NotifyDismissedTask, 50);
        clearCrashData();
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

        // The next request starts before minAdTime ends. For example, 20000 becomes 14000 and then
        // 9000, 10000 becomes 4000 and then 1000, and 6000 becomes 0 and then 1000.
        int tMinAdTime = minAdTime;
        tMinAdTime = tMinAdTime - 6000;
        if (tMinAdTime > 5000) {
            tMinAdTime = tMinAdTime - 5000;
        } else if (tMinAdTime > 3000) {
            tMinAdTime = tMinAdTime - 3000;
        }
        if (tMinAdTime <= 0) {
            tMinAdTime = 1000;
        }
        handler.postDelayed(StartBidderTierTask, tMinAdTime);

        // A bidder-tier win needs only the bidder refresh above; the waterfall keeps its loaded
        // ads.
        if (ad.bidder && ad.activeTier == bidderTier) {
            return;
        }
        if (ad == backupSource) {
            //backup source
            handler.postDelayed(RequestBackupTask, tMinAdTime);
        } else {
            //MWMediation source
            try {
                // Adapters shared by several tiers have their state cleared in each of them before
                // the waterfall restarts.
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
            // The reward also stamps lastAdTimeReward, so minadtimereward spacing counts from the
            // reward.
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
        // Reports the failure, then routes it. In test mode it goes only to the listener; a backup
        // failure moves to the next backup after 2 s or retries the only one after 15 s; with ISM
        // the tier is told 5 s later; otherwise the tier is told at once.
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
        // Reports the load, then routes it. The backup may trigger an immediate rapid-ad display,
        // and a tier adapter is passed to its tier, with the host told once about the first
        // interstitial load.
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
            // The first ad is still waiting for the rapid ad, so any pending DisplayTask is
            // replaced with one that runs in 10 ms.
            if (adsShown == 0 && rapidAdInProgress && rapidAdDelay > 0) {
                //display now
                log("RapidAd display now");
                try {
                    handler.removeCallbacks(DisplayTask);
                } catch (Throwable t) { }
                handler.postDelayed(DisplayTask, 10);
            } else {
                // The backup arrived after a house ad was already tried for the first ad, which is
                // logged as a RapidAdMiss with the seconds since start.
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
            if (!firstInterstitialLoaded && !ad.rewarded) {
                firstInterstitialLoaded = true;
                mwActivity.firstInterstitialLoaded();
            }
        }
    }

    public ArrayList<String> getSourceNames() {
        // Lists enabled full-screen adapters for test screens, always ending with the InternalAd
        // pseudo-source.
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
        // Test-only: InternalAd succeeds whenever house ads are allowed, and any other name
        // pre-requests that adapter directly.
        if (!testMode) {
            return false;
        }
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
        // Test-only display of one named source, bypassing tiers and timing; sound is restored if
        // the adapter refuses.
        if (!testMode) {
            return false;
        }
        adWasDismissed = false;
        adWasDisplayed = false;
        placement = "Test";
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
        // Displays the current backup. When it is a rapid ad, or the first ad after a rapid start,
        // a RapidAd event records Method 1 or 2 with the seconds since start.
        if (backupSource != null) {
            if (backupSource.preDisplay(null)) {
                if (backupSource == null) {
                    lastDisplayNet = "ERROR";
                } else {
                    lastDisplayNet = backupSource.netName;
                }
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
        // Lets the better of the bidder tier and the backup replace the first ready waterfall tier
        // when its price is higher. For example, with bidder 2.0, backup 1.2 and tier 1.5 the
        // bidder is shown; with the tier at 2.5 an auction event is logged and the tier is shown.
        // A tie between bidder and backup favours the backup.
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
        // A zero price on either side means no comparison, so the tier is displayed normally.
        if (highPrice == 0 || tierPrice == 0) {
            return false;
        }
        if (highPrice > tierPrice) {
            //higher price than tiers best price
            if (bidderHigh > 0) {
                log("overrideOnPrice try bidder");
                addSWAuctionEvent(bidderTier.currentAdapter, tier.currentAdapter);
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
        // Tiers are tried in list order. The first ready tier is either beaten on price or
        // displayed; a tier whose display fails passes to the next.
        try {
            if (tiers != null) {
                for (MWAdNetTier tier : tiers) {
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
        // The bidder tier displays without a price comparison; this step follows a waterfall that
        // displayed nothing.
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
            // Revenue is stored as the raw bits of a double in a long, since SharedPreferences has
            // no double type. Each call divides adRevenue by 1000 before adding it; for example,
            // 2.5 adds 0.0025. The first call also stores FIRST_REVENUE_DATE.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String totalDisplayedKey = "ADS_DISPLAYED_"+adType.name();
            String totalRevenueKey = "ADS_REVENUE_"+adType.name();

            log(adType.name() + ", " + System.currentTimeMillis() + ", " + (adRevenue / 1000));
            int adsDisplayed1 = sharedPreferences.getInt(totalDisplayedKey, 0);
            long lastAdRevenue = sharedPreferences.getLong(totalRevenueKey, 0);
            double adsRevenue = Double.longBitsToDouble(lastAdRevenue);
            editor.putInt(totalDisplayedKey, ++adsDisplayed1);
            editor.putLong(totalRevenueKey, Double.doubleToRawLongBits(adsRevenue + (adRevenue / 1000)));
            if (sharedPreferences.getLong("FIRST_REVENUE_DATE", 0) == 0) {
                editor.putLong("FIRST_REVENUE_DATE", System.currentTimeMillis());
            }
            editor.apply();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public int getTotalAdsDisplayed(AdTypes adType) {
        // A null type sums the counts over every AdTypes value.
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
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
        // A null type sums every stored total; each long is converted back with longBitsToDouble,
        // matching how handleRevenueTracking stored it.
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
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
            // Keeps the legacy house-ad layout side by side in landscape and stacked in portrait.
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
        // Scans the installed package list for an exact package name match; any failure reads as
        // not installed.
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
        // The result of the first call is cached. The hosts file is checked first, for a line
        // containing either ad-host name tested here, and then the installed packages in
        // ADBLOCKEAPPS.
        if (adBlockCalled) {
            return adBlock;
        }
        try {
            adBlockCalled = true;
            BufferedReader hostsFile = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            String line;
            while ((line = hostsFile.readLine()) != null) {
                if (line.contains("admob") || line.contains("mopub")) {
                    adBlock = true;
                    return true;
                }
            }
            hostsFile.close();
        } catch (Throwable t) { }
        try {
            String manufacturer = Build.MANUFACTURER;
            // Devices of one manufacturer, matched by name, skip the package scan and report no
            // blocking.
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
        // Slot is the number of the ad about to be shown. Ads after the first report RealAds; the
        // first reports the seconds since start instead.
        map.put("Slot", String.valueOf(adsShown + 1));
        if (adParams.getCountry() != null) {
            map.put("Country", adParams.getCountry());
        } else {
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

    protected boolean getInternalInfo() {
        // Cycles through the host's house ads. Each entry must hold at least 4 strings: image
        // resource id, click URL, tracking URL and backup URL. A short entry or a non-numeric id
        // resets the index and fails.
        if (internalAdNbr >= mwActivity.getMaxInternalAds()) {
            internalAdNbr = 0;
        }
        ArrayList<String> data = mwActivity.getInternalAdInfo(internalAdNbr);

        if (data == null || data.size() < 4) {
            internalAdNbr = 0;
            return false;
        }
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

   /**
    * Fetches the bidder token on a max-priority background thread that its own constructor starts.
    * The result is cached in the controller's FBToken, and a critical error is logged when it
    * contains a colon or a comma.
    */
   private static class MWMWXAdapterAsync extends Thread {
      private Activity activity;
      private MWAdNetController controller;

      MWMWXAdapterAsync(Activity activity, MWAdNetController controller) {
         this.activity = activity;
         this.controller = controller;
         try {
            this.setPriority(Thread.MAX_PRIORITY);
         } catch (Throwable ex) {
            ex.printStackTrace();
         }
         this.start();
      }

      public void run() {
         try {
            // Fetched only once per controller; later instances see the cached token.
            if (controller.FBToken == null) {
               controller.FBToken = BidderTokenProvider.getBidderToken(activity);
               if (controller.FBToken != null) {
                  controller.log("FAN FBToken=" + controller.FBToken);
                  if (controller.FBToken.contains(":")) {
                     controller.logCriticalError("FBToken contains :", null);
                  }
                  if (controller.FBToken.contains(",")) {
                     controller.logCriticalError("FBToken contains ,", null);
                  }
               } else {
                  controller.log("FBToken is null");
               }
            }
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }

   private boolean displayNewStyleInternalAd() {

      // Shows the JSON-configured house ad at internalAdNbr in MWInternalAdActivity. Tablet or
      // phone portrait and landscape creatives are chosen, with the portrait creative as a
      // fallback; an ad without a click URL is refused.
      try {
         this.demoAd = 0;

         String clickURL;
         String safeCreative = null;
         String safeLandscapeCreative = null;

         // Wraps the index, so for example with 3 ads an index of 3 shows ad 0.
         if (internalAdNbr >= internalCreative.size()) {
            internalAdNbr = 0;
         }

         if (internalAdNbr < internalCreative.size()) {
            clickURL = newInternalClickURL.get(internalAdNbr);
            currentInternalURL = clickURL;
         } else {
            clickURL = null;
         }

         if (tablet) {
            if (internalCreativeTablet.size() > 0) {
               safeCreative = internalCreativeTablet.get(internalAdNbr);
            }
            if (internalCreativeTabletLandscape.size() > 0) {
               safeLandscapeCreative = internalCreativeTabletLandscape.get(internalAdNbr);
            }
         } else {
            if (internalCreative.size() > 0) {
               safeCreative = internalCreative.get(internalAdNbr);
            }
            if (internalCreativeLandscape.size() > 0) {
               safeLandscapeCreative = internalCreativeLandscape.get(internalAdNbr);
            }
         }

         if (safeCreative == null || safeCreative.isEmpty()) {
            safeCreative = internalCreative.get(internalAdNbr);
         }
         if (safeLandscapeCreative == null || safeLandscapeCreative.isEmpty()) {

            safeLandscapeCreative = safeCreative;
         }


         if (clickURL == null) {
            log("no click url for internal ad");
            return false;
         }

         internalDisplayTime = System.currentTimeMillis();
         // Must run before startActivity so the host lifecycle events caused by the launch are
         // ignored.
         setNoStartStop();
         Intent intent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);

         intent.putExtra("creative", safeCreative);
         intent.putExtra("lcreative", safeLandscapeCreative);
         intent.putExtra("clickurl", clickURL);
         intent.putExtra("altclickurl", newInternalAltClickURL.get(internalAdNbr));
         intent.putExtra("kochavaurl", newInternalKochavaURL.get(internalAdNbr));
         intent.putExtra("impurl", newInternalImpressionURL.get(internalAdNbr));
         intent.putExtra("advertisingid", deviceAdvertisingID);
         intent.putExtra("demoad", demoAd);
         activity.startActivity(intent);
         lastDisplayNet = "Internal";

         internalAdShowing = true;
         internalAdNbr++;

         if (!isNetAvail()) {
            try {
               this.logEvent("IntAdNoNet");
            } catch (Throwable ignored) {
            }
         } else {
            HashMap<String, String> params = new HashMap<>();
            addEventParams(params);
            this.logEvent("IntAd", params);
         }

         lastAdTime = SystemClock.uptimeMillis();
         this.storeLastAdNet("Internal", "D");
      } catch (Throwable ignored) {
         ignored.printStackTrace();
         return false;
      }

      return true;
   }

   public boolean displayInternalRewardedAd() {

      // Shows the next house video in MWInternalVideoActivity and saves its index. displayAdCalled
      // is set even when nothing can be shown, and the video is marked as showing so the dismissal
      // is treated as rewarded.
      log("displayInternalRewardedAd");

      this.displayAdCalled = true;

      this.internalClick = false;

      if (internalRewardedAds == 0) {
         return false;
      }

      if (internalVideoCreative == null || internalVideoCreative.size() <= 0) {
         return false;
      }

      try {

         // Pre-increment, so the saved -1 default shows video 0 first; for example, with 3 videos
         // a stored 2 wraps to 0.
         if (++internalVideoNbr >= internalVideoCreative.size()) {
            internalVideoNbr = 0;
         }

         String safeCreative;
         String clickURL;

         if (internalVideoNbr < internalVideoCreative.size()) {
            clickURL = internalVideoClickURL.get(internalVideoNbr);
            safeCreative = internalVideoCreative.get(internalVideoNbr);
            currentInternalURL = clickURL;
         } else {
            return false;
         }

         if (safeCreative == null || safeCreative.isEmpty() || clickURL.isEmpty()) {
            log("error displaying internal rewarded video");
            return false;

         }

         internalDisplayTime = System.currentTimeMillis();
         setNoStartStop();
         Intent intent = new Intent(activity.getBaseContext(), MWInternalVideoActivity.class);

         intent.putExtra("creative", safeCreative);
         intent.putExtra("clickurl", clickURL);
         intent.putExtra("kochavaurl", internalVideoKochavaURL.get(internalVideoNbr));
         intent.putExtra("impurl", internalVideoImpressionURL.get(internalVideoNbr));
         activity.startActivity(intent);

         internalVideoShown = true;
         lastDisplayNet = "InternalVideo";
         this.storeLastAdNet("InternalVideo", "D");
         adWasDisplayed = true;
         internalAdShowing = true;
         internalVideoShowing = true;
         this.incNextSlot(AdTypes.REWARDED);
         SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putInt("internalVideoNbr", internalVideoNbr).apply();

         editor.apply();
         lastAdTime = SystemClock.uptimeMillis();

      } catch (Throwable ignored) {
         ignored.printStackTrace();
         return false;
      }

      return true;
   }

   private boolean showInternalDemo() {
      // Launches the house-ad activity with only the demoAd code, which selects the question
      // shown.
      internalDisplayTime = System.currentTimeMillis();
      setNoStartStop();
      Intent intent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
      intent.putExtra("demoad", demoAd);
      activity.startActivity(intent);

      internalAdShowing = true;
      internalAdNbr++;

      if (!isNetAvail()) {
         try {
            this.logEvent("IntAdNoNet");
         } catch (Throwable ignored) {
         }
      } else {
         HashMap<String, String> params = new HashMap<>();
         addEventParams(params);
         this.logEvent("IntAd", params);
      }

      lastAdTime = SystemClock.uptimeMillis();
      this.storeLastAdNet("Internal", "D");
      return true;
   }

   private boolean displayInternalDemo() {

      try {
         // Asks at most one question per call, gender before age, each up to allowedDemoAsks
         // times. For example, with 2 allowed and both unknown, the first two calls ask gender and
         // the next two ask age.
         if (!allowDemoAds)
            return false;
         if (allowedDemoAsks < 1) {
            return false;
         }

         if (mwGender != null && mwAgeRange != null) {
            return false;
         }


         // dont ask user Demo questions on Android version 8.0
         if (Build.VERSION.SDK_INT == 26) {
            return false;
         }

         if (!isNetAvail()) {
            return false;
         }

         if (mwGender == null && genderAskCount < allowedDemoAsks) {
            demoAd = 1;
            genderAskCount++;
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("MWGenderAskCount", genderAskCount);
            editor.commit();
            return showInternalDemo();
         }

         if (mwAgeRange == null && ageAskCount < allowedDemoAsks) {
            demoAd = 2;
            ageAskCount++;
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("MWAgeAskCount", ageAskCount);
            editor.commit();
            return showInternalDemo();
         }
      } catch (Throwable ignored) {
         ignored.printStackTrace();
      }

      return false;
   }

   /***
    *  Display an internal ad to the user.
    */
   protected boolean displayInternal() {
      // Order of house-ad choices: a demographic question, then the JSON-configured ad, then the
      // host-supplied legacy layout set with setContentView.
      try {

         log("displayInternal");

         this.demoAd = 0;
         internalClick = false;
         displayInternalCalled++;
         if (internalAds == 0) {
            return false;
         }

         if (displayInternalDemo()) {
            this.lastDisplayNet = "Internal Demo";
            incNextSlot(AdTypes.INTERSTITIAL);
            return true;
         }

         if (newStyleInternalAd) {
            boolean result = displayNewStyleInternalAd();
            if (result)
               incNextSlot(AdTypes.INTERSTITIAL);
            return result;
         }

         if (!this.getInternalInfo()) {
            return false;
         }

         // A store link to an app that is already installed is not shown. lastAdTime is set to 0
         // so the next display is not held back by the minimum gap.
         if (currentInternalURL.startsWith("market://details?id=")
               && isInstalled(currentInternalURL.substring(currentInternalURL.indexOf("=") + 1))) {
            lastAdTime = 0;
            this.logEvent("IntAdHidden");
            log("internal ad not shown, app is installed");
            return false;
         }

         internalDisplayTime = System.currentTimeMillis();
         internalAdShowing = true;
         activity.setContentView(mwActivity.getInternalAdLayout());
         ImageButton imgClick = (ImageButton) activity.findViewById(mwActivity.getInternalAdButton());
         if (imgClick != null) {
            imgClick.setImageResource(currentInternalImageID);
         }

         this.switchOrientation(activity.getResources().getConfiguration().orientation);
         lastDisplayNet = "Internal";

         if (!this.isNetAvail()) {
            try {
               this.logEvent("IntAdNoNet");
            } catch (Throwable ignored) {
            }
         } else {
            HashMap<String, String> params = new HashMap<>();
            addEventParams(params);
            this.logEvent("IntAd", params);
         }

      } catch (Throwable oops) {
         // On failure the host's skip action runs so it can leave the house-ad state.
         try {
            mwActivity.internalAdSkipAction(null);
         } catch (Throwable ignored) {
            ignored.printStackTrace();
         }

         return false;
      }

      lastAdTime = SystemClock.uptimeMillis();
      this.storeLastAdNet("Internal", "D");
      incNextSlot(AdTypes.INTERSTITIAL);

      return true;
   }

   /**
    * Request a native ad, returns true if successful
    */
   public boolean getNative(Activity activity, ACNativeAdRequest request) {
      // Native requests go only to the single native tier; without one, nothing is requested.
      try {
         if (nativeTier == null) {
            return false;
         }
         return nativeTier.getNative(activity, request);
      } catch (Throwable t) {
         this.logCriticalError("Exception in getNative", t);
         return false;
      }
   }

   /**
    * @return a banner ad that can be added into your layout
    */
   protected View getBanner(Activity activity) {
      // Returns null when no banner tier is configured or the tier throws.
      try {
         if (bannerTier == null) {
            return null;
         }
         return bannerTier.getBanner(activity);
      } catch (Throwable t) {
         this.logCriticalError("Exception in getBanner", t);
         return null;
      }
   }

   /*
    * If you have stored a banner ad that is no longer needed you must call this function to release the
    * resources it used.
    */
   protected void clearBanner() {
      try {
         if (bannerTier != null) {
            bannerTier.clearBanner();
         }
      } catch (Throwable t) {
         this.logCriticalError("Exception in clearBanner", t);
      }
   }

   public synchronized List<String> getRewardedTierNames() {
      // Orders rewarded tier names by ascending priority, keeping configuration order for equal
      // priorities. For example, A(2), B(1), C(2) gives B, A, C; repeated priorities only re-put
      // keys, which does not change their order.
      LinkedHashMap<String, MWAdNetTier> map = new LinkedHashMap<>();
      ArrayList<Integer> priorities = new ArrayList<>();

      if (rewardedAdTiers != null) {
         for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
            priorities.add(entry.getValue().priority);
         }

         Collections.sort(priorities, Integer::compareTo);

         for (Integer priority : priorities) {
            for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
               if (entry.getValue().priority == priority) {
                  map.put(entry.getKey(), entry.getValue());
               }
            }
         }
      }
      return new ArrayList<>(map.keySet());
   }

   protected static void internalDismissed() {
      // Static bridges for the house-ad activities, which reach the controller only through
      // _instance and do nothing when none exists.
      if (_instance != null) {
         _instance.internalAdDismiss();
      }
   }

   protected static void internalVideoDismissed() {
      if (_instance != null) {
         _instance.internalVideoDismiss();
      }
   }

   protected static void internalAdClicked() {
      if (_instance != null) {
         _instance.internalAdClick();
      }
   }

   public void internalAdClick() {
      // Only the first click of a house ad sends a click event; each click is still reported to
      // the host.
      if (!this.internalClick) {
         this.addSWClickEvent("interstitial", (MWAdNetAdapter) null);
      }

      this.internalClick = true;
      this.reportClick(null);
   }

   public void internalAdDismiss() {
      // Clearing the flag first makes isAdDisplaying report false during the dismissal handling.
      internalAdShowing = false;
      this.adDismissed(null, false);
   }

   public void internalVideoDismiss() {
      // A finished house video is dismissed and then always rewarded.
      internalAdShowing = false;
      this.adDismissed(null, false);
      this.adRewarded(null);
   }

   protected void setNoStartStop() {
      // The host is told too, so it can ignore its own lifecycle events during the launch.
      this.adStopStart = true;
      this.mwActivity.setNoStartStop();
   }

   public HashMap<String, MWAdNetAdapter> getSourcesByName() {
      return sourcesByName;
   }

   public Activity getActivity() {
      return activity;
   }

   public Boolean getNewDay() {
      return newDay;
   }

   public AdParams2 getAdParams() {
      return adParams;
   }

   public ArrayList<MWAdNetAdapter> getSources() {
      return sources;
   }

   public int getAdsShown() {
      return adsShown;
   }

   public int getRealAds() {
      return realAds;
   }

   public int getMinAdTime() {
      return minAdTime;
   }

   public String createCCPAPrivacyString(boolean sellOptOut) {
      // A stored four-character string always wins. Otherwise GDPR users get the not-set value,
      // and others get opt-out or opt-in from sellOptOut, which is saved for later launches.
      String prevCCPAPrivacyString = loadCCPA();
      if (prevCCPAPrivacyString != null && prevCCPAPrivacyString.length() == 4) {
         ccpaPrivacyString = prevCCPAPrivacyString;
         return ccpaPrivacyString;
      }

      if (subjectToGDPR) {
         ccpaPrivacyString = "1---";
      } else {
         if (sellOptOut) {
            ccpaPrivacyString = "1YYN";
         } else {
            ccpaPrivacyString = "1YNN";
         }
      }

      saveCCPA();
      return ccpaPrivacyString;
   }

   public String getCCPAPrivacyString() {
      // Falls back to the stored value, which can still be null before createCCPAPrivacyString has
      // run.
      if (ccpaPrivacyString == null) {
         ccpaPrivacyString = loadCCPA();
      }
      return ccpaPrivacyString;
   }

   public void optOutCCPASaleOfData() {
      // Under GDPR only the not-set value is saved. Otherwise the opt-out value is saved and every
      // enabled adapter flagged noSale is taken out of service.
      log("optOutCCPASaleOfData");

      if (subjectToGDPR) {
         ccpaPrivacyString = "1---";
         saveCCPA();
         return;
      }

      if (ccpaPrivacyString == null || !ccpaPrivacyString.equals("1YYN")) {
         ccpaPrivacyString = "1YYN";
         saveCCPA();
      }

      try {
         if (sourcesProcessed) {
            for (MWAdNetAdapter s : sources) {
               if (s.enabled && s.noSale) {
                  this.takeSourceOutOfService(s);
               }
            }
         }
      } catch (Throwable ignored) {
      }
   }

   public void optInCCPASaleOfData() {
      // Opting back in only updates the stored string; adapters removed by an earlier opt-out stay
      // out of service.
      log("optInCCPASaleOfData");

      if (subjectToGDPR) {
         ccpaPrivacyString = "1---";
         saveCCPA();
         return;
      }

      if (ccpaPrivacyString == null || !ccpaPrivacyString.equals("1YNN")) {
         ccpaPrivacyString = "1YNN";
         saveCCPA();
      }
   }

   private void saveCCPA() {
      // Written both to default preferences, where loadCCPA and other consumers read it, and to
      // the activity's own preferences.
      try {
         SharedPreferences ppPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
         SharedPreferences.Editor editor = ppPrefs.edit();
         editor.putString("IABUSPrivacy_String", ccpaPrivacyString);
         editor.commit();

         SharedPreferences prefs = activity.getPreferences(0);
         editor = prefs.edit();
         editor.putString("IABUSPrivacy_String", ccpaPrivacyString);
         editor.commit();
      } catch (Throwable oops) {
         logCriticalError("problem saving CCPA string", oops);
      }
   }

   private String loadCCPA() {
      // Reads only the default preferences copy; null when nothing has been saved.
      SharedPreferences ppPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
      return ppPrefs.getString("IABUSPrivacy_String", null);
   }

   void requestAmazonBid() {
      if (amazonBidderAdapter != null) {
         amazonBidderAdapter.requestAmazonBid();
      }
   }

   String getAmazonKeywords(double floorPrice) {
      if (amazonBidderAdapter != null) {
         return amazonBidderAdapter.getAmazonKeywords(floorPrice);
      }
      return null;
   }

   @Override
   public void onLowMemory() {

   }

   @Override
   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

   }

   protected boolean onBackPressed() {
      return false;
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

   }

   /**
    * Publishes the current slot as the impression depth, then advances it. For example, the first
    * interstitial stores depth 1 and the slot becomes 2.
    */
   public void incNextSlot(AdTypes type) {
      switch (type) {
         case INTERSTITIAL:
            MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, slotInterstitial);
            slotInterstitial++;
            break;
         case REWARDED:
            MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, slotRewarded);
            slotRewarded++;
            break;
         case BANNER:
            MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, slotBanner);
            slotBanner++;
            break;
         case NATIVE:
            MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, slotNative);
            slotNative++;
            break;
      }
   }

   public int getNextSlot(AdTypes type) {
      // Returns the slot the next ad of that type will take, before incNextSlot has run for it.
      switch (type) {
         case INTERSTITIAL:
            return slotInterstitial;
         case REWARDED:
            return slotRewarded;
         case BANNER:
            return slotBanner;
         case NATIVE:
            return slotNative;
      }
      return 0;
   }

   protected void getFBToken() {
      // Sets data processing options from the privacy string before the token is fetched, limited
      // processing for opt-out and none otherwise, then starts the token thread only once.
      if (mwxAsync == null) {
         try {
            String ccpaString = getCCPAPrivacyString();
            if (ccpaString != null && ccpaString.length() == 4 && ccpaString.equals("1YYN")) {
               AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 1, 1000);
            } else {
               AdSettings.setDataProcessingOptions(new String[]{});
            }
         } catch (Throwable ignored) {
            ignored.printStackTrace();
         }
         mwxAsync = new MWMWXAdapterAsync(activity, this);
      }
   }

   public void setBannerRefreshTime(int seconds) {
      // One stored value is treated as fixed and left alone. Other values have a floor of 3 s; for
      // example, 1 becomes 3000 ms, and processOptions will not overwrite the result.
      if (bannerRefreshTime == 99999000) {
         return;
      }

      hasBannerRefreshTimeBeenSet = true;
      seconds = Math.max(seconds, 3);
      bannerRefreshTime = seconds * 1000;
   }
}
