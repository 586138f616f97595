/*
 * Builds ad requests and turns HTTP replies into DefaultAdResponse objects. httpGet sends a plain
 * request through HttpUtil. httpPost builds a JSON body and posts it. The body carries device
 * context such as battery, audio routes, locale languages, UTC offset and storage, plus any
 * per-network bidding tokens set earlier through the setters. Both paths store any X-MWX-DEVICE-ID
 * header against the host and map an X-Adtype of "clear" or status 204 to NO_FILL. On a fill they
 * hand the open connection to processResponse, which copies headers and body into the response and
 * records the click-through URL as the last domain for this ad type.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRequestHandler extends AdRequestHandler {

    /**
     * Sent as is_hybrid_setup inside the google block; stays false unless setGoogleHybrid is
     * called.
     */
    private boolean googleHybrid;
    /**
     * Fixed for the handler's life. NONE turns httpPost into a context upload that sets no URL,
     * sends no network tokens and returns null once the exchange is done.
     */
    private MWXContextualParamsUtil.AdType adType;
    /**
     * Each network's token, app id and placement form one group. A group is sent only when its
     * token is non-null; its app id and placement may still be null.
     */
    private String unityAppID;
    private String unityToken;
    private String unityPlacement;
    private String vungleAppID;
    private String vungleToken;
    private String vunglePlacement;
    private String googleToken;
    private String googlePlacement;

    /**
     * The ad type chosen here also keys the per-type click, impression-depth and last-domain
     * values read and written through MWXContextualParamsUtil.
     */
    public DefaultRequestHandler(final AdRequestUrlBuilder adRequestUrlBuilder,
                                 final AdResponseHandler adResponseHandler,
                                 final MWXContextualParamsUtil.AdType adType) {
        super(adRequestUrlBuilder, adResponseHandler);
        this.adType = adType;
    }

    /**
     * Token setters must be called before httpPost for their values to be sent, and the values
     * stay on the handler for every later request.
     */
    public void setUnityToken(String unityToken) {
        this.unityToken = unityToken;
    }
    public void setUnityAppID(String unityAppID) {
        this.unityAppID = unityAppID;
    }
    public void setUnityPlacement(String unityPlacement) {
        this.unityPlacement = unityPlacement;
    }
    public void setVungleToken(String vungleToken) {
        this.vungleToken = vungleToken;
    }
    public void setVungleAppID(String vungleAppID) {
        this.vungleAppID = vungleAppID;
    }
    public void setVunglePlacement(String vunglePlacement) {
        this.vunglePlacement = vunglePlacement;
    }
    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }
    public void setGooglePlacement(String googlePlacement) {
        this.googlePlacement = googlePlacement;
    }
    public void setGoogleHybrid(boolean googleHybrid) {
        this.googleHybrid = googleHybrid;
    }

    /**
     * Returns processResponse's result on the fill path, otherwise the local adResponse carrying
     * NO_FILL or INTERNAL_ERROR. The finally block disconnects in every case, including after
     * processResponse has returned.
     */
    @Override
    public AdResponse httpGet(final RequestData adData, final String sessionUrl) {
        HttpURLConnection httpConnection = null;
        DefaultAdResponse adResponse = new DefaultAdResponse();
        try {
            adResponse.setUrl(sessionUrl);
            httpConnection = HttpUtil.getHttpUrlConnection(sessionUrl, adData.getUserAgent());
            String mwxID = httpConnection.getHeaderField("X-MWX-DEVICE-ID");
            if (mwxID != null && mwxID.length() > 0) {
                // The device id is stored keyed by the host of the connection's URL.
                RequestData.storeMWXID(httpConnection.getURL().getHost(), mwxID);
            }
            String adType = httpConnection.getHeaderField("X-Adtype");
            // "clear" and 204 both become NO_FILL without reading a body. Other non-200 codes
            // still go to processResponse, which marks them SERVER_ERROR.
            if((adType != null && adType.equals("clear")) || httpConnection.getResponseCode() == 204){
                adResponse.setErrorCode(MWXErrorCode.NO_FILL);
            }
            else{

                if (adType != null && adType.equals("rewarded_video")) {
                    adResponse.setRewardedVideo(true);
                }

                return processResponse(httpConnection,adResponse,adType);
            }
        } catch (Exception e) {
            // Any exception, including I/O failures from getResponseCode, yields INTERNAL_ERROR
            // with the exception attached; httpPost reports SERVER_ERROR instead.
            adResponse.setException(e);
            adResponse.setErrorCode(MWXErrorCode.INTERNAL_ERROR);
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return adResponse;
    }

    @Override
    public AdResponse httpPost(RequestData adData, String sessionUrl) {
        HttpURLConnection httpConnection = null;
        DefaultAdResponse adResponse = new DefaultAdResponse();
        // With AdType.NONE the response carries no URL, and further down no network blocks are
        // added.
        if (this.adType != MWXContextualParamsUtil.AdType.NONE) {
            adResponse.setUrl(sessionUrl);
        }
        try {
            
            // Collects the lowercased language codes of the system locales in preference order,
            // with no de-duplication, so en-US then en-GB gives ["en","en"].
            JSONArray languages = new JSONArray();
            LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            for (int i = 0; i < locales.size(); i++) {
                String language = locales.get(i).getLanguage();
                String languageLower = language.toLowerCase();
                languages.put(languageLower);
            }
            String sessionData = null;
            JSONObject ext = null;

            Context context = adData.getContext();
            ext = new JSONObject();

            ext.put("apilevel", Build.VERSION.SDK_INT);
            
            ext.put("devicename", Build.MODEL);

            ext.put("totaldisk", MWXContextualParamsUtil.getTotalInternalMemorySize());
            
            ext.put("diskspace", MWXContextualParamsUtil.getAvailableInternalMemorySize());
            
            ext.put("headset", MWXContextualParamsUtil.isHeadsetPluggedIn(context));
            
            ext.put("batterylevel", MWXContextualParamsUtil.getBatteryPercentage(context));
            
            ext.put("charging", MWXContextualParamsUtil.isDeviceCharging(context));
            
            ext.put("batterysaver", MWXContextualParamsUtil.isDeviceInPowerSaveMode(context));
            
            ext.put("darkmode", MWXContextualParamsUtil.isDeviceNightModeEnabled(context));

            ext.put("sessionduration", MWXContextualParamsUtil.getSessionDuration());
            
            ext.put("fmwname", MWXContextualParamsUtil.isUnity() ? "unity" : "native");

            // Click count, last click and impression depth are tracked per ad type, so they are
            // left out when no ad type applies.
            if (this.adType != MWXContextualParamsUtil.AdType.NONE) {
                ext.put("clickrate", MWXContextualParamsUtil.getClickCount(this.adType));
                ext.put("lastclick", MWXContextualParamsUtil.getLastClicked(this.adType));
                ext.put("impdepth", MWXContextualParamsUtil.getImpDepth(this.adType));
            }
            
            ext.put("airplane", MWXContextualParamsUtil.isInAirplaneMode(context));

            ext.put("dnd", MWXContextualParamsUtil.isInDoNotDisturbNode(context));
            
            ext.put("ringmute", MWXContextualParamsUtil.getRingMuteStatus(context));
            
            ext.put("inputlanguage", languages);
            
            // Optional fields from here on are added only when the helper returns a non-empty
            // value; -1 marks "no value" for the integer ones.
            String radio = MWXContextualParamsUtil.radio(context);
            if (radio != null && radio.length() > 0) {
                ext.put("radio", radio);
            }

            String networkType = MWXContextualParamsUtil.networkType(context);
            if (networkType != null && networkType.length() > 0) {
                ext.put("networktype", networkType);
            }

            // Set by processResponse from the X-Clickthrough header of the last filled ad of this
            // type.
            String lastDomain = MWXContextualParamsUtil.lastDomain(this.adType);
            if (lastDomain != null && lastDomain.length() > 0) {
                ext.put("lastdomain", lastDomain);
            }

            int lastSkip = MWXContextualParamsUtil.lastSkip();
            if (lastSkip != -1) {
                ext.put("lastskip", lastSkip);
            }

            int clickType = MWXContextualParamsUtil.lastVastClickType();
            if(clickType != -1){
                ext.put("lastclicktype", clickType);
            }

            JSONArray outputs = MWXContextualParamsUtil.getAudioOutputs(context);
            if (outputs != null && outputs.length() > 0) {
                ext.put("audiooutputs", outputs);
            }

            JSONArray audioDeviceTypes = MWXContextualParamsUtil.getAudioOutputTypes(context);
            if (audioDeviceTypes != null && audioDeviceTypes.length() > 0) {
                ext.put("audiooutputtypes", audioDeviceTypes);
            }

            JSONArray inputDeviceTypes = MWXContextualParamsUtil.getAudioInputTypes(context);
            if (inputDeviceTypes != null && inputDeviceTypes.length() > 0) {
                ext.put("audioinputtypes", inputDeviceTypes);
            }

            JSONObject postData = new JSONObject();

            postData.put("osver", Build.VERSION.RELEASE);

            // UTC offset in minutes, with an explicit sign
            int miliseconds = TimeZone.getDefault().getOffset(new Date().getTime());
            // Integer division truncates before abs, so +19800000 ms becomes "+330" and -18000000
            // ms becomes "-300". getOffset for the current instant includes any daylight-saving
            // shift.
            int absTime = Math.abs(miliseconds / 60000);
            String utcSign = miliseconds >= 0 ? "+" : "-";
            postData.put("utcoffset", utcSign + absTime);

            // The consent string is read from the shared static setting at request time and is
            // omitted when null.
            if(MWXSettings.tcfString != null){
                postData.put("tcfstring", MWXSettings.tcfString);
            }

            postData.put("ext", ext);

            // JSONObject.put with a null value removes the key, so a null app id or placement is
            // simply absent from its block rather than sent as null.
            if (this.adType != MWXContextualParamsUtil.AdType.NONE) {

                if (unityToken != null) {
                    JSONObject unity = new JSONObject();
                    unity.put("token", unityToken);
                    unity.put("appid", unityAppID);
                    unity.put("placementid", unityPlacement);

                    postData.put("unity", unity);
                }

                if (vungleToken != null) {
                    JSONObject vungle = new JSONObject();
                    vungle.put("token", vungleToken);
                    vungle.put("appid", vungleAppID);
                    vungle.put("placementid", vunglePlacement);
                    vungle.put("sdkver", "6.12.1");

                    postData.put("vungle", vungle);
                }

                if (googleToken != null) {
                    JSONObject google = new JSONObject();
                    google.put("token", googleToken);
                    google.put("placementid", googlePlacement);
                    google.put("is_hybrid_setup", googleHybrid);

                    postData.put("google", google);
                }
            }

            // The body is serialized once and written as UTF-8 bytes to match the declared content
            // type.
            sessionData = postData.toString();
            URL url = new URL(sessionUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            
            /* --------------------- HEADERS */
            httpConnection.setRequestProperty("Content-Type",
                    "application/json; utf-8");
            // HttpURLConnection refuses getOutputStream unless doOutput is set first, so this must
            // come before the body is written.
            httpConnection.setDoOutput(true);
            /* --------------------- BODY  ------------------*/
            OutputStream os = httpConnection.getOutputStream();
            byte[] input = sessionData.getBytes("utf-8");
            os.write(input, 0, input.length);
            
            // Asking for a header ends the upload and performs the exchange, so the device id is
            // captured even for NONE requests.
            String mwxID = httpConnection.getHeaderField("X-MWX-DEVICE-ID");
            if (mwxID != null && mwxID.length() > 0) {
                RequestData.storeMWXID(httpConnection.getURL().getHost(), mwxID);
            }

            // For NONE the reply is not inspected; the caller gets null, while the finally block
            // still disconnects.
            if (this.adType == MWXContextualParamsUtil.AdType.NONE) {
                return null;
            }

            int code = httpConnection.getResponseCode();

            String adType = httpConnection.getHeaderField("X-Adtype");
            // Status order: clear or 204 gives NO_FILL, any other non-200 gives SERVER_ERROR with
            // a log line, and only 200 reaches processResponse.
            if((adType != null && adType.equals("clear")) || code == 204){
                adResponse.setErrorCode(MWXErrorCode.NO_FILL);
            }
            else if (code != 200) {
                Log.e("MWX2", "http response code =" + code);
                adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            }
            else {

                if (adType != null && adType.equals("rewarded_video")) {
                    adResponse.setRewardedVideo(true);
                }

                return processResponse(httpConnection,adResponse,adType);
            }
        } 
        catch (Throwable e){
            // Catching Throwable routes errors as well as exceptions here. For NONE no code is set
            // and adResponse is returned, unlike the null from the successful NONE path.
            if (this.adType != MWXContextualParamsUtil.AdType.NONE) {
                adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            }
            e.printStackTrace();
        }
        finally {
            if (httpConnection != null) {
                // Disconnect failures are swallowed so they cannot replace the value already being
                // returned.
                try {
                    httpConnection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }

        return adResponse;
    }

    /**
     * Re-checks the status because httpGet forwards any code but 204. A 200 with no response
     * handler leaves adResponse untouched. Exceptions are only printed, so a failure mid-read
     * returns adResponse with whatever was set so far.
     */
    private DefaultAdResponse processResponse(HttpURLConnection httpConnection,
                                              DefaultAdResponse adResponse,
                                              String adType){
        BufferedInputStream in = null;
        try {
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK && getResponseHandler() != null) {
                String clickTrackingUrl = httpConnection.getHeaderField("X-Clickthrough");
                String impressionTrackingUrl = httpConnection.getHeaderField("X-Imptracker");
                String mwx2TrackingUrl = httpConnection.getHeaderField("X-MWX-Tracker");
                String MWX2FailUrl = httpConnection.getHeaderField("X-Failurl");
                String MWX2AdTimeout = httpConnection.getHeaderField("X-AdTimeout");

                String precacheRequired = httpConnection.getHeaderField("X-Precacherequired");
                String VASTVideoPlayer = httpConnection.getHeaderField("X-Vastvideoplayer");
                String MWXNativeBrowserClick = httpConnection.getHeaderField("MWX-Native-Browser-Click");

                String customEventClassName = httpConnection.getHeaderField("X-Custom-Event-Class-Name");
                String customEventClassData = httpConnection.getHeaderField("X-Custom-Event-Class-Data");
                String creativeId = httpConnection.getHeaderField("X-CreativeId");
                String rewardedCurrencyData = httpConnection.getHeaderField("x-rewarded-currencies");
                
                String MWX2OMEnabled = httpConnection.getHeaderField("X-MWX-Enable-Om-Viewability");
                String MWX2OMVendorValues = httpConnection.getHeaderField("X-MWX-Om-Vendor-Values");
                String OMEnabled = MWX2OMEnabled;
                String OMVendorValues = MWX2OMVendorValues;
                
                boolean isFanAd = false;
                boolean isUnityAd = false;
                boolean isVungleAd = false;
                boolean isGoogleAd = false;

                // Flags compare the whole class-name header exactly, so at most one is true, and a
                // missing header leaves all four false.
                if (customEventClassName != null) {
                    isFanAd = customEventClassName.equals("com.cyreno.mwx.FacebookInterstitial") || customEventClassName.equals("com.mopub.mobileads.FacebookInterstitial");
                    isUnityAd = customEventClassName.equals("unity");
                    isVungleAd = customEventClassName.equals("vungle");
                    isGoogleAd = customEventClassName.equals("google");
                }

                StringBuilder responseString = new StringBuilder();
                in = new BufferedInputStream(httpConnection.getInputStream());
                byte[] contents = new byte[8092];

                int bytesread = 0;
                while ((bytesread = in.read(contents)) != -1) {
                    if (bytesread > 0) {
                        responseString.append(new String(contents, 0, bytesread, "utf-8"));
                    }
                }

                // An empty body counts as NO_FILL even with status 200. The test runs before trim,
                // so a whitespace-only body passes through as an empty response string.
                if (responseString.toString().isEmpty()) {
                    adResponse.setErrorCode(MWXErrorCode.NO_FILL);
                } else {
                    adResponse.setResponse(responseString.toString().trim());
                    adResponse.setClickTrackingUrl(clickTrackingUrl);
                    adResponse.setImpressionTrackingUrl(impressionTrackingUrl);
                    adResponse.setMWX2TrackerUrl(mwx2TrackingUrl);
                    adResponse.setMWX2FailUrl(MWX2FailUrl);
                    // The timeout is set with this handler's ad type, not with the X-Adtype string
                    // that setAdType stores on the next line.
                    adResponse.setMWX2AdTimeout(MWX2AdTimeout, this.adType);
                    adResponse.setAdType(adType);
                    adResponse.setFANAd(isFanAd);
                    adResponse.setUnityAd(isUnityAd);
                    adResponse.setVungleAd(isVungleAd);
                    adResponse.setGoogleAd(isGoogleAd);
                    adResponse.setCustomData(customEventClassData);
                    adResponse.setCreativeId(creativeId);
                    adResponse.setRewardedCurrencyData(rewardedCurrencyData);
                    adResponse.setMWXNativeBrowserClick(MWXNativeBrowserClick);
                    adResponse.setMWX2EnableOMViewability(MWX2OMEnabled);
                    adResponse.setMWX2OMVendorValues(MWX2OMVendorValues);

                    // Header flags are true only for the exact string "1"; values such as "true"
                    // or "01" count as false.
                    if(OMEnabled != null && OMEnabled.equals("1")) {
                        adResponse.setOMEnabled(true);
                    }
                    else{
                        adResponse.setOMEnabled(false);
                    }

                    adResponse.setOMVendorValues(OMVendorValues);

                    if (precacheRequired != null && precacheRequired.equals("1")) {
                        adResponse.setPrecacheRequired(true);
                    } else {
                        adResponse.setPrecacheRequired(false);
                    }

                    if (VASTVideoPlayer != null && VASTVideoPlayer.equals("1")) {
                        adResponse.setVASTVideoPlayer(true);
                    } else {
                        adResponse.setVASTVideoPlayer(false);
                    }

                    // Saved per ad type so the next httpPost of this type sends it as lastdomain;
                    // a missing header is passed on as null.
                    MWXContextualParamsUtil.setLastDomain(this.adType, clickTrackingUrl);
                }

            } else if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Reached for any non-200 status, which can only come from httpGet since httpPost
                // filters out non-200 before calling.
                adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return adResponse;
    }

}
