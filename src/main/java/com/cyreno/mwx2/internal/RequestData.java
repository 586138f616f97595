/*
 * Collects request facts through a single shared instance bound to the first context passed to
 * getInstance, preferring its application context. Device and connection getters query the
 * platform on each call and fall back to null, an empty string or UNKNOWN when a query throws. The
 * user agent is read once and cached statically. Per-host device ids are kept in a private
 * preferences file keyed by host name.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.util.TimeZone;

/**
 * The app and device facts sent with each ad request, and the device ids the ad servers hand out
 * (kept per server host).
 */
public final class RequestData {

    private static final String MWXID_PREFS = "MWX2IDs";

    /**
     * Created once; later getInstance calls ignore their context argument.
     */
    private static RequestData instance;
    private static String userAgent;

    private final Context context;

    private RequestData(Context context) {
        // The application context outlives activities, so the shared instance does not keep an
        // activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized RequestData getInstance(Context context) {
        if (instance == null) {
            instance = new RequestData(context);
        }
        return instance;
    }

    /**
     * Reads the WebView user agent once, so requests look like those of the ads' web views.
     */
    public static void setUserAgent(Context context) {
        if (userAgent != null) {
            return;
        }
        try {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            userAgent = System.getProperty("http.agent");
        }
    }

    private static SharedPreferences prefs() {
        // Before getInstance has run, the context from MWXSettings is used instead. With neither
        // context, getMWXID returns null and storeMWXID does nothing.
        Context context = instance != null ? instance.context : MWXSettings.context;
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(MWXID_PREFS, Context.MODE_PRIVATE);
    }

    private static String hostOf(String host) {
        if (host == null) {
            return "";
        }
        if (host.contains("://")) {
            String h = Uri.parse(host).getHost();
            return h == null ? host : h;
        }
        return host;
    }

    // the id the server at host (a host name or a URL) gave this device, null if none yet
    public static String getMWXID(String host) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return null;
        }
        return prefs.getString(hostOf(host), null);
    }

    public static void storeMWXID(String host, String id) {
        SharedPreferences prefs = prefs();
        if (prefs == null || id == null) {
            return;
        }
        // A null id never overwrites a stored one. apply writes the file in the background, while
        // the new value is visible to reads at once.
        prefs.edit().putString(hostOf(host), id).apply();
    }

    public Context getContext() {
        return context;
    }

    public String getUserAgent() {
        // Fills the cache on first use if setUserAgent has not been called yet.
        if (userAgent == null) {
            setUserAgent(context);
        }
        return userAgent;
    }

    public String getAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // MCC + MNC
    public String getNetworkOperator() {
        try {
            String op = telephony().getNetworkOperator();
            // An empty operator string becomes null, and so does any exception.
            return (op == null || op.length() == 0) ? null : op;
        } catch (Throwable e) {
            return null;
        }
    }

    public String getNetworkOperatorName() {
        try {
            return telephony().getNetworkOperatorName();
        } catch (Throwable e) {
            return null;
        }
    }

    public String getIsoCountryCode() {
        try {
            return telephony().getNetworkCountryIso();
        } catch (Throwable e) {
            return null;
        }
    }

    // the advertising id, or "" when none is known
    public String getUserIdentifier() {
        String id = AdvertisingInfoUtil.getGoogleAdvertisingID();
        // A null from the helper becomes an empty string, so callers never see null.
        return id == null ? "" : id;
    }

    public boolean isDoNotTrack() {
        return AdvertisingInfoUtil.isLimitAdTrackingEnabled();
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceProduct() {
        return Build.PRODUCT;
    }

    public NetworkType getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NetworkType.UNKNOWN;
            }
            // Ethernet is reported as WIFI; every other connected type counts as MOBILE.
            if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkType.WIFI;
            }
            return NetworkType.MOBILE;
        } catch (Throwable e) {
            return NetworkType.UNKNOWN;
        }
    }

    private DisplayMetrics metrics() {
        // Values are read fresh on each call. Width and height are in pixels, and density is the
        // dp-to-pixel scale: at 2.0, 100 dp become 200 px.
        return context.getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    public float getDensity() {
        return metrics().density;
    }

    // "p" portrait, "l" landscape
    public String getOrientation() {
        int o = context.getResources().getConfiguration().orientation;
        // Only landscape gives "l"; portrait, undefined and any other value are reported as "p".
        return o == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p";
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getTimeZone() {
        // Returns a zone id such as "Europe/Paris", not an offset.
        return TimeZone.getDefault().getID();
    }
}
