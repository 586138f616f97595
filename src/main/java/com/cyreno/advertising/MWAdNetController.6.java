package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.MWX2OMManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetController implements Application.ActivityLifecycleCallbacks, ComponentCallbacks, ParamListener
{
    public static AdParams2             adParams;
    protected Activity                  activity;		

    // sources to take out of service once the configuration is processed
    private ArrayList<MWAdNetAdapter> activateRemoveSources;

    protected ArrayList<MWAdNetTier>         tiers;		   // list of tiers in priority order
    private ArrayList<MWAdNetAdapter> sources;			   // list of all usable sources
    private HashMap<String, MWAdNetAdapter>  sourcesByName;    // lookup source by name;
    private boolean sourcesProcessed;

    protected HashMap<String,String>   disabledNets;
    private HashMap<String,String>   soundOffDSPs;

    protected ArrayList<MWAdNetAdapter>      backups;
    protected MWAdNetAdapter            backupSource;
    protected int                       backupIdx;
    protected MWAdNetTier               bannerTier;
    protected MWAdNetBidderTier         bidderTier;
    protected MWAmazonBidderAdapter     amazonBidderAdapter;   // access to the amazon bidder class

    protected MWAdNetTier               nativeTier;
    protected MWAdNetTier               offerwallTier;

    protected int                       bannerRefreshTime;
    protected int                       adDelayTime;
    protected boolean                   analytics;
    protected int                       deadmanTime;
    protected boolean                   verifyMode;
    protected boolean                   testMode;
    protected boolean                   noSupportAlert;
    protected boolean                   rvBidding;
    protected boolean                   unityBidding;
    protected boolean                   vungleBidding;
    protected boolean                   admobBackgroundInit;
    protected boolean                   admobHybrid;
    protected boolean                   MAXActive;

    private boolean                     ac2Events;
    private int 					    swEvents;
    private List<String> eventList;

    protected boolean				    alwaysFinishActivitiesOptionEnabled;

    protected int                       unityDisplayTimeout;
    public int                          rapidAdDelay;
    protected boolean                   haveISM;
    protected boolean                   ismSegment;
    protected int                       bmBidderDelay;
    protected int                       bmMargin;
    private int                         minAdTime;
    private int                         minAdTimeReward;

    private int 					    internalAds;
    private int 					    internalRewardedAds;

    private String                      adparams_build;

    private long                        reinitializePeriod;

    private String                      isaq;
    protected static String             isaqID;

    private boolean                     mwesBackground;

    private boolean aqInit;

    String appName;
    String appURL;
    private boolean MWX2;

    private boolean newDay;
    private boolean _canActivateReward = false;
    private int allowedDemoAsks;

    private boolean                     hasBannerRefreshTimeBeenSet;

    /**
     * Records whether this is the first ad day since the last stored day of year. Only the day of
     * year is compared, so the same date a year later counts as the same day.
     */
    private void initNewDay() {
        if (testMode) {
            // Ignore this data in test mode. We want ads to return despite all of our
            // test devices having already seen their reward for the day.
            newDay = true;
            // In test mode newDay is always true and the stored day is not touched.
            return;
        }
        try {
            int dayofYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            SharedPreferences adDetails = activity.getSharedPreferences("MWAds2", 0);

            int lastday = adDetails.getInt("LastAdDay", 0);
            if (lastday == dayofYear) {
                // If prefs cannot be read newDay keeps its previous value.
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

    /**
     * Instantiates each configured adapter by reflection from its "class" name in this package.
     * Entries with no class, an unknown class or a repeated name are skipped; sources and
     * sourcesByName are created lazily so a second call adds to them.
     */
    private void processSources(JSONArray sArray)
    {
        String       className;
        String       sourceName;

        log("processSources");

        // Cleared here so adapter init can set them again for this configuration.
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
                    if (className.equals("MWISMAdapter"))
                        haveISM = true;

                    // MWX2 is set unconditionally in processOptions, so when Options was present
                    // the MWX adapters are always swapped for their MWX2 versions.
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

                // getString throws when "name" is missing, which ends the whole loop through the
                // outer catch rather than skipping just this entry.
                sourceName = sObject.getString("name");
                if (sourceName != null && sourcesByName.get(sourceName) != null) {
                    // a duplicate of the current backup source is skipped without an error
                    if (backupSource == null || backupSource.sourceName == null || !backupSource.sourceName.equals(sourceName))
                        logConfigError("Duplicate source name: " + sourceName);
                    continue;
                }

                // Adapters are initialised even if they end up unusable; they still go into
                // sourcesByName so Backup can find them and treat them as unusable.
                source.init(this, activity, sObject, testMode);

                if (!source.unusable)
                    sources.add(source);

                if (!source.unusable) {
                    if (source instanceof MWAmazonBidderAdapter) {
                        // Only the first usable Amazon bidder is kept; later ones stay in sources
                        // but are reported.
                        if (amazonBidderAdapter == null)
                            amazonBidderAdapter = (MWAmazonBidderAdapter) source;
                        else {
                            logConfigError("Only allowed to have one MWAmazonBidderAdapter configured at a time.");
                        }
                    }
                }
                // Keyed by the name the adapter sets during init, not by the raw "name" value
                // checked above.
                sourcesByName.put(source.sourceName, source);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            logConfigError("Exception processSources");
        }
        // Set even after an exception, so a partly read source list still counts as processed.
        sourcesProcessed = true;
    }

    /**
     * Reads the developer option that finishes activities as soon as they leave the screen. Any
     * failure reads as 0, meaning not enabled.
     */
    private boolean isAlwaysFinishActivitiesOptionEnabled() {
        int result = 0;

        try {
            // From Jelly Bean MR1 the setting lives under Settings.Global; older versions use
            // Settings.System.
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

    /**
     * DSP names are stored lower-cased so lookups can ignore case. An empty array leaves
     * soundOffDSPs as the null set by processOptions.
     */
    private void processDSPSoundOff(JSONArray dspsArray)
    {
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

    /**
     * Reads the Options section. Times given in seconds are converted to milliseconds here, so
     * callers always see milliseconds. Any exception aborts the rest of the options, leaving later
     * fields with earlier values.
     */
    private void processOptions(JSONObject optObject)
    {
        int     val;

        log("processOptions");

        try {
            val = getPositiveIntParam(optObject, "minadtime", 20);
            // 20 is default
            val *= 1000;
            // Minimum ad interval is clamped to six seconds; for example a value of 4 becomes 6000
            // ms.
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

            // When activities are finished on leave, ads get at least 250 ms of delay.
            if (adDelayTime < 250 && alwaysFinishActivitiesOptionEnabled) {
                adDelayTime = 250;
                log("adDelayTime override");
            }

            reinitializePeriod = getPositiveIntParam(optObject, "reinitialize", 0);

            if (reinitializePeriod > 0) {
                // Minutes, with a floor of 15; for example 10 becomes 15 and then 900000 ms. Zero
                // disables reinitialising.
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

            // A banner refresh time set elsewhere wins over the config. Values under 5 seconds
            // fall back to 25, giving 25000 ms.
            if (!hasBannerRefreshTimeBeenSet) {
                bannerRefreshTime = getPositiveIntParam(optObject, "bannerrefreshtime", 25);
                if (bannerRefreshTime < 5)
                    bannerRefreshTime = 25;
                bannerRefreshTime *= 1000;
            }

            // Cleared each time so a config without dspsoundoff removes an earlier list.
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
            // Stored in "MWAds" prefs only when it changes. A zero delay also deletes the saved
            // rapid ad file.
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
            // A missing appname is reported and replaced by an empty string so later use never
            // sees null.
            if (appName == null) {
                logConfigError("Missing appname");
                appName = "";
            }

            try {
                appURL = optObject.getString("appurl");
            } catch (Throwable t) {
                appURL = null;
            }

            if (appURL != null) {
                if (appURL.indexOf("itunes.apple.com") != -1)
                    logConfigError("Warning: These AdParams may not be for Android");
            }

            if (appURL == null)
                appURL = "";

            val = getPositiveIntParam(optObject, "activatereward", 0);
            if (val == 1)
                _canActivateReward = true;

            // Always on; this is what makes processSources use the MWX2 adapter classes.
            MWX2 = true;
            MWX2OMManager.setEnableOMFromOptions(getPositiveIntParam(optObject, "MWX2OM", 1) == 1);

            val = getPositiveIntParam(optObject, "ac2events", 0);
            if (val == 1)
                ac2Events = true;
            else
                ac2Events = false;

            swEvents = getPositiveIntParam(optObject, "swevents", 0);
            // The event list is only read when swevents is 0. A value containing "[" is treated as
            // a JSON array, not a comma list, and is rejected.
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

            // A missing or non-integer mwxdelay resets the delay to 0.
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

    /**
     * Sorts tiers by kind. Banner, native, bidder and offerwall may each appear once; rewarded
     * tiers go to addRewardedTier; all others are kept in tiers in config order. A tier that
     * throws is reported by its message and skipped.
     */
    private void processTiers(JSONArray tArray)
    {
        MWAdNetTier     tier;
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
                                        // The generic tier's adapters are released before being
                                        // wrapped as a bidder tier, which is only kept if still
                                        // usable.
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
                                    // An out-of-order priority is reported but the tier is still
                                    // added, and lastPriority is not lowered.
                                    if (tier.priority < lastPriority)
                                        logConfigError("Tiers are not in priority order");
                                    else
                                        lastPriority = tier.priority;

                                    tiers.add(tier);
                                    // index always matches the tier's position in tiers.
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

    /**
     * Writes the backup adapter's params to a private file, replacing any old copy, for rapid ad
     * use on a later launch.
     */
    private void saveRapidAdInfo(MWAdNetAdapter backupAdapter)
    {
        try {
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
            if (!activity.deleteFile("MWRapidAdInfo"))
                log("unable to delete rapid ad info");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Builds the backup list from source names. Sources already used by a tier, missing or
     * unusable are left out; the first accepted one becomes the rapid ad source.
     */
    private void processBackup(JSONArray bArray)
    {
        String          backupName;
        MWAdNetAdapter  backupSrc;
        MWAdNetAdapter  rapidBackupSource;

        log("processBackup");

        backups = new ArrayList<MWAdNetAdapter>();
        backupIdx = 0;

        rapidBackupSource = null;

        try {
            // This loop variable shadows the backupIdx field, which stays at 0.
            for (int backupIdx = 0; backupIdx < bArray.length(); backupIdx++)
            {
                backupName = bArray.getString(backupIdx);

                backupSrc = sourcesByName.get(backupName);
                if (backupSrc == null)
                    logConfigError("Backup source not found: " + backupName);
                else if (backupSrc.tiers != null && backupSrc.tiers.size() > 0) {
                    logConfigError("Backup source already owned by a Tier");
                    // A conflict clears any backup chosen so far, so the rapid source may take its
                    // place below.
                    backupSource = null;
                } else if (backupSrc.unusable) {
                    if (backupSource == backupSrc)
                        backupSource = null;    // don't include unusable as backup
                } else {
                    // Request slots are dropped only when both ends are set.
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

        // Rapid ad info is saved only with a usable rapid source and a positive delay; otherwise
        // the file is deleted and the delay forced to 0.
        if (rapidBackupSource != null && !rapidBackupSource.unusable && rapidAdDelay > 0)
            saveRapidAdInfo(rapidBackupSource);           // save rapid ad info
        else {
            deleteRapidAdInfo();
            rapidAdDelay = 0;
        }

        // A backup chosen before this call is kept; only when none exists does the rapid source
        // take over.
        if (backupSource == null) {
            backupSource = rapidBackupSource;
        }
        if (backupSource != null)
            backupSource.backup = true;
    }

    private String getAppVersion()
    {
        String  rval;
        try {
            Context context = activity.getApplicationContext();
            rval = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        }
        catch (Throwable t) { rval = "0"; }
        return rval;
    }

    /**
     * Adds networks to disabledNets when an entry's version matches this device's model, maker,
     * Android release, app version ("appv." prefix) or a fixed library version ("acv." prefix).
     * Model, maker and release match ignoring case. A bad entry is reported and the rest still
     * run.
     */
    private void processDisable(JSONArray dArray)
    {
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

                    // In verify mode matching entries create the map but disable nothing.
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

    /**
     * When any startable ISM source exists, every other startable source is marked unusable and
     * taken out of service. Removal waits until the scan ends so the sources list is not changed
     * while it is read.
     */
    private void verifyISM()
    {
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

        // Always cleared, so no removals carry over to a later call.
        activateRemoveSources = null;
    }

    /**
     * Returns a random id stored in "MWAds" prefs, created once per install. If prefs fail the
     * static field keeps any earlier value, which may be null.
     */
    protected static String getISAQID(Activity activity)
    {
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
        try {
            if (isaq == null)
                return;
            if (isaq.length() < 3)
                return;

            if (aqInit)
                return;

            log("Starting ad quality");

            // Set before the SDK calls so a failed start is not retried.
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

    /**
     * Builds the ad setup from adParams. Order matters: Options runs first because it sets
     * testMode-independent flags such as MWX2 and rapidAdDelay that processSources and
     * processBackup read; Disable runs before Sources so isNetDisabled can see disabledNets;
     * Sources must precede Tiers and Backup, which look adapters up by name.
     */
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
        // Without Sources nothing else can resolve, so Tiers, Backup, the ISM check and ad quality
        // are all skipped and sourcesProcessed stays false.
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
            // A backup whose network is disabled for this device is dropped after the fact, and
            // the rapid ad file and delay are cleared so the next launch does not reuse it.
            if (backupSource != null && isNetDisabled(backupSource.netName)) {
                log("Disable rapid ad network");
                takeSourceOutOfService(backupSource);
                deleteRapidAdInfo();
                rapidAdDelay = 0;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Runs after tiers and backups exist because taking a source out of service must see the
        // tiers and backup that already hold it.
        verifyISM();

        // Only starts if Options supplied an isaq key of at least three characters; repeat calls
        // are ignored once aqInit is set.
        startAdQuality();
    }
}
