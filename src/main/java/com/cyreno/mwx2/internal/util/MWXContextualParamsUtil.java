/*
 * Keeps per-session ad counters in static state and reads live device conditions for ad requests.
 * The counters sit in four EnumMaps keyed by AdType, guarded by the class lock through the
 * synchronized accessors; each reads 0 (or null for the domain) until set. The start time, Unity
 * flag and the two VAST values are plain statics read and written without that lock. Every device
 * probe takes a Context, catches any Throwable and answers with a fixed fallback (false, 0, -1, 2,
 * "" or an empty JSONArray), so a failing system service never reaches the caller.
 */
package com.cyreno.mwx2.internal.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The session and device context sent with every MWX2 ad request: counters per ad type (ads shown,
 * clicks, last click, last advertiser domain), the last video skip and click kind, and what the
 * device is doing (battery, audio, network, modes).
 */
public final class MWXContextualParamsUtil {

    public enum AdType { MWX_BANNER, MWX_INTERSTITIAL, MWX_REWARDED, MWX_NATIVE, NONE }

    /**
     * Set when the class is first loaded. setStartTime replaces it with a time on the
     * System.currentTimeMillis clock, which getSessionDuration subtracts from.
     */
    private static long startTime = System.currentTimeMillis();
    private static boolean isUnity;
    private static final Map<AdType, Integer> impDepth = new EnumMap<AdType, Integer>(AdType.class);
    private static final Map<AdType, Integer> clickCount = new EnumMap<AdType, Integer>(AdType.class);
    private static final Map<AdType, Integer> lastClick = new EnumMap<AdType, Integer>(AdType.class);
    private static final Map<AdType, String> lastDomain = new EnumMap<AdType, String>(AdType.class);
    /**
     * -1 means nothing has been recorded yet, both here and for lastVastClickType.
     */
    private static int lastVastSkip = -1;
    private static int lastVastClickType = -1;

    private MWXContextualParamsUtil() {
    }

    public static void setStartTime(long time) {
        startTime = time;
    }

    // seconds since the session started
    public static long getSessionDuration() {
        // Integer division truncates, so 2,999 ms gives 2; a start time in the future gives a
        // negative value.
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    public static void setIsUnity(boolean unity) {
        isUnity = unity;
    }

    public static boolean isUnity() {
        return isUnity;
    }

    public static synchronized void setImpDepth(AdType type, int depth) {
        // Overwrites the stored value, unlike incClick, which adds to its count.
        impDepth.put(type, depth);
    }

    public static synchronized int getImpDepth(AdType type) {
        Integer v = impDepth.get(type);
        return v == null ? 0 : v;
    }

    public static synchronized void incClick(AdType type) {
        // The read and the write happen under the same class lock (the nested synchronized call is
        // reentrant), so concurrent clicks are not lost. The first click on a type stores 1.
        clickCount.put(type, getClickCount(type) + 1);
    }

    public static synchronized int getClickCount(AdType type) {
        Integer v = clickCount.get(type);
        return v == null ? 0 : v;
    }

    // 1 = the last ad of this type was clicked, 0 = it was not
    public static synchronized void setLastClick(AdType type, int clicked) {
        lastClick.put(type, clicked);
    }

    public static synchronized int getLastClicked(AdType type) {
        Integer v = lastClick.get(type);
        return v == null ? 0 : v;
    }

    public static synchronized String lastDomain(AdType type) {
        // Null until setLastDomain has stored a host for this type.
        return lastDomain.get(type);
    }

    /**
     * Keeps the host of the click-through URL (a bare domain is kept as given).
     */
    public static synchronized void setLastDomain(AdType type, String url) {
        // An empty or null URL leaves the previous domain in place.
        if (url == null || url.length() == 0) {
            return;
        }
        String domain = url;
        int scheme = domain.indexOf("://");
        if (scheme >= 0) {
            domain = domain.substring(scheme + 3);
        }
        // Starting at the full length means a string with none of the four characters is kept
        // whole.
        int end = domain.length();
        for (char c : new char[] { '/', '?', '#', ':' }) {
            int i = domain.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        lastDomain.put(type, domain.substring(0, end));
    }

    public static int lastSkip() {
        return lastVastSkip;
    }

    public static void setLastVastSkip(int skip) {
        lastVastSkip = skip;
    }

    public static int lastVastClickType() {
        return lastVastClickType;
    }

    public static void setLastVastClickType(int type) {
        lastVastClickType = type;
    }

    // bytes
    public static long getTotalInternalMemorySize() {
        try {
            // Measures the filesystem holding the data directory. The counts are multiplied as
            // longs, so large volumes do not overflow int.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Throwable e) {
            return 0;
        }
    }

    // bytes
    public static long getAvailableInternalMemorySize() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Counts only the blocks available to the app, which can be fewer than the free
            // blocks.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Throwable e) {
            return 0;
        }
    }

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static boolean isHeadsetPluggedIn(Context context) {
        try {
            AudioManager am = audio(context);
            // AudioManager.getDevices exists from API 23; older devices fall back to the two
            // on/off queries below.
            if (Build.VERSION.SDK_INT >= 23) {
                for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    int t = device.getType();
                    // Only these four output kinds count; Bluetooth SCO, USB devices, HDMI and the
                    // speaker do not.
                    if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        return true;
                    }
                }
                return false;
            }
            return am.isWiredHeadsetOn() || am.isBluetoothA2dpOn();
        } catch (Throwable e) {
            return false;
        }
    }

    private static Intent battery(Context context) {
        // Passing a null receiver registers nothing and returns the last sticky battery broadcast,
        // or null if there is none.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    // 0..100, -1 when unknown
    public static int getBatteryPercentage(Context context) {
        try {
            Intent status = battery(context);
            if (status == null) {
                return -1;
            }
            int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Guards against missing extras and a zero scale before dividing. For example, level
            // 37 with scale 50 gives round(74.0) = 74.
            if (level < 0 || scale <= 0) {
                return -1;
            }
            return Math.round(level * 100f / scale);
        } catch (Throwable e) {
            return -1;
        }
    }

    public static boolean isDeviceCharging(Context context) {
        try {
            Intent status = battery(context);
            if (status == null) {
                return false;
            }
            int s = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging; a missing status reads -1 and gives false.
            return s == BatteryManager.BATTERY_STATUS_CHARGING || s == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isDeviceInPowerSaveMode(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isPowerSaveMode();
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isDeviceNightModeEnabled(Context context) {
        try {
            // Masks uiMode down to its night bits, so other mode flags such as the UI type do not
            // affect the result.
            int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return mode == Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isInAirplaneMode(Context context) {
        try {
            // The setting defaults to 0 (off) when absent.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isInDoNotDisturbNode(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Filters above INTERRUPTION_FILTER_ALL (priority, alarms, none) count as Do Not
            // Disturb; ALL itself and the unknown value 0 do not.
            return nm != null && nm.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
        } catch (Throwable e) {
            return false;
        }
    }

    // 0 = silent, 1 = vibrate, 2 = normal
    public static int getRingMuteStatus(Context context) {
        try {
            // The ringer mode constants are 0, 1 and 2, matching the scale above directly; normal
            // (2) is the fallback.
            return audio(context).getRingerMode();
        } catch (Throwable e) {
            return 2;
        }
    }

    // the mobile radio technology ("lte", "umts", ...), "" when unknown
    public static String radio(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service (a null manager) or any exception from the query also
            // gives "".
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_NR: return "nr";
                case TelephonyManager.NETWORK_TYPE_LTE: return "lte";
                // The HSPA family and UMTS share the label "umts"; CDMA, EVDO and 1xRTT share
                // "cdma".
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS: return "umts";
                case TelephonyManager.NETWORK_TYPE_EDGE: return "edge";
                case TelephonyManager.NETWORK_TYPE_GPRS: return "gprs";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_1xRTT: return "cdma";
                // Unlisted types, including the unknown type, give "".
                default: return "";
            }
        } catch (Throwable e) {
            return "";
        }
    }

    // "wifi", "cellular", "ethernet" or "" when offline or unknown
    public static String networkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that exists but is not connected is reported as offline.
            if (info == null || !info.isConnected()) {
                return "";
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI: return "wifi";
                case ConnectivityManager.TYPE_MOBILE: return "cellular";
                case ConnectivityManager.TYPE_ETHERNET: return "ethernet";
                // Other transports, such as VPN or Bluetooth, give "".
                default: return "";
            }
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Shared by the three audio lists; any kind not listed here becomes "other".
     */
    private static String deviceName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "mic";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "wiredheadset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wiredheadphones";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bluetootha2dp";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bluetoothsco";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "usbheadset";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "usbdevice";
            case AudioDeviceInfo.TYPE_HDMI: return "hdmi";
            default: return "other";
        }
    }

    private static AudioDeviceInfo[] devices(Context context, int flags) {
        // Below API 23 the device list is empty, so all three audio lists return an empty array
        // there.
        if (Build.VERSION.SDK_INT < 23) {
            return new AudioDeviceInfo[0];
        }
        return audio(context).getDevices(flags);
    }

    // names of the output devices
    public static JSONArray getAudioOutputs(Context context) {
        JSONArray result = new JSONArray();
        try {
            // If an exception stops the loop, names already added stay in the returned array.
            for (AudioDeviceInfo d : devices(context, AudioManager.GET_DEVICES_OUTPUTS)) {
                CharSequence name = d.getProductName();
                // Uses the device's product name when it has one, otherwise the kind name from
                // deviceName.
                result.put(name != null ? name.toString() : deviceName(d.getType()));
            }
        } catch (Throwable e) {
            // none known
        }
        return result;
    }

    // kinds of the output devices
    public static JSONArray getAudioOutputTypes(Context context) {
        JSONArray result = new JSONArray();
        try {
            for (AudioDeviceInfo d : devices(context, AudioManager.GET_DEVICES_OUTPUTS)) {
                result.put(deviceName(d.getType()));
            }
        } catch (Throwable e) {
            // none known
        }
        return result;
    }

    // kinds of the input devices
    public static JSONArray getAudioInputTypes(Context context) {
        JSONArray result = new JSONArray();
        try {
            // Same as the output lists but with GET_DEVICES_INPUTS, so microphones appear here.
            for (AudioDeviceInfo d : devices(context, AudioManager.GET_DEVICES_INPUTS)) {
                result.put(deviceName(d.getType()));
            }
        } catch (Throwable e) {
            // none known
        }
        return result;
    }
}
