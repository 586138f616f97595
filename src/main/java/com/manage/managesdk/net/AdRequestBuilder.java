/*
 * Collects the query parameters for one interstitial bid request into a map of strings. The static
 * create runs a fixed sequence of private steps. These read device, app, screen, location, network
 * and session data from the Activity and store each value under a short key. The public with*
 * methods then add or overwrite keys the caller supplies, and build hands back the map. The last
 * step, withVerify, hashes the zone id, bid id and timestamp that earlier steps stored, so it has
 * to stay after withUUID and withTimeStamp. Failures in the ad id and location lookups are logged
 * and leave their keys out instead of aborting.
 */
package com.manage.managesdk.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.manage.managesdk.InterstitialAd;
import com.manage.managesdk.settings.SettingsManagerFactory;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AdRequestBuilder {

    private static final String TAG = "MANAGE." + AdRequestBuilder.class.getSimpleName();

    /**
     * Every value is a string. Only the zone id is stored Uri-encoded; the rest are stored as
     * read. A key written twice keeps its last value.
     */
    private Map<String, String> requestParameters;

    private static final String APS_KEYWORDS_KEY = "keywords";
    private static final String APS_ZONE_ID_KEY = "zid";
    private static final String APS_UNIQUE_BID_ID_KEY = "bidid";
    private static final String APS_REQUEST_ORIENTATION_KEY = "orient";
    private static final String APS_SDK_VERSION_KEY = "sdkv";
    private static final String APS_PRODUCT_NAME_KEY = "make";
    private static final String APS_BUNDLE_INFO_KEY = "bi";
    private static final String APS_BUNDLE_NAME_KEY = "bn";
    private static final String APS_BUNDLE_DISPLAY_NAME = "bdn";
    private static final String APS_DEVICE_ID_KEY = "dpid";
    private static final String APS_WIDTH_KEY = "width";
    private static final String APS_HEIGHT_KEY = "height";
    private static final String APS_OS_KEY = "os";
    private static final String APS_OS_VERSION_KEY = "osv";
    private static final String APS_MODEL_NAME_KEY = "model";
    private static final String APS_INTERSTITIAL_KEY = "instl";
    private static final String APS_LANGUAGE_KEY = "lang";
    private static final String APS_TIME_STAMP_KEY = "ts";
    private static final String APS_TIMEZONE_KEY = "tz";
    private static final String APS_SESSION_DEPTH_KEY = "sd";
    private static final String APS_LATITUDE_KEY = "lat";
    private static final String APS_LONGITUDE_KEY = "lon";
    private static final String APS_NETWORK_PROVIDER_INFO_KEY = "nw";
    private static final String APS_NETWORK_LATENCY_KEY = "nl";
    private static final String APS_VAST_KEY = "vast";
    private static final String APS_VOXEL_VERSION_KEY = "voxel_version";
    private static final String APS_ZONE_TYPE_KEY = "zone_type";
    private static final String APS_VOXEL_SUPPORT_KEY = "voxel";
    private static final String APS_SUB_PARAMETER_KEY = "sub8";
    private static final String APS_GOOGLE_DEVICE_ID_KEY = "dpid.ext";
    private static final String APS_GOOGLE_IS_LIMIT_AD_KEY = "dnt";
    private static final String APS_VERIFY_KEY = "verify";

    private static final String APS_REQUEST_ORIENTATION_PORTRAIT_VALUE = "p";
    private static final String APS_REQUEST_ORIENTATION_LANDSCAPE_VALUE = "l";

    /**
     * Order of fallback in withLocationInfo: the first provider that returns a cached fix wins.
     */
    private static final String[] LOCATION_PROVIDERS = new String[] {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
    };

    private static final String APS_API_SECRET = "YOUR_APS_API_SECRET";

    /**
     * Returns a builder whose map init has already filled, ready for the optional with* calls and
     * build.
     */
    public static AdRequestBuilder create(String zoneId, Activity activity) {
        AdRequestBuilder builder = new AdRequestBuilder();
        return builder.init(zoneId, activity);
    }

    /**
     * Order matters where one step reads another's output. withVerify reads zid, bidid and ts, so
     * it must follow withBasicParameters, withUUID and withTimeStamp. withGoogleAdId may call
     * withAndroidId, so dpid comes from one of the two.
     */
    private AdRequestBuilder init(String zoneId, Activity activity) {
        requestParameters = new HashMap<String, String>();

        withBasicParameters(zoneId, activity);
        withSessionDepth(zoneId, activity);
        withGoogleAdId(activity);
        withBundleParameters(activity);
        withSize(activity);
        withLocationInfo(activity);
        withNetworkParameters(activity);

        withUUID();
        withDeviceInformation();
        withTimeZone();
        withTimeStamp();
        withVerify();
        return this;
    }

    /**
     * Returns the builder's own map, not a copy, so later with* calls on this builder also change
     * a map that was already returned.
     */
    public Map<String, String> build() {
        return requestParameters;
    }

    /**
     * Joins the stored zid, bidid and ts values and the API secret with dots, then stores the MD5
     * hex of that string under verify. Only values present at init time go in; the public with*
     * calls made afterwards do not recompute it. If MD5 is unavailable, encodeMD5 returns null and
     * verify is stored as null.
     */
    private void withVerify() {
        StringBuffer verifyString = new StringBuffer();

        verifyString.append(Uri.encode(requestParameters.get(APS_ZONE_ID_KEY))).append(".");
        verifyString.append(Uri.encode(requestParameters.get(APS_UNIQUE_BID_ID_KEY))).append(".");
        // ts is a decimal millisecond count with nothing to escape, so it is appended as is.
        verifyString.append(String.valueOf(requestParameters.get(APS_TIME_STAMP_KEY))).append(".");
        verifyString.append(Uri.encode(APS_API_SECRET));

        requestParameters.put(APS_VERIFY_KEY, encodeMD5(verifyString.toString()));
    }

    private void withTimeStamp() {
        // Epoch milliseconds written in decimal; withVerify reads this exact string back.
        requestParameters.put(APS_TIME_STAMP_KEY, Long.toString(System.currentTimeMillis()));
    }

    private void withUUID() {
        // A fresh random UUID for each builder, in the usual 36-character hyphenated form, so each
        // request gets its own bid id.
        requestParameters.put(APS_UNIQUE_BID_ID_KEY, UUID.randomUUID().toString());
    }

    /**
     * Prefers the Google advertising id. With it, dpid.ext gets the raw id and dpid gets it with a
     * "gaid:" prefix. dnt is set to "1" only when the user limits ad tracking; otherwise dnt is
     * absent. Any failure leaves adInfo null and falls back to withAndroidId.
     */
    private void withGoogleAdId(Activity activity) {

        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks while it talks to Google Play services. The library throws
            // IllegalStateException when the call is made on the main thread, and the catch below
            // turns that into the Android id fallback.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
        } catch (IOException e) {
            Log.e(TAG, "Unrecoverable error connecting to Google Play services (e.g., the old " +
                    "version of the service doesn't support getting AdvertisingId)", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "Google Play services is not available entirely", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Illegal state exception occured during google ad id receiving:", e);
        } catch(Exception e) {
            Log.e(TAG, "Unexpected error occured during google ad id receiving: ", e);
        }
        if (adInfo != null) {
            requestParameters.put(APS_GOOGLE_DEVICE_ID_KEY, adInfo.getId());
            requestParameters.put(APS_DEVICE_ID_KEY, "gaid:" + adInfo.getId());
            if (adInfo.isLimitAdTrackingEnabled()) {
                requestParameters.put(APS_GOOGLE_IS_LIMIT_AD_KEY, "1");
            }
        } else {
            withAndroidId(activity);
        }
    }

    /**
     * Fallback device id: "and:" plus the Settings.Secure ANDROID_ID. If that is null, dpid is
     * left out entirely.
     */
    private void withAndroidId(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            requestParameters.put(APS_DEVICE_ID_KEY, "and:" + androidId);
        }
    }

    private void withBasicParameters(String zoneId, Activity activity) {
        // Only the zone id is Uri-encoded here, and withVerify reads this encoded form back.
        requestParameters.put(APS_ZONE_ID_KEY, Uri.encode(zoneId));
        requestParameters.put(APS_SDK_VERSION_KEY, InterstitialAd.getSDKVersion());
        requestParameters.put(APS_PRODUCT_NAME_KEY, Build.PRODUCT);
        requestParameters.put(APS_MODEL_NAME_KEY, Build.MODEL);
        requestParameters.put(APS_BUNDLE_INFO_KEY, activity.getPackageName());
    }

    /**
     * labelRes is 0 when the app label is not given as a string resource. Both bn and bdn get the
     * same value: either the resolved label or an empty string.
     */
    private void withBundleParameters(Activity activity) {
        String bundleNameParameter = "";
        if (activity.getApplicationInfo().labelRes > 0) {
            bundleNameParameter = activity.getString(activity.getApplicationInfo().labelRes);
        }
        requestParameters.put(APS_BUNDLE_NAME_KEY, bundleNameParameter);
        requestParameters.put(APS_BUNDLE_DISPLAY_NAME, bundleNameParameter);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void withSize(Activity activity) {
        // The content view's measured size is 0 before the first layout pass, which sends the code
        // to the display-size fallback below.
        View decorator = activity.findViewById(android.R.id.content);
        float deviceWidth = decorator.getMeasuredWidth();
        float deviceHeight = decorator.getMeasuredHeight();
        if (deviceWidth < 1 || deviceHeight < 1) {
            WindowManager windowManager = activity.getWindowManager();
            // Display.getSize needs API 13, so older devices read the pixel size from the display
            // metrics instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point screenSize = new Point();
                windowManager.getDefaultDisplay().getSize(screenSize);
                deviceWidth = screenSize.x;
                deviceHeight = screenSize.y;
                Log.d(TAG, "level 13+ got device width " + String.valueOf(deviceWidth) +
                        "and height " + String.valueOf(deviceHeight));
            } else {
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                deviceWidth = displayMetrics.widthPixels;
                deviceHeight = displayMetrics.heightPixels;
                Log.d(TAG, "got device width " + String.valueOf(deviceWidth) + "and height " +
                        String.valueOf(deviceHeight));
            }
        }

        // Converts pixels to density-independent units. For example, a 1080 x 1920 px measure at
        // density 3.0 becomes 360.0 x 640.0 and is sent as "360.0" and "640.0".
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        deviceWidth = deviceWidth / displayMetrics.density;
        deviceHeight = deviceHeight / displayMetrics.density;

        requestParameters.put(APS_WIDTH_KEY, Float.toString(deviceWidth));
        requestParameters.put(APS_HEIGHT_KEY, Float.toString(deviceHeight));
    }

    /**
     * os is always "Android", and instl is always "1", so every request from this builder is
     * marked interstitial. lang is the default locale's language code, e.g. "en".
     */
    private void withDeviceInformation() {
        requestParameters.put(APS_OS_KEY, "Android");
        requestParameters.put(APS_OS_VERSION_KEY, Build.VERSION.RELEASE);
        requestParameters.put(APS_INTERSTITIAL_KEY, "1");
        requestParameters.put(APS_LANGUAGE_KEY, Locale.getDefault().getLanguage());
    }

    private void withTimeZone() {
        // Pattern "Z" yields the RFC 822 offset of the default time zone, e.g. "+0200" or "-0500".
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        requestParameters.put(APS_TIMEZONE_KEY, sdf.format(new Date()));
    }

    private void withSessionDepth(String zoneId, Activity activity) {
        // sd is the session depth count kept per zone id in the private settings, written as a
        // decimal string.
        requestParameters.put(APS_SESSION_DEPTH_KEY,
                Integer.toString(SettingsManagerFactory.getPrivateSettingsManager(activity).getSessionDepthCount(zoneId)));
    }

    /**
     * Sends lat and lon only when the GPS provider is enabled and some provider has a last known
     * fix; it never requests a new fix. A missing location permission surfaces as
     * SecurityException and just leaves both keys out.
     */
    private void withLocationInfo(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context
                .LOCATION_SERVICE);

        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location lastKnownLocation = null;
                // Stops at the first non-null fix, so a stale GPS fix is used even when the
                // network provider has a newer one.
                for (int i = 0; lastKnownLocation == null && i < LOCATION_PROVIDERS.length; i++) {
                    String providerName = LOCATION_PROVIDERS[i];
                    lastKnownLocation = locationManager.getLastKnownLocation(providerName);
                }

                if (lastKnownLocation != null) {
                    requestParameters.put(APS_LATITUDE_KEY, Double.toString(lastKnownLocation
                            .getLatitude()));
                    requestParameters.put(APS_LONGITUDE_KEY, Double.toString(lastKnownLocation
                            .getLongitude()));
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Failed to retrieve GPS location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to retrieve GPS location: device has no GPS provider.");
        } catch(Exception e) {
            Log.e(TAG, "Unexpected error occured during location detecting: ", e);
        }

    }

    /**
     * nw is "2" when Wi-Fi is connected, otherwise "1" when mobile data is connected, otherwise
     * "0". Wi-Fi wins when both are up.
     */
    private void withNetworkParameters(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context
                .CONNECTIVITY_SERVICE);

        String connectionTypeValue;

        // Like the mobile branch, this result is null-checked.
        NetworkInfo wifiNetworkInfoState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfoState != null && wifiNetworkInfoState.isConnected()) {
            connectionTypeValue = "2";
        } else {
            NetworkInfo mobileNetworkInfoState = cm.getNetworkInfo(ConnectivityManager
                    .TYPE_MOBILE);
            if (mobileNetworkInfoState != null && mobileNetworkInfoState.isConnected()) {
                connectionTypeValue = "1";
            } else {
                connectionTypeValue = "0";
            }
        }

        requestParameters.put(APS_NETWORK_PROVIDER_INFO_KEY, connectionTypeValue);
    }

    /**
     * Copies every caller option into the map, replacing any key already set, including ones
     * computed at init such as verify. A null map makes putAll throw NullPointerException.
     */
    public AdRequestBuilder withAdOptions(Map<String, String> adOptions) {
        requestParameters.putAll(adOptions);
        return this;
    }

    public AdRequestBuilder withOrientationInfoParameters(int parentOrientation) {

        String orientationValue;
        // Only ORIENTATION_LANDSCAPE gives "l"; portrait, square and undefined all give "p".
        if (parentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationValue = APS_REQUEST_ORIENTATION_LANDSCAPE_VALUE;
        } else {
            orientationValue = APS_REQUEST_ORIENTATION_PORTRAIT_VALUE;
        }

        requestParameters.put(APS_REQUEST_ORIENTATION_KEY, orientationValue);
        return this;
    }

    /**
     * Marks the request as accepting VAST and voxel creatives with a fixed voxel version. zoneType
     * is stored as given, so a null leaves a null value under zone_type.
     */
    public AdRequestBuilder withAdConfigurationParameters(String zoneType) {
        requestParameters.put(APS_VAST_KEY, "1");
        requestParameters.put(APS_VOXEL_VERSION_KEY, "3.1.2");
        requestParameters.put(APS_ZONE_TYPE_KEY, zoneType);
        requestParameters.put(APS_VOXEL_SUPPORT_KEY, "1");
        return this;
    }

    /**
     * sub8 is set to "1" only for precache requests. Passing false adds nothing and does not
     * remove a value set by an earlier call.
     */
    public AdRequestBuilder withPrecache(boolean isPrecache) {
        if (isPrecache) {
            requestParameters.put(APS_SUB_PARAMETER_KEY, "1");
        }
        return this;
    }

    /**
     * Stored in decimal, so 180 becomes "180".
     */
    public AdRequestBuilder withLatency(long latency) {
        requestParameters.put(APS_NETWORK_LATENCY_KEY, String.valueOf(latency));
        return this;
    }

    /**
     * Splitting on commas and joining again drops trailing empty entries: "a,b,," is sent as
     * "a,b", while ",," splits to an empty array and sets no keywords key. Null or empty input
     * also leaves the key out.
     */
    public AdRequestBuilder withKeywords(String keywordsField) {
        String[] keywordArray = null;
        if (keywordsField != null && !keywordsField.isEmpty()) {
            keywordArray = keywordsField.split(",");
        }

        if (keywordArray != null && keywordArray.length > 0) {
            requestParameters.put(APS_KEYWORDS_KEY, TextUtils.join(",", keywordArray));
        }
        return this;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of data's bytes in the platform default charset,
     * or null if MD5 is unavailable.
     */
    private String encodeMD5(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bEncrypted = digest.digest(data.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bEncrypted.length; i++) {
                // OR-ing in 0x100 forces three hex digits, so substring(1, 3) keeps two with any
                // leading zero. Byte 0x0A gives "10a" and then "0a"; byte -1 gives 0x1FF, "1ff"
                // and then "ff".
                sb.append(Integer.toHexString((bEncrypted[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
