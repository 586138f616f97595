package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import com.cyreno.mweventservice.MWEventService;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks
{
    private static final String   MW_ADS_PREFS = "MWAds";

    private static final String AC2VERSION = "3.2.5";
    /**
     * Default upload batch size when the event service is not owned by this controller.
     */
    private static final int    MWES_UPLOAD_INC = 50; //number of events to accumulate before uploading

    private static String AC2SWSERVICE  = "ac2_events";

    private ArrayList<MWAdNetAdapter> sources;

    protected MWActivity mwActivity;
    protected Activity activity;

    String appName;
    protected MWAdNetAdapter backupSource;
    protected boolean analytics;

    private boolean ac2Events;
    private List<String> eventList;
    /**
     * 0 is allow-list mode (see eventList); -1 disables event reporting entirely.
     */
    private int swEvents = 0; //-1 disables event reporting
    private int eventCount;
    private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;  //data queue for events
    private boolean mwesControl;
    private String eventSessionID;
    private boolean mwesBackground;
    private String swTable;
    protected String placement;
    protected String placementBanner;
    protected String placementNative;

    private String adparams_build;

    //extension support variables
    protected String mwGender;

    protected String mwAgeRange;

    private ArrayList<String> adDisplayRequestArray;
    private ArrayList<String> adDisplayArray;
    private ArrayList<String> lastBannerAdNet;
    private ArrayList<String> lastNativeAdNet;

    private int ageAskCount;
    private int genderAskCount;

    /**
     * Restores the lists of recently used ad networks from preferences. It reads up to 8 request
     * entries, 4 display entries, and 8 each for banner and native, and skips any slot that is
     * missing.
     */
    private void loadLastAdNets()
    {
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

    /**
     * commit() writes synchronously, so the flag is already on disk when this returns.
     */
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

    /**
     * Returns 0 when no flag is stored or prefs cannot be read.
     */
    private int getCrashFlag()
    {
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

    private Class Flurry;
    private Method FlurryLog;
    private Method FlurryLogParam;

    /**
     * The analytics SDK is found by reflection so the app builds and runs without it. If lookup
     * fails, all three handles stay null and logging skips it.
     */
    private void setupFlurry()
    {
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

    /**
     * Logging to analytics runs only when analytics is on. Logging to the activity callback always
     * runs.
     */
    protected void logEvent(String name)
    {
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

    /**
     * A date of 0 means "now". Output is always in GMT, e.g. "2000-01-01 00:00:00 +0000". A single
     * space is returned on error.
     */
    private String formatDate(long date)
    {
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

    /**
     * Values already set keep priority over the stored ones. The ask counts are always reloaded,
     * defaulting to 0.
     */
    private void loadDemoData()
    {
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

    /**
     * Builds one "; "-separated entry for each ready source. Ad id, response info and a price
     * above 0 are included only when present.
     */
    protected String getCachedAdInfo()
    {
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
            // On any error the partial list is discarded and only the error text is returned.
            return "Exception getting cache info:" + tr.getLocalizedMessage();
        }

        return builder.toString();
    }

    private void setupMWESThread()
    {
        try
        {
            log("setupMWESThread");
            // The thread is started at most once: a non-null queue means it already runs, and -1
            // means reporting was switched off.
            if (swEvents == -1 || mwesQueue != null)
                return;

            // Background delivery is opt-in. Without it, addMWESEvent writes events directly.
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
        try
        {
            if (mwesQueue == null && mwesBackground)
                setupMWESThread();

            if (swEvents == -1)
                return;

            // These keys are added to the caller's map itself, so the map must be writable and
            // should not be reused for another event.
            data.put("mwes_service_name", serviceName);

            // One random session id is created lazily and shared by every event this controller
            // sends afterwards.
            if (eventSessionID == null)
                eventSessionID = UUID.randomUUID().toString();
            data.put("ac2_session_id", eventSessionID);

            // Events are queued for the background thread only when background mode is on and the
            // queue exists. Otherwise they are written on the caller's thread.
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
        try
        {
            // The first event initializes the shared event service when nothing else has, and this
            // controller then owns its "ac2" table. If another component set it up, events go to
            // that service's default table instead.
            if (MWEventService.sharedInstance == null)
            {
                mwesControl = true;
                swTable = "ac2";

                try
                {
                    // Without an app name the service cannot be initialized. The event is dropped,
                    // and the next event tries again.
                    if (appName == null || appName.length() == 0)
                        return;

                    log("MWES initialize");

                    // The table is named from the app name, with spaces turned into underscores
                    // and lower-cased, so "My Game" becomes "my_game".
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

            ++eventCount;
            MWEventService.sharedInstance().addEvent(swTable, data);
            // When this controller created the event service itself, events are uploaded every 10
            // instead of every MWES_UPLOAD_INC (50); the count resets to 0 after each upload, so
            // with our own service the 10th, 20th and 30th events each trigger one.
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
            // A swEvents of 0 means allow-list mode: the event goes out only if its name is in
            // eventList. Any other value except -1 sends all types.
            if (swEvents == 0)
            {
                //only events in the event list are sent in this mode
                if (eventList == null || eventList.size() == 0)
                    return;
                else if (!eventList.contains("ad_impression"))
                    return;
            }

            // An unknown type is only logged and does not stop the event, so events with odd types
            // still get sent.
            verifySWType(type);

            HashMap<String, Object> data = new HashMap<>();
            data.put("mwes_session_event", "ad_impression");
            data.put("adparams_build", adparams_build);
            data.put("ac2_version", AC2VERSION);
            data.put("ad_type", type);

            if (placement != null && (type.equals("interstitial") || type.equals("rewarded")))
                data.put("game_ad_placement", placement);
            if (placementBanner != null && type.equals("banner"))
                data.put("game_ad_placement", placementBanner);
            if (placementNative != null && type.equals("native"))
                data.put("game_ad_placement", placementNative);

            // A null source means the ad came from inside the app and not from a network adapter.
            if (source == null)
            {
                data.put("ad_tier", "*INTERNAL");
                data.put("ad_source", "*INTERNAL");
            }
            else
            {
                data.put("partner_sdk_version", source.getSDKVersion());
                data.put("ad_source", source.sourceName);

                // The backup source is compared by reference first, so it is labelled *BACKUP even
                // if it also has an active tier.
                if (source == backupSource)
                    data.put("ad_tier", "*BACKUP");
                else if (source.activeTier != null)
                    data.put("ad_tier", source.activeTier.name);
                else
                    data.put("ad_tier", "*UNKNOWN");

                double price = source.getRealPrice();
                if (price > 0)
                    data.put("ad_price", price);

                // ad_price_floor is always present, and 0.0 stands for "no floor", so readers of
                // the event never see a missing key.
                price = source.priceFloor;
                if (price > 0)
                    data.put("ad_price_floor", price);
                else
                    data.put("ad_price_floor", 0.0);

                int depth = 0;

                // Impression depth is looked up per ad type. Types the switch does not list, such
                // as offerwall, report a depth of 0.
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
                // After a full-screen impression, pending events are uploaded right away instead
                // of waiting for the count threshold. This runs after addMWESEvent, so the
                // impression itself is usually included.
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

                // Display attempts report only the floor, not a realized price, since no
                // impression has happened yet.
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

            // Unlike the other events, close events compute depth even when the source is null.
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
            if (swEvents == 0)
            {
                //only events in the event list are sent in this mode
                if (eventList == null || eventList.size() == 0)
                    return;
                else if (!eventList.contains("ad_request"))
                    return;
            }
            // Failed requests are not reported while offline, which keeps connectivity losses out
            // of the no-fill numbers. This method, unlike the others, needs a non-null source.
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

            // Only a missing message gets a default. A message the adapter already set, such as
            // "ERROR", is kept.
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
                // Banner prices from AdMob are left out of request events. Prices of 0 or less are
                // never sent.
                if (price > 0 && !(type.equals("banner") && source.netName.equalsIgnoreCase("AdMob")))
                    data.put("ad_price", price);
            }

            double price = source.priceFloor;
            if (price > 0)
                data.put("ad_price_floor", price);
            else
                data.put("ad_price_floor", 0.0);

            data.put("partner_response", source.requestMsg);
            // An error code is attached only when the response is exactly "ERROR" and a code
            // exists.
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
            // The requested floor and refresh flags are one-shot: they are reported once and then
            // reset, so the next request from this source starts clean.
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
}
