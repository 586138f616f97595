package com.manage.voxel.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.manage.voxel.sdk.bridge.JavascriptBridge;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionMetricsHandler {
    public static synchronized SessionMetricsHandler getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new SessionMetricsHandler(context);
        }
        return sInstance;
    }

    /**
     * Start fetching metrics, this will reset the metrics.
     */
    public void start() {
        mTouchCount = 0;
        mFrameCount = 0;
        mFecRecoveryCount = 0;
        // -1 marks "not yet reported"; setFecRecoveryPercent keeps the first value set after this.
        mFecRecoveryPercent = -1.0f;
    }

    /**
     * Increment touch count by one.
     */
    public void incrTouchCount() {
        // Not synchronized; calls from several threads can lose increments.
        mTouchCount++;
    }

    /**
     * Increment frame count by 1
     */
    public void incrFrameCount() {
        mFrameCount++;
    }

    public long getTouchCount() {
        return mTouchCount;
    }

    public long getFrameCoutn() {
        return mFrameCount;
    }

    /**
     * Set the number of times the FEC has been used to recover lost packets.
     * This can be called at any time but only the first non-zero value reported
     * after start() is kept.
     * @param count recovery count
     */
    public void setFecRecoveryCount(int count) {
        // The count is taken only while it is still 0, so a report of 0 does not block a later
        // non-zero value.
        if (mFecRecoveryCount == 0) {
            mFecRecoveryCount = count;
        }
    }

    /**
     * Set percentage of missing packets that were recovered.
     * Only the first value reported after start() is kept.
     * @param percent recovery percentage
     */
    public void setFecRecoveryPercent(float percent) {
        // Exact float comparison works here because the field holds exactly -1.0f until first set.
        if (mFecRecoveryPercent == -1.0f) {
            mFecRecoveryPercent = percent;
        }
    }

    public void report() {
        JSONObject metricsJSON = new JSONObject();
        try {
            // Null when there is no active network; JSONObject.put with a null value removes the
            // key, so "connectivity" is left out.
            metricsJSON.put("connectivity", getConnectivityType());
            metricsJSON.put("num_touches", getTouchCount());
            metricsJSON.put("frames", getFrameCoutn());
            metricsJSON.put("fec_recovery_count", mFecRecoveryCount);
            metricsJSON.put("fec_recovery_percent", mFecRecoveryPercent);
            metricsJSON.put("device_type", "android");
            metricsJSON.put("device_os", Build.VERSION.RELEASE);
            metricsJSON.put("device_name", mDeviceName);
            metricsJSON.put("device_uuid", mDeviceId);
        } catch (JSONException e) {}

        JavascriptBridge.getInstance().reportSessionMetrics(metricsJSON);
    }

    /**
     * Gets connectivity type reported by the system plus subtype for WiFi or Mobile data.
     * @return type name, optionally followed by "-" and the subtype, or null if there is no active network
     */
    public String getConnectivityType() {
        String retVal = null;
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            retVal = null;
        } else {
            retVal = netInfo.getTypeName();
            String subtype = netInfo.getSubtypeName();
            // e.g. "MOBILE" with subtype "LTE" gives "MOBILE-LTE"; an empty subtype adds nothing.
            if (subtype != null && !subtype.isEmpty()) {
                retVal += "-" + subtype;
            }
        }
        return retVal;
    }

    public String getLocalIpAddress() {
        try {
            // Returns the first non-loopback address found, IPv4 or IPv6, in the order the system
            // lists interfaces.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr != null && enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Could not get device's ip address.", e);
        }

        return null;
    }

    private SessionMetricsHandler(Context context) {
        mContext = context;
        mDeviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Device information
        String rawDeviceModel = android.os.Build.MODEL;
        String rawDeviceManufacturer = android.os.Build.MANUFACTURER;
        // Avoids repeating the maker when the model already starts with it; e.g. maker "Google"
        // and model "Pixel 5" give "Google Pixel 5".
        if (rawDeviceModel.startsWith(rawDeviceManufacturer)) {
            mDeviceName = rawDeviceModel;
        } else {
            mDeviceName = rawDeviceManufacturer + " " + rawDeviceModel;
        }
    }

    private final String mDeviceId;
    private final String mDeviceName;

    private long mTouchCount;
    private long mFrameCount;
    private int mFecRecoveryCount;
    private float mFecRecoveryPercent;
    public static SessionMetricsHandler sInstance = null;

    private final Context mContext;
    private static final String TAG = SessionMetricsHandler.class.getSimpleName();
}
