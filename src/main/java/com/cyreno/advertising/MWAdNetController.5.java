package com.cyreno.advertising;
import android.app.Application;
import android.content.ComponentCallbacks;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    private static String AC2SWSERVICE = "ac2_events";

    protected String carrierName;
    public static AdParams2 adParams;
    private String adparams_build;
    private boolean internalClick, hasMWXBidderAd, needSave;
    private int demoAd;
    private long internalDisplayTime;
    private ArrayList<String> adDisplayArray, adDisplayRequestArray, lastBannerAdNet, lastNativeAdNet;
    public int adsShown;
    protected String placement, placementBanner, placementNative;
    private String prevDispAdInfo;
    protected boolean analytics, limitAdTracking, internalVideoShowing;
    public String deviceAdvertisingID;
    private double secondPrice, highestMWXBidPrice;
    protected static String isaqID;
    private boolean ac2Events;

    protected MWActivity mwActivity;
    protected MWAdNetAdapter backupSource;

    private int swEvents;
    private List<String> eventList;

    protected void addSWNofillEvent(String type) {
        try {
            // swEvents == 0 means per-event opt-in: the event is sent only when eventList names
            // "ad_display_nofill". Any non-zero swEvents sends every SW event type.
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
            // Interstitial and rewarded share the general placement; banner and native each have
            // their own. An unknown type gets no game_ad_placement, and a null type throws and is
            // caught below.
            if (placement != null && (type.equals("interstitial") || type.equals("rewarded")))
                params.put("game_ad_placement", placement);
            if (placementBanner != null && type.equals("banner"))
                params.put("game_ad_placement", placementBanner);
            if (placementNative != null && type.equals("native"))
                params.put("game_ad_placement", placementNative);

            // Types with no matching case report an impression depth of 0.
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

            // The backup source is tagged before the tier check, so its own activeTier is ignored.
            if (adNet == backupSource)
                params.put("ad_tier", "*BACKUP");
            else {
                if (adNet.activeTier != null)
                    params.put("ad_tier", adNet.activeTier.name);
                else
                    params.put("ad_tier", "*UNKNOWN");
            }

            // A null error text is reported as "ERROR", and a floor of zero or below as 0.0, so
            // both keys are always present.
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

            // A null adNet marks an internal ad: only the tier is sent, with no source, price,
            // floor or impression depth.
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

                // Price is left out, not sent as 0, when the adapter reports no positive price.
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
        try {
            if (swEvents == 0) {
                if (eventList == null || eventList.size() == 0 || !eventList.contains("ac2_auction"))
                    return;
            }

            // Both bidders are required; with only one there is no auction to report and nothing
            // is sent.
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

            // Depth is always read for interstitials, whatever ad type the auction was for.
            params.put("ad_imp_depth", MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL));

            addMWESEvent(params, AC2SWSERVICE);
        } catch (Throwable tr) {
            logCriticalError("Exception in addSWAuctionEvent", tr);
        }
    }

    /**
     * Debug events go only to the "AC2DebugEvents" service and are sent only while ac2Events is
     * set; failures print a stack trace instead of going to logCriticalError.
     */
    protected void sendAC2Event(String info) {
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
        try {
            // Nothing is logged unless the activity can take ad data.
            if (!(mwActivity instanceof MWAdEvents))
                return;

            HashMap<String, Object> params = new HashMap();
            // Checked in order: banner, native, rewarded adapter, then an internal video shown as
            // rewarded; otherwise "Ad". A null adNet is the internal ad case.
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

            // Limit-tracking is reported only after an advertising ID is known.
            if (deviceAdvertisingID != null) {
                if (limitAdTracking)
                    params.put("limittracking", "1");
                else
                    params.put("limittracking", "0");
            }

            if (isWifiAvail()) params.put("wifi", "Y");
            else params.put("wifi", "N");

            // The MWX ID lookup below may need MWXSettings.context, so it falls back to the Unity
            // activity when unset.
            if (MWXSettings.context == null && UnityAdControl.activity != null)
                MWXSettings.context = UnityAdControl.activity;

            String mwxId = null;
            try {
                mwxId = MWIDController.getProdMWXID();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            // A single space stands in for a missing ID so the key is never null.
            if (mwxId == null) mwxId = " ";
            params.put("mwx_global_id", mwxId);
            params.put("displayed", "Y");

            // "99" is sent when the country is unknown.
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

                // A dismiss time earlier than the display time means the ad is still up, so now is
                // used and also written back to the adapter.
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
            // Winning MWX bidders report the second price; other full-screen non-rewarded wins
            // report the highest MWX bid they beat, only when an MWX bidder ad existed.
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
        mwActivity.setCrashString("ad", "");

        if (prevDispAdInfo != null)
            mwActivity.setCrashString("prev", prevDispAdInfo);
    }

    public void storeLastBannerAdNet(String info) {
        needSave = true;
        try {
            // Trim before inserting at the front: with size 4 the oldest is dropped and the list
            // returns to 4, so at most 4 entries are kept, newest first. A null list throws and is
            // silently ignored, yet needSave is already set.
            if (lastBannerAdNet.size() > 3)
                lastBannerAdNet.remove(lastBannerAdNet.size() - 1);

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date();
            lastBannerAdNet.add(0, info + " " + sdf.format(date));
        } catch (Throwable tr) {
        }
    }

    /**
     * Same 4-entry newest-first rule as storeLastBannerAdNet, for native ads.
     */
    public void storeLastNativeAdNet(String info) {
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
        needSave = true;
        try {
            if (adDisplayRequestArray == null || adDisplayRequestArray.size() <= 0)
                adDisplayRequestArray = new ArrayList<String>();
            if (adDisplayArray == null || adDisplayArray.size() <= 0)
                adDisplayArray = new ArrayList<String>();

            // The buffers are recreated when empty as well as when null, so an empty list from
            // elsewhere is replaced rather than reused; entries are formatted in GMT so crash
            // reports from different devices line up.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date();
            // Only a "which" starting with R or D is recorded; any other prefix updates needSave
            // but adds no entry and sets no crash string. A null "which" throws here and is
            // swallowed by the catch, which also skips the analytics event below.
            if (which.startsWith("R")) {
                // Trimming happens before the insert, so a buffer already at 9 drops its oldest
                // entry and ends at 9 again: the request buffer holds at most 9 entries, newest
                // first.
                if (adDisplayRequestArray.size() > 8)
                    adDisplayRequestArray.remove(adDisplayRequestArray.size() - 1);
                adDisplayRequestArray.add(0, which + ":" + info + " " + sdf.format(date));
            } else if (which.startsWith("D")) {
                // The same trim-then-insert rule caps display history at 5 entries, newest first.
                if (adDisplayArray.size() > 4)
                    adDisplayArray.remove(adDisplayArray.size() - 1);
                adDisplayArray.add(0, which + ":" + info + " " + sdf.format(date));
            }

            // A display replaces the "ad" crash string and remembers it as prevDispAdInfo, which
            // clearCrashData restores under "prev" once the ad is cleared.
            if (which.startsWith("D")) {
                mwActivity.setCrashString("ad", info);
                prevDispAdInfo = info;
            }
        } catch (Throwable tr) {
        }

        // Runs outside the try above, so the AdImp event is still logged even if history recording
        // failed. The first whitespace token of info is the network name; an empty or blank info
        // throws from nextToken and the event is dropped.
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
        // With every buffer null or empty only the isaqID or "No ad" is returned. Past this check
        // adDisplayArray and adDisplayRequestArray are dereferenced without null checks, so both
        // must be non-null whenever any buffer has entries.
        if ((adDisplayRequestArray == null || adDisplayRequestArray.size() == 0) &&
                (adDisplayArray == null || adDisplayArray.size() == 0) &&
                (lastBannerAdNet == null || lastBannerAdNet.size() == 0) &&
                (lastNativeAdNet == null || lastNativeAdNet.size() == 0)) {
            if (isaqID != null)
                return "isaqID=" + isaqID;
            return "No ad";
        }

        StringBuilder sb = new StringBuilder();

        // Output caps (4 displays, 8 requests, 3 banners, 3 natives) are below the storage caps,
        // so the oldest stored entry of each kind is kept but never reported.
        int len = adDisplayArray.size();
        if (len > 4)
            len = 4;
        for (int i = 0; i < len; ++i) {
            if (i > 0)
                sb.append(", ");
            sb.append(adDisplayArray.get(i));
        }

        // Separator goes in only when displays were written, so the request list does not start
        // with a stray comma.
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

    /**
     * A negative value is logged as a config error but still returned; the default applies only
     * when the key is missing or not an int.
     */
    private int getPositiveIntParam(JSONObject obj, String name, int defval) {
        try {
            int value = obj.getInt(name);
            if (value < 0)
                logConfigError("negative value for " + name);
            return value;
        } catch (Throwable tr) {
        }
        return defval;
    }
}
