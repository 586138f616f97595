/*
 * Holds one ad server answer as fields that the request handler sets one by one and AdResponse
 * reads. Most setters store values as given, but a few parse them: the timeout turns seconds into
 * milliseconds with per-type defaults, the custom data yields the winning placement, the rewarded
 * currencies header yields the first reward, and the OM flag is on only for "1". Values never set
 * read as null or false, except the timeout, which reads 15000 ms.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response filled in by the request handler from the server's reply.
 */
public class DefaultAdResponse implements AdResponse {

    // seconds a creative may take to load when the server gives no X-AdTimeout
    private static final int DEFAULT_BANNER_TIMEOUT = 10;
    private static final int DEFAULT_FULLSCREEN_TIMEOUT = 15;

    private String url;
    private String response;
    private MWXErrorCode errorCode;
    private Exception exception;
    private boolean rewardedVideo;
    private String clickTrackingUrl;
    private String impressionTrackingUrl;
    private String mwx2TrackerUrl;
    private String mwx2FailUrl;
    /**
     * Starts at the full screen default in milliseconds, so a response whose timeout is never set
     * reads 15000 even for a banner.
     */
    private int mwx2AdTimeout = DEFAULT_FULLSCREEN_TIMEOUT * 1000;
    private String adType;
    private boolean fanAd;
    private boolean unityAd;
    private boolean vungleAd;
    private boolean googleAd;
    private String customData;
    private String creativeId;
    private String rewardedCurrencyType;
    private String rewardedCurrencyAmount;
    private String mwxNativeBrowserClick;
    private boolean mwx2EnableOMViewability;
    private String mwx2OMVendorValues;
    private boolean omEnabled;
    private String omVendorValues;
    private boolean precacheRequired;
    private boolean vastVideoPlayer;

    public DefaultAdResponse() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public void setErrorCode(MWXErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public MWXErrorCode getErrorCode() {
        return errorCode;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setRewardedVideo(boolean rewardedVideo) {
        this.rewardedVideo = rewardedVideo;
    }

    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public void setImpressionTrackingUrl(String impressionTrackingUrl) {
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    public void setMWX2TrackerUrl(String mwx2TrackerUrl) {
        this.mwx2TrackerUrl = mwx2TrackerUrl;
    }

    public String getMWX2TrackerUrl() {
        return mwx2TrackerUrl;
    }

    public void setMWX2FailUrl(String mwx2FailUrl) {
        this.mwx2FailUrl = mwx2FailUrl;
    }

    public String getMWX2FailUrl() {
        return mwx2FailUrl;
    }

    /**
     * The server gives the timeout in seconds; without a usable value banners get 10 s and full
     * screen ads 15 s.
     */
    public void setMWX2AdTimeout(String seconds, MWXContextualParamsUtil.AdType type) {
        // The default is chosen by ad type first: "30" gives 30000 ms and " 8 " is trimmed to
        // 8000, while null, "0", "-5" or "abc" leave 10000 for banners and 15000 for other types.
        int value = (type == MWXContextualParamsUtil.AdType.MWX_BANNER) ? DEFAULT_BANNER_TIMEOUT : DEFAULT_FULLSCREEN_TIMEOUT;
        try {
            if (seconds != null && seconds.trim().length() > 0) {
                int given = Integer.parseInt(seconds.trim());
                if (given > 0) {
                    value = given;
                }
            }
        } catch (NumberFormatException e) {
            // keep the default
        }
        mwx2AdTimeout = value * 1000;
    }

    public int getMWX2AdTimeout() {
        return mwx2AdTimeout;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public String getAdType() {
        return adType;
    }

    public void setFANAd(boolean fanAd) {
        this.fanAd = fanAd;
    }

    public boolean isFANAd() {
        return fanAd;
    }

    public void setUnityAd(boolean unityAd) {
        this.unityAd = unityAd;
    }

    public boolean isUnityAd() {
        return unityAd;
    }

    public void setVungleAd(boolean vungleAd) {
        this.vungleAd = vungleAd;
    }

    public boolean isVungleAd() {
        return vungleAd;
    }

    public void setGoogleAd(boolean googleAd) {
        this.googleAd = googleAd;
    }

    public boolean isGoogleAd() {
        return googleAd;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    /**
     * The custom event data is a JSON object naming the winning network's placement
     * ({"placement_id":"..."}); a plain string is taken as the placement itself.
     */
    public String getPlacement() {
        // Examples: {"placement_id":"P1"} gives P1, {"placement":"P2"} gives P2, {} gives null,
        // and text that is not a JSON object, like P3, comes back unchanged; placement_id wins
        // when both keys exist.
        if (customData == null || customData.length() == 0) {
            return null;
        }
        try {
            JSONObject data = new JSONObject(customData);
            if (data.has("placement_id")) {
                return data.getString("placement_id");
            }
            return data.optString("placement", null);
        } catch (Throwable e) {
            return customData;
        }
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    /**
     * The rewarded currencies header: {"rewards":[{"name":"Coins","amount":15}]}; the first
     * reward is used.
     */
    public void setRewardedCurrencyData(String data) {
        // Both values are cleared first, so missing, empty or unparsable data leaves them null
        // instead of keeping an older reward.
        rewardedCurrencyType = null;
        rewardedCurrencyAmount = null;
        if (data == null || data.length() == 0) {
            return;
        }
        try {
            JSONArray rewards = new JSONObject(data).getJSONArray("rewards");
            if (rewards.length() > 0) {
                JSONObject reward = rewards.getJSONObject(0);
                rewardedCurrencyType = reward.optString("name", null);
                // A numeric amount is kept as text, e.g. 15 becomes "15"; a reward without a name
                // or an amount yields null for that part.
                rewardedCurrencyAmount = reward.has("amount") ? reward.get("amount").toString() : null;
            }
        } catch (Throwable e) {
            // no usable reward data
        }
    }

    public String getRewardedCurrencyType() {
        return rewardedCurrencyType;
    }

    public String getRewardedCurrencyAmount() {
        return rewardedCurrencyAmount;
    }

    public void setMWXNativeBrowserClick(String click) {
        this.mwxNativeBrowserClick = click;
    }

    public String getMWXNativeBrowserClick() {
        return mwxNativeBrowserClick;
    }

    public void setMWX2EnableOMViewability(String enabled) {
        // Only the exact string "1" turns it on; "true", "yes" or null leave it off.
        this.mwx2EnableOMViewability = "1".equals(enabled);
    }

    public boolean getMWX2EnableOMViewability() {
        return mwx2EnableOMViewability;
    }

    public void setMWX2OMVendorValues(String values) {
        this.mwx2OMVendorValues = values;
    }

    public void setOMEnabled(boolean omEnabled) {
        this.omEnabled = omEnabled;
    }

    public void setOMVendorValues(String values) {
        this.omVendorValues = values;
    }

    public String getOMVendorValues() {
        // Values from setOMVendorValues take precedence over those from setMWX2OMVendorValues.
        return omVendorValues != null ? omVendorValues : mwx2OMVendorValues;
    }

    public void setPrecacheRequired(boolean precacheRequired) {
        this.precacheRequired = precacheRequired;
    }

    public boolean getPrecacheRequired() {
        return precacheRequired;
    }

    public void setVASTVideoPlayer(boolean vastVideoPlayer) {
        this.vastVideoPlayer = vastVideoPlayer;
    }

    public boolean getVASTVideoPlayer() {
        return vastVideoPlayer;
    }
}
