/*
 * Requests rewarded ads for one ad unit and shows each one through whichever renderer the response
 * names: an in-process MRAID interstitial, or the Facebook Audience Network, Unity, Vungle or
 * Google rewarded SDK. It forwards load, show, click, dismiss and reward events to a single
 * MWXRewardableListener. loadAd builds and runs a DefaultRequestHandler. loadAdPayload takes a
 * response string the caller already has and passes it to processAd instead. Either path resets
 * the show flags, sets the one for the chosen network and starts that network's load. Every SDK
 * and controller callback ends in onLoaded, onFailed, onShown, onClick or onDismissed, which own
 * adReady, adResponse, the reward fields and the view controller's lifetime, so showAd must only
 * follow a completed load.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialListener;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interface of every network, so the SDK load and show calls can take this
 * object as their callback. The FAN and Vungle callbacks are told apart only by their signatures,
 * as with onError(Ad, AdError) versus onError(String, VungleException).
 */
public class Rewardable extends MWXRewardable implements MraidInterstitialListener, RewardedVideoAdListener, IUnityAdsLoadListener, IUnityAdsShowListener, LoadAdCallback, PlayAdCallback
{
    /**
     * Puts the caller's context into the static MWXSettings.context before building, while the
     * instance itself keeps only the application context. It returns a new instance on every call
     * and does not add it to the Singleton map.
     */
    public static Rewardable getRewardable(final Context context, final String adUnitId, final Map<String, String> parameters)
    {
        MWXSettings.context = context;
        return new Rewardable(context, adUnitId, parameters);
    }

    /**
     * Looks up adUnitId in the static Singleton map, so it returns true only for ids that were put
     * into that map.
     */
    public static boolean exists(final String adUnitId)
    {
        return Singleton.rewardableMap.containsKey(adUnitId);
    }

    public Rewardable(final Context context, final String adUnitId, final Map<String, String> parameters)
    {
        // The application context is kept rather than the caller's context, so this long-lived
        // object holds no Activity. The OM manager built on the next line is shared by every view
        // controller this instance creates.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.parameters = parameters;
        omManager = new MWX2OMManager(context);
    }

    public void setHostname(final String hostname)
    {
        // Read only when loadAd builds its AdRequestUrlBuilder, so a new hostname takes effect on
        // the next load.
        this.hostname = hostname;
    }

    public String getAdUnitId()
    {
        return adUnitId;
    }

    public void setListener(final MWXRewardableListener listener)
    {
        this.listener = listener;
    }

    public boolean isAdReady()
    {
        // Set true in onLoaded and cleared by onFailed, onDismiss and onDismissed. showAd checks
        // it only after every network flag turns out false, which makes it the gate for MRAID ads
        // only.
        return adReady;
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public void setParameters(final Map<String, String> parameters)
    {
        this.parameters = parameters;
    }

    /**
     * Any Throwable raised while building or starting the request is printed and swallowed, so
     * this path gives the listener no failure callback for it.
     */
    public void loadAd()
    {
        try {
            loadAd(null);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void loadAdFromActivity(Activity act) {
        // Posts the load to the Activity's UI thread, so the view controller and the request are
        // created on that thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    /**
     * Builds a FAN rewarded video bound to the Activity and placement and loads it with the bid
     * payload, with this object as listener. showFAN is set as soon as the load is started, not
     * when onAdLoaded arrives.
     */
    private void loadFAN(Activity act, String payload, String placementID) {
        try {
            FANAd = new RewardedVideoAd(act, placementID);
            FANAd.loadAd(FANAd.buildLoadAdConfig()
                        .withAdListener(this)
                        .withBid(payload)
                        .build());
            showFAN = true;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The host calls this after listener.interstitialHasFANPayload has handed it a payload and
     * placement. It sends them back here so the FAN load runs on the Activity's UI thread.
     */
    public void loadFANPayload(final Activity act, final String payload, final String placementID) {
        try {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadFAN(act, payload, placementID);
                }
            });
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Handles FAN load and show errors. When no controller exists, because a failure or dismissal
     * already cleared it, the error is only logged. Otherwise fail() fires the fail tracker and
     * then runs onFailed.
     */
    public void onError(Ad ad, AdError error) {
        try {
            Log.e("MWX2", "FAN error = " + error);
            if (mraidInterstitialViewController == null) {
                return;
            }
            fail();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    public void onAdLoaded(Ad ad) {
        // FAN loads are routed into onLoaded only while a controller exists. That call sets
        // adReady and notifies the listener.
        if (mraidInterstitialViewController == null) {
            return;
        }
        onLoaded(mraidInterstitialViewController);
    }
    public void onAdClicked(Ad ad) {
        try {
            click();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    public void onLoggingImpression(Ad ad)
    {}
    /**
     * FAN gives no amount, so a fixed "Dollar"/"1" reward is stored here. onDismissed delivers it
     * when the video closes.
     */
    public void onRewardedVideoCompleted() {
        rewardType = "Dollar";
        rewardAmount = "1";
    }
    public void onRewardedVideoClosed() {
        onDismissed(mraidInterstitialViewController);
    }

    /**
     * UI-thread wrapper for loadAdPayload, for a response JSON that was fetched outside this
     * class.
     */
    public void loadAdPayloadFromActivity(Activity act, final String payload) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAdPayload(payload);
            }
        });
    }
    /**
     * Flattens a headers array such as [{"X-Adtype":"html"},{"X-CreativeId":"42"}] into
     * {X-Adtype=html, X-CreativeId=42}. Only the first key of each object is read, and a later
     * element with the same key overwrites an earlier one. A JSONException ends the loop and
     * returns the entries gathered so far. An empty object makes keys.next() throw
     * NoSuchElementException, which escapes to the caller's catch.
     */
    private HashMap convertjsonArrayToMap(JSONArray ja) {
        HashMap hm = new HashMap();
        int i;
        try {
            for (i = 0; i < ja.length(); i++) {
                JSONObject elem = (JSONObject)ja.get(i);
                final Iterator<String> keys = elem.keys();
                String elemKey = keys.next();
                String elemVal = elem.getString(elemKey);
                hm.put(elemKey, elemVal);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hm;
    }
    private String getMapValue(HashMap<String, String> hm, String key) {
        // Turns a missing header into "", so the setters and the .equals("1") checks in
        // loadAdPayload never see null.
        String ret = hm.get(key);
        if (ret == null) {
            ret = "";
        }
        return ret;
    }
    /**
     * Expects {"ads":[{"headers":[...],"payload":"..."}]} and uses only the first ad. An existing
     * controller is reused, otherwise a new one is made. Unlike loadAd, this path does not set the
     * controller's rewarded flag.
     */
    public void loadAdPayload(String payload)
    {
        try {
            if (mraidInterstitialViewController == null) {
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
            }
            JSONObject json = new JSONObject(payload);
            DefaultAdResponse response = new DefaultAdResponse();
            JSONObject ad = json.getJSONArray("ads").getJSONObject(0);
            HashMap hm = convertjsonArrayToMap(ad.getJSONArray("headers"));

            response.setUrl("");
            response.setClickTrackingUrl(getMapValue(hm, "X-Clickthrough"));
            response.setImpressionTrackingUrl(getMapValue(hm, "X-Imptracker"));
            response.setMWX2TrackerUrl(getMapValue(hm, "X-MWX-Tracker"));
            response.setMWX2FailUrl(getMapValue(hm, "X-Failurl"));
            response.setMWX2AdTimeout(getMapValue(hm, "X-AdTimeout"), MWXContextualParamsUtil.AdType.MWX_REWARDED);
            response.setAdType(getMapValue(hm, "X-Adtype"));
            // Flag headers count as true only for the exact string "1". A value of "true", "yes"
            // or a missing header all give false.
            if (getMapValue(hm, "X-Precacherequired").equals("1")) {
                response.setPrecacheRequired(true);
            } else {
                response.setPrecacheRequired(false);
            }
            if (getMapValue(hm, "X-Vastvideoplayer").equals("1")) {
                response.setVASTVideoPlayer(true);
            } else {
                response.setVASTVideoPlayer(false);
            }
            response.setMWXNativeBrowserClick(getMapValue(hm, "MWX-Native-Browser-Click"));
            // Either custom-event class name marks the response as FAN and copies the class-data
            // header into custom data. Any other value clears the FAN flag.
            if (getMapValue(hm, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial")
                    || getMapValue(hm, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")
                    ) {
                response.setFANAd(true);
                response.setCustomData(getMapValue(hm, "X-Custom-Event-Class-Data"));
            } else {
                response.setFANAd(false);
            }
            response.setCreativeId(getMapValue(hm, "X-CreativeId"));
            response.setRewardedCurrencyData(getMapValue(hm, "x-rewarded-currencies"));
            if (getMapValue(hm, "X-MWX-Enable-Om-Viewability").equals("1")) {
                response.setOMEnabled(true);
            } else {
                response.setOMEnabled(false);
            }
            response.setOMVendorValues(getMapValue(hm, "X-MWX-Om-Vendor-Values"));
            if (getMapValue(hm, "X-Precacherequired").equals("1")) {
                response.setPrecacheRequired(true);
            } else {
                response.setPrecacheRequired(false);
            }
            // optString returns "" when the ad object has no "payload" key, so a missing creative
            // still reaches processAd.
            final String adPayload = ad.optString("payload");
            response.setResponse(adPayload);
            processAd(response);
        }
        catch (Throwable t) {
            // Any parse failure, such as a missing "ads" key, an empty array or a non-object
            // header, lands here. onFailed then destroys the controller and notifies the listener.
            onFailed(mraidInterstitialViewController);
            t.printStackTrace();
        }
    }
    /**
     * showGoogle is set before the load completes, so showAd may pick Google while googleAd is
     * still null. googleAd is cleared first so an ad from an earlier load is not kept. The load
     * uses unityActivity and googlePlacement. Success stores the ad and calls onLoaded, and
     * failure calls fail().
     */
    private void processGoogle(String adPayload) {
        showGoogle = true;
        AdRequest adRequest = new AdRequest.Builder().setAdString(adPayload)
                .setRequestAgent("gbid_for_inhouse")
                .build();
        googleAd = null;
        RewardedAd.load(unityActivity, googlePlacement, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                googleAd = rewardedAd;
                onLoaded(mraidInterstitialViewController);
            }
            @Override
            public void onAdFailedToLoad(final LoadAdError loadAdError) {
                Log.e("MWX2", "Google onAdFailedToLoad " + loadAdError.getMessage());
                fail();
            }
        });
    }
    /**
     * On devices below KitKat this reports failure through onFailed(null) and sends no request.
     * Otherwise all setup runs under the lock on this object, which showAd, onLoaded, onFailed and
     * onDismiss also take.
     */
    public void loadAd(final Map<String, String> overrideParameters)
    {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            onFailed(null);
        }
        else {
            synchronized (this) {
                if (requestHandler != null) {
                    // An outstanding handler is only logged, then replaced below without being
                    // cancelled.
                    Log.e("MWX2", "rewardable requestHandler is not null");
                }
                // Joins the parameters as comma-separated key:value pairs in the map's iteration
                // order, so {age=30, g=m} becomes "age:30,g:m". Locale.US keeps the format
                // independent of the device locale.
                final StringBuilder params = new StringBuilder();
                if (parameters != null) {
                    for (final String key : parameters.keySet()) {
                        params.append(String.format(Locale.US, "%s%s:%s", params.length() > 0 ? "," : "", key, parameters.get(key)));
                    }
                }
                final AdRequestUrlBuilder requestUrlBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, params.toString());
                requestUrlBuilder.setExtraParams(overrideParameters);
                // Kept so the response callback can pass this object to the Unity and Vungle load
                // calls as their listener.
                loadInstance = this;
                if (mraidInterstitialViewController != null) {
                    // The old controller is destroyed before it is replaced, so only one exists at
                    // a time. The new one is flagged as rewarded.
                    mraidInterstitialViewController.destroy();
                }
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
                mraidInterstitialViewController.rewarded = true;
                requestHandler = new DefaultRequestHandler(requestUrlBuilder, new AdResponseHandler() {
                    @Override
                    public void processResponse(final AdResponse response) {
                        try {
                            Log.d("MWX2", String.format(Locale.US, "requested rewarded ad %s", response.getUrl()));
                            // Clearing every flag first leaves at most one set for this response,
                            // so showAd cannot pick a network left over from an earlier ad.
                            showFAN = false;
                            showUnity = false;
                            showVungle = false;
                            showingVungle = false;
                            showGoogle = false;
                            adResponse = response;
                            video = adResponse.getVASTVideoPlayer();
                            // Plain HTML ads, meaning not VAST and not SDK-rendered, get
                            // "Dollar"/"1" in advance because no SDK reward callback will arrive.
                            // An MWX2Reward bridge command can still overwrite it.
                            if (!video && !response.isFANAd() && !response.isUnityAd() && !response.isVungleAd() && !response.isGoogleAd()) {
                                rewardType = "Dollar";
                                rewardAmount = "1";
                            }
                            // FAN ads are not loaded here. The payload and placement go to the
                            // host, which is expected to call loadFANPayload, and showFAN stays
                            // false until then.
                            if (response.isFANAd()) {
                                if (listener != null) {
                                    listener.interstitialHasFANPayload(response.getResponse(), response.getPlacement());
                                }
                            }
                            else if (response.isUnityAd()) {
                                showUnity = true;
                                // A fresh random object id is attached to the load. displayUnity
                                // reuses it, so the show matches this markup.
                                unityAdID = UUID.randomUUID().toString();
                                UnityAdsLoadOptions loadOptions = new UnityAdsLoadOptions();
                                loadOptions.setAdMarkup(response.getResponse());
                                loadOptions.setObjectId(unityAdID);
                                UnityAds.load(response.getPlacement(), loadOptions, loadInstance);
                                loadInstance = null;
                            }
                            else if (response.isVungleAd()) {
                                // The Vungle load uses the bid markup. Its result arrives in
                                // onAdLoad or in onError(String, VungleException).
                                showVungle = true;
                                Vungle.loadAd(response.getPlacement(), response.getResponse(), null, loadInstance);
                            }
                            else if (response.isGoogleAd()) {
                                processGoogle(response.getResponse());
                            }
                            else {
                                final Uri uri = Uri.parse(response.getUrl());
                                if (mraidInterstitialViewController == null) {
                                    Log.d("MWX2", "mraidInterstitialViewController is null");
                                }
                                else {
                                    mraidInterstitialViewController.setMwxNativeBrowserClick(response.getMWXNativeBrowserClick());
                                    // loadHtml receives the fail URL, the timeout and the precache
                                    // flag. The controller reports the outcome back through
                                    // onLoaded or onFailed.
                                    mraidInterstitialViewController.loadHtml(response.getResponse(), String.format(Locale.US, "%s://%s:%s", uri.getScheme(), uri.getHost(), uri.getPort()), response.getMWX2FailUrl(), response.getMWX2AdTimeout(), response.getPrecacheRequired());
                                }
                            }
                        }
                        catch (Throwable t) {
                            // Exceptions in the dispatch are only printed. onFailed is not called,
                            // so the listener hears nothing.
                            t.printStackTrace();
                        }
                    }
                    @Override
                    public void processError(final AdResponse response) {
                        // A failed request clears all load state through onFailed and tells the
                        // listener.
                        Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", response.getUrl()));
                        onFailed(mraidInterstitialViewController);
                    }
                }, MWXContextualParamsUtil.AdType.MWX_REWARDED);
                // Cleared before the request starts, so getAdResponse returns null until
                // processResponse stores the new response.
                adResponse = null;
                // Each network's token is passed on only when it is non-null. Its app ID and
                // placement go with it.
                if (unityToken != null) {
                    requestHandler.setUnityToken(unityToken);
                    requestHandler.setUnityAppID(unityAppID);
                    requestHandler.setUnityPlacement(unityPlacement);
                }
                if (vungleToken != null) {
                    requestHandler.setVungleToken(vungleToken);
                    requestHandler.setVungleAppID(vungleAppID);
                    requestHandler.setVunglePlacement(vunglePlacement);
                }
                if (googleToken != null) {
                    requestHandler.setGoogleToken(googleToken);
                    requestHandler.setGooglePlacement(googlePlacement);
                    requestHandler.setGoogleHybrid(googleHybrid);
                }
                // Starts the request with the shared RequestData instance for this context.
                requestHandler.execute(new RequestData[] { RequestData.getInstance(context) });
            }
        }
    }

    public AdResponse getAdResponse() {
        return adResponse;
    }

    private void displayFANAd() {
        // The flag is cleared first, so a second showAd does not show the same FAN ad again. An
        // impression is counted only when FAN reports that show succeeded.
        showFAN = false;
        try {
            if (!FANAd.show()) {
                Log.e("MWX2", "FAN show returned false");
            } else {
                impression();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Reuses the object id given at load time. If anything throws, dismissed() runs, so the
     * listener still gets the dismissed and reward callbacks with whatever the reward fields hold.
     */
    private void displayUnity() {
        try {
            final UnityAdsShowOptions showOptions = new UnityAdsShowOptions();
            showOptions.setObjectId(unityAdID);
            UnityAds.show(unityActivity, unityPlacement, showOptions, this);
        }
        catch (Throwable t) {
            t.printStackTrace();
            dismissed();
        }
    }
    private void displayVungle() {
        try {
            // showingVungle marks the play phase, so onError treats a Vungle error from here on as
            // a dismissal rather than a load failure. It is cleared again if play throws.
            showingVungle = true;
            Vungle.playAd(vunglePlacement, adResponse.getResponse(), null, this);
        }
        catch (Throwable t) {
            t.printStackTrace();
            showingVungle = false;
            dismissed();
        }
    }
    private void displayGoogle() {
        try {
            // The full-screen delegate is installed before show, so the impression, click and
            // dismiss events reach this object. The reward callback only records the server's
            // currency data, falling back to "Dollar"/"1", and the reward is delivered later on
            // dismissal.
            googleAd.setFullScreenContentCallback(new GoogleRwdDelegate());
            googleAd.show(unityActivity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    if (adResponse != null) {
                        rewardType = adResponse.getRewardedCurrencyType();
                        rewardAmount = adResponse.getRewardedCurrencyAmount();
                    }
                    if (rewardType == null || rewardType.isEmpty()) {
                        rewardType = "Dollar";
                    }
                    if (rewardAmount == null || rewardAmount.isEmpty()) {
                        rewardAmount = "1";
                    }
                }
            });
        }
        catch (Throwable t) {
            t.printStackTrace();
            dismissed();
        }
    }
    /**
     * Picks a renderer in fixed priority: FAN, Unity, Vungle, Google, then MRAID only if adReady.
     * With nothing set it does nothing and fires no callback.
     */
    public void showAd()
    {
        synchronized (this) {
            if (showFAN) {
                displayFANAd();
            }
            else if (showUnity) {
                displayUnity();
            }
            else if (showVungle) {
                displayVungle();
            }
            else if (showGoogle) {
                displayGoogle();
            }
            else if (adReady) {
                mraidInterstitialViewController.show();
            }
        }
    }
    /**
     * Same priority as showAd, but each display call is posted to the Activity's UI thread. The
     * flags are read on the calling thread without the lock.
     */
    public void showAdFromActivity(final Activity act) {
        if (showFAN) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayFANAd();
                }
            });
        }
        else if (showUnity) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayUnity();
                }
            });
        }
        else if (showVungle) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayVungle();
                }
            });
        }
        else if (showGoogle) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayGoogle();
                }
            });
        }
        else if (adReady) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mraidInterstitialViewController.show();
                }
            });
        }
    }
    /**
     * Same network dispatch as loadAd's response callback, for responses built by loadAdPayload.
     * Here this object is the SDK listener directly, and plain HTML ads get no preset reward.
     */
    private void processAd(final AdResponse response) {
        try {
            Log.d("MWX2", String.format(Locale.US, "requested rewarded ad %s", response.getUrl()));
            adResponse = response;
            showFAN = false;
            showUnity = false;
            showVungle = false;
            showingVungle = false;
            showGoogle = false;
            // Parsed for every response, but only the MRAID branch uses it.
            final Uri uri = Uri.parse(response.getUrl());
            if (response.isFANAd()) {
                if (listener != null) {
                    listener.interstitialHasFANPayload(response.getResponse(), response.getPlacement());
                }
            }
            else if (response.isUnityAd()) {
                showUnity = true;
                unityAdID = UUID.randomUUID().toString();
                UnityAdsLoadOptions loadOptions = new UnityAdsLoadOptions();
                loadOptions.setAdMarkup(response.getResponse());
                loadOptions.setObjectId(unityAdID);
                UnityAds.load(response.getPlacement(), loadOptions, this);
            }
            else if (response.isVungleAd()) {
                showVungle = true;
                Vungle.loadAd(response.getPlacement(), response.getResponse(), null, this);
            }
            else if (response.isGoogleAd()) {
                processGoogle(response.getResponse());
            }
            else if (mraidInterstitialViewController == null) {
                Log.d("MWX2", "mraidInterstitialViewController is null");
            }
            else {
                mraidInterstitialViewController.setMwxNativeBrowserClick(response.getMWXNativeBrowserClick());
                mraidInterstitialViewController.loadHtml(response.getResponse(), String.format(Locale.US, "%s://%s:%s", uri.getScheme(), uri.getHost(), uri.getPort()), response.getMWX2FailUrl(), response.getMWX2AdTimeout(), response.getPrecacheRequired());
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    /**
     * All networks report a successful load here, SDK ads included, with the current controller.
     * The controller's fail timer is stopped before adReady is set. The listener is notified
     * before any viewability session is set up.
     */
    public void onLoaded(final MraidInterstitialViewController interstitial) {
        try {
            synchronized (this) {
                if (mraidInterstitialViewController != null) {
                    mraidInterstitialViewController.stopFailTimer();
                }
                adReady = true;
                if (listener != null) {
                    listener.onRewardableLoaded(this);
                }
                if (mraidInterstitialViewController == null) {
                    // no view controller, so no viewability session to start
                } else if (adResponse != null) {
                    // Viewability runs only when the response enables it. VAST responses get a
                    // video session and others get a display session, both built on the
                    // controller's web view and close button.
                    if (adResponse.getMWX2EnableOMViewability()) {
                        if (omManager != null) {
                            omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
                            omManager.setVendorValues(adResponse.getOMVendorValues());
                            omManager.setAdType(adResponse.getAdType());
                            omManager.activate();
                            if (adResponse.getVASTVideoPlayer()) {
                                omManager.createVideoSession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton(), "7.0.2.24");
                                omManager.startVideoSession();
                            } else {
                                omManager.createDisplaySession(mraidInterstitialViewController.getWebView(), "7.0.2.24");
                                omManager.startDisplaySession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton());
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void onFailed(final MraidInterstitialViewController interstitial) {
        // The fail timer is stopped inside its own swallowing try, so an exception there cannot
        // block the failure callback below.
        try {
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.stopFailTimer();
            }
        }
        catch (Throwable t) {}
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                listener.onRewardableFailed(this);
            }
        }
        else {
            // Controller, handler, response and adReady are all cleared before the listener is
            // told. A listener that calls loadAd from inside onRewardableFailed therefore starts
            // from empty state.
            synchronized (this) {
                if (mraidInterstitialViewController != null) {
                    mraidInterstitialViewController.destroy();
                    mraidInterstitialViewController = null;
                }
                requestHandler = null;
                adResponse = null;
                adReady = false;
                if (listener != null) {
                    listener.onRewardableFailed(this);
                }
            }
        }
    }

    public void onShow(final MraidInterstitialViewController interstitial) {
        // Passes the show start to the listener unchanged.
        if (listener != null) {
            listener.onRewardableShow(this);
        }
    }

    public void onShown(final MraidInterstitialViewController interstitial) {
        // The impression URL is fired with the shared user agent, and the result is only logged.
        // The OM impression is recorded as native for VAST and web otherwise. For VAST ads, fixed
        // values are also written to MWXContextualParamsUtil's last click type and skip.
        if (adResponse != null) {
            final String impressionUrl = adResponse.getImpressionTrackingUrl();
            TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(final String response) {
                    Log.d("MWX2", String.format(Locale.US, "logged impression %s", impressionUrl));
                }
                @Override
                public void processTrackerError(final Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
                }
            });
            if (omManager != null) {
                if (adResponse.getVASTVideoPlayer()) {
                    omManager.recordNativeImpressionEvent();
                } else {
                    omManager.recordWebImpressionEvent();
                }
            }

            if (adResponse.getVASTVideoPlayer()) {
                MWXContextualParamsUtil.setLastVastClickType(0);
                MWXContextualParamsUtil.setLastVastSkip(1);
            }
        }
        // The listener is told the ad was shown even when no response is held.
        if (listener != null) {
            listener.onRewardableShown(this);
        }
    }

    public void onClick(final MraidInterstitialViewController interstitial) {
        // The click tracker is fired only while a response is held. Its success is ignored and its
        // failure is logged. The listener is always told.
        if (adResponse != null) {
            final String clickTrackingUrl = adResponse.getClickTrackingUrl();
            TrackerRequestHandler.track(clickTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(final String response) {
                }
                @Override
                public void processTrackerError(final Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                }
            });
        }
        if (listener != null) {
            listener.onRewardableClicked(this);
        }
    }

    /**
     * Clears the same state as onDismissed but tells the listener nothing. onDismissed is the path
     * that reports dismissal and reward.
     */
    public void onDismiss(final MraidInterstitialViewController interstitial) {
        synchronized (this) {
            adReady = false;
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }
            requestHandler = null;
            adResponse = null;
        }
    }

    /**
     * On every dismissal the listener gets dismissed and then reward, in that order. The reward
     * carries whatever the fields hold, which is null, null when no reward callback ran, for
     * example after a skipped Unity ad. The fields are then cleared, so the next ad starts with no
     * reward.
     */
    public void onDismissed(final MraidInterstitialViewController interstitial) {
        adReady = false;
        if (listener != null) {
            listener.onRewardableDismissed(this);
            listener.onRewardableRewardUser(this, new MWXReward(rewardType, rewardAmount));
        }
        rewardType = null;
        rewardAmount = null;
        if (mraidInterstitialViewController != null) {
            mraidInterstitialViewController.destroy();
            mraidInterstitialViewController = null;
        }
        requestHandler = null;
        adResponse = null;
    }

    /**
     * Handles commands sent from the creative through the bridge. MNReward rewards at once with
     * the creative's type and amount. MWX2Reward only stores the server's currency data, falling
     * back to "Dollar"/"1", for onDismissed to deliver, and it clears the controller's rewarded
     * flag. Unknown commands are ignored.
     */
    public void onBridge(final MraidInterstitialViewController interstitial, final String command, final Map<String, String> params)
    {
        if(command.equals("MNHideClose"))
        {
            interstitial.hideCloseButton();
        }
        else if(command.equals("MNUnhideClose"))
        {
            interstitial.showCloseButton();
        }
        else if(command.equals("MNReward"))
        {
            if(params != null)
            {
                if(listener != null)
                {
                    listener.onRewardableRewardUser(this, new MWXReward(params.get("type"), params.get("amount")));
                }
            }
        }
        else if (command.equals("MWX2Reward")) {
            if (interstitial != null) {
                interstitial.rewarded = false;
            }
            // adResponse must be non-null here, unlike the null-checked reward paths for Google
            // and Vungle.
            rewardType = adResponse.getRewardedCurrencyType();
            rewardAmount = adResponse.getRewardedCurrencyAmount();
            if (rewardType == null || rewardType.isEmpty()) {
                rewardType = "Dollar";
            }
            if (rewardAmount == null || rewardAmount.isEmpty()) {
                rewardAmount = "1";
            }
        }
    }

    /**
     * Adapters that let SDK callbacks reuse the controller handlers, passing null because no
     * controller is involved.
     */
    public void impression() {
        onShown(null);
    }

    public void click() {
        onClick(null);
    }

    public void dismissed() {
        onDismissed(null);
    }

    public void fail() {
        // Assumes a response is held, since adResponse is read without a check. The SDK callers
        // wrap the call in try/catch. The fail tracker is fire-and-forget, and its success and
        // failure are both ignored.
        final String failUrl = adResponse.getMWX2FailUrl();
        if (failUrl != null && !failUrl.isEmpty()) {
            TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(final String response) {
                }

                @Override
                public void processTrackerError(final Throwable error) {
                }
            });
        }
        onFailed(null);
    }

    @Override
    public void onUnityAdsAdLoaded(String s) {
        // A Unity load success goes through the common onLoaded path.
        onLoaded(mraidInterstitialViewController);
    }

    @Override
    public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {
        try {
            // s1 is the Unity error message. fail() fires the fail tracker and clears state.
            Log.e("MWX2", "Unity load error = " + s1);
            fail();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    @Override
    public void onUnityAdsShowStart(String s)
    {
        impression();
    }
    @Override
    public void onUnityAdsShowClick(String s)
    {
        try {
            click();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    @Override
    public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState)
    {
        try {
            // Only a COMPLETED show sets a reward, and its amount is "1.00", not the "1" used
            // elsewhere. A skipped show leaves the fields as they were, usually null. Either way
            // dismissal follows.
            if (unityAdsShowCompletionState == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                rewardType = "Dollar";
                rewardAmount = "1.00";
            }
            onDismissed(mraidInterstitialViewController);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    @Override
    public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1)
    {}

    @Override
    public void onAdLoad(String placementId) {
        // A Vungle load success goes through the common onLoaded path.
        onLoaded(mraidInterstitialViewController);
    }
    @Override
    public void creativeId(String creativeId) {}
    @Override
    public void onError(String s, VungleException throwable) {
        try {
            Log.e("MWX2", "Vungle load error = " + throwable.getLocalizedMessage());
            // The same callback serves load and play errors. showingVungle, set only by
            // displayVungle, decides whether the error means a dismissal or a failed load.
            if (showingVungle) {
                dismissed();
            } else {
                fail();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    @Override
    public void onAdStart(String placementId) {
        impression();
    }
    @Override
    public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked)
    {}
    @Override
    public void onAdEnd(String placementId) {
        try {
            dismissed();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    @Override
    public void onAdClick(String placementId) {
        try {
            click();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    @Override
    public void onAdRewarded(String placementId) {
        // Uses the server's currency data, falling back to "Dollar"/"1" for missing or empty
        // values. onDismissed delivers it.
        if (adResponse != null) {
            rewardType = adResponse.getRewardedCurrencyType();
            rewardAmount = adResponse.getRewardedCurrencyAmount();
        }
        if (rewardType == null || rewardType.isEmpty()) {
            rewardType = "Dollar";
        }
        if (rewardAmount == null || rewardAmount.isEmpty()) {
            rewardAmount = "1";
        }
    }
    @Override
    public void onAdLeftApplication(String placementId)
    {}
    @Override
    public void onAdViewed(String placementId)
    {}
    /**
     * Routes Google full-screen events into the shared impression, click and dismiss handlers, so
     * a Google ad reaches the listener through the same paths as the other networks.
     */
    private class GoogleRwdDelegate extends FullScreenContentCallback {
        @Override
        public void onAdDismissedFullScreenContent() {
            try {
                dismissed();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        public void onAdFailedToShowFullScreenContent() {
            Log.e("MWX2", "onAdFailedToShowFullScreenContent");
            try {
                dismissed();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            impression();
        }

        @Override
        public void onAdClicked() {
            try {
                click();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    /**
     * Holds the static map of rewardables by ad unit id that exists() reads.
     */
    private static class Singleton
    {
        private static final Map<String, Rewardable> rewardableMap = new HashMap<String, Rewardable>();
    }

    private final Context context;
    private String adUnitId;
    private Map<String, String> parameters;
    private MWXRewardableListener listener;
    /**
     * The current ad request. It is replaced on every loadAd and nulled on failure and dismissal.
     */
    private DefaultRequestHandler requestHandler;
    /**
     * Created per loadAd, or lazily by loadAdPayload, and destroyed and nulled on failure or
     * dismissal. SDK callbacks pass it to onLoaded so the fail timer and the viewability setup act
     * on it.
     */
    private MraidInterstitialViewController mraidInterstitialViewController;
    private String hostname;
    private boolean adReady;
    private boolean video;
    /**
     * Package-private and shared with every view controller this instance creates.
     */
    MWX2OMManager omManager;
    /**
     * Self-reference used as the Unity and Vungle listener inside loadAd's response callback.
     */
    private Rewardable loadInstance;
    /**
     * The latest response, the source of the tracker URLs, the fail URL, the reward currency and
     * the viewability settings. It is null between loads.
     */
    private AdResponse adResponse;
    /**
     * At most one of the following show flags is set per response. They choose the renderer in
     * showAd.
     */
    private boolean showFAN;
    private boolean showUnity;
    private boolean showVungle;
    /**
     * True only while a Vungle ad is playing, so onError can tell a play error from a load error.
     */
    private boolean showingVungle;
    private boolean showGoogle;
    /**
     * Set by the reward callbacks, delivered and then nulled in onDismissed.
     */
    private String rewardType;
    private String rewardAmount;
    /**
     * Object id shared by the Unity load and the later show.
     */
    private String unityAdID;
    private RewardedVideoAd FANAd;
    private RewardedAd googleAd;
}
