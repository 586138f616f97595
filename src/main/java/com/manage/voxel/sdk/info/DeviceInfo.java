/*
 * Collects device details once into a static cached instance and turns them into JSON.
 * getCurrentDevice fills the instance on its first call with a non-null context, reading build
 * properties, locale and display metrics and classifying the device as phone or tablet; later
 * calls return the same object and ignore their argument. initializeDeviceId adds an identifier to
 * that same instance, preferring an advertising ID looked up by reflection and falling back to the
 * Android ID. getDeviceInfoJSON and getEnvInfoJSON read the cached fields, and the latter
 * refreshes the identifier each time.
 */
package com.manage.voxel.sdk.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.manage.voxel.sdk.utils.LogHelper;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private static final boolean PREROLL_ANIM_NATIVELY = true;
    private static final String STORE = "google_play";
    /**
     * Diagonal size in inches above which a large-layout screen counts as a tablet; the check in
     * getCurrentDevice uses the same value as a literal.
     */
    public static final float TABLET_SIZE = 6.5f;
    private static final String TAG = DeviceInfo.class.getSimpleName();
    /**
     * The single cached instance is never reset, so screen size and locale reflect the first call.
     */
    private static DeviceInfo deviceInfo;
    private String deviceId;
    private String deviceIdType;
    private FormFactor formFactor;
    private String locale;
    private String manufacturer;
    private String model;
    private String name;
    private String platform;
    private String platformVersion;
    private int screenHeight;
    private int screenWidth;

    /**
     * serverValue is what getDeviceInfoJSON sends as form_factor: 1 for PHONE, 2 for TABLET.
     */
    public enum FormFactor {
        PHONE(1),
        TABLET(2);
        
        int serverValue;

        private FormFactor(int val) {
            this.serverValue = val;
        }

        public int getServerValue() {
            return this.serverValue;
        }
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    private DeviceInfo() {
    }

    public static DeviceInfo getCurrentDevice(Context context) {
        DeviceInfo deviceInfo;
        if (DeviceInfo.deviceInfo != null) {
            deviceInfo = DeviceInfo.deviceInfo;
        } else if (context == null) {
            deviceInfo = null;
        } else {
            boolean xlarge;
            boolean large;
            deviceInfo = new DeviceInfo();
            DeviceInfo.deviceInfo = deviceInfo;
            deviceInfo.platform = "android";
            deviceInfo.platformVersion = Build.VERSION.RELEASE;
            deviceInfo.manufacturer = Build.MANUFACTURER;
            deviceInfo.model = Build.MODEL;
            deviceInfo.locale = Locale.getDefault().toString();
            // Avoids repeating the maker: with maker Acme, model "Acme X1" stays "Acme X1", while
            // model "X1" becomes "Acme X1".
            if (deviceInfo.model.startsWith(deviceInfo.manufacturer)) {
                deviceInfo.name = deviceInfo.model;
            } else {
                deviceInfo.name = new StringBuilder(String.valueOf(deviceInfo.manufacturer)).append(" ").append(deviceInfo.model).toString();
            }
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) context.getSystemService("window");
            manager.getDefaultDisplay().getMetrics(metrics);
            // Only the low four bits of screenLayout are compared; a value of 4 sets the xlarge
            // flag and 3 sets the large flag.
            if ((context.getResources().getConfiguration().screenLayout & 15) == 4) {
                xlarge = true;
            } else {
                xlarge = false;
            }
            if ((context.getResources().getConfiguration().screenLayout & 15) == 3) {
                large = true;
            } else {
                large = false;
            }
            deviceInfo.screenWidth = metrics.widthPixels;
            deviceInfo.screenHeight = metrics.heightPixels;
            deviceInfo.formFactor = FormFactor.PHONE;
            // An xlarge screen is always a tablet; a large one is a tablet only if its diagonal in
            // inches, the pixel diagonal divided by densityDpi, exceeds 6.5. Example: 1200 by 1920
            // at 320 dpi gives about 2264 / 320 ≈ 7.1, so TABLET.
            if (xlarge) {
                deviceInfo.formFactor = FormFactor.TABLET;
            } else if (large && Math.sqrt((double) ((metrics.widthPixels * metrics.widthPixels) + (metrics.heightPixels * metrics.heightPixels))) / ((double) metrics.densityDpi) > 6.5d) {
                deviceInfo.formFactor = FormFactor.TABLET;
            }
        }
        return deviceInfo;
    }

    /**
     * context must be non-null. The result follows screen shape: a height greater than the width
     * gives PORTRAIT, and a width greater than the height gives LANDSCAPE. Only a square screen
     * depends on rotation, giving LANDSCAPE for 0 or 2 and PORTRAIT for 1 or 3, and any other
     * rotation value gives LANDSCAPE.
     */
    public static Orientation getCurrentOrientation(Context context) {
        Orientation orientation;
        WindowManager manager = (WindowManager) context.getSystemService("window");
        int rotation = manager.getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Rotation and screen shape together tell whether the device's natural orientation is portrait.
        if (((rotation == 0 || rotation == 2) && height > width)
                || ((rotation == 1 || rotation == 3) && width > height)) {
            switch (rotation) {
                case 0:
                case 2:
                    orientation = Orientation.PORTRAIT;
                    break;
                case 1:
                case 3:
                    orientation = Orientation.LANDSCAPE;
                    break;
                default:
                    orientation = Orientation.PORTRAIT;
                    break;
            }
        } else {
            switch (rotation) {
                case 0:
                case 2:
                    orientation = Orientation.LANDSCAPE;
                    break;
                case 1:
                case 3:
                    orientation = Orientation.PORTRAIT;
                    break;
                default:
                    orientation = Orientation.LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

    /**
     * Any failure in the reflective lookup, or a null result, leaves usingAdvertisingId false, so
     * the Android ID from secure settings is used; a missing class is logged as a warning and
     * other exceptions as errors.
     */
    public static void initializeDeviceId(Context context) {
        DeviceInfo info = getCurrentDevice(context);
        boolean usingAdvertisingId = false;
        try {
            // Looked up by name so the code runs without that library on the classpath; the static
            // method is invoked with a null target.
            Class<?> clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method adInfoMethod = clazz.getMethod("getAdvertisingIdInfo", new Class[]{Context.class});
            Object adInfo = adInfoMethod.invoke(null, new Object[]{context});
            if (adInfo != null) {
                String deviceId = (String) adInfo.getClass().getMethod("getId", new Class[0]).invoke(adInfo, new Object[0]);
                info.deviceId = deviceId;
                info.deviceIdType = "google_play_advertising_id";
                usingAdvertisingId = true;
            }
        } catch (ClassNotFoundException e) {
            LogHelper.w(TAG, "Could not retrieve AdvertisingId - necessary class not found.");
        } catch (Exception e2) {
            LogHelper.e(TAG, "Exception retrieving AdvertisingId", e2);
        }
        if (!usingAdvertisingId) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            info.deviceId = androidId;
            info.deviceIdType = "android_id";
        }
    }

    public String getName() {
        return this.name;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getModel() {
        return this.model;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    public FormFactor getFormFactor() {
        return this.formFactor;
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getPlatformVersion() {
        return this.platformVersion;
    }

    public String getLocale() {
        return this.locale;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getDeviceIdType() {
        return this.deviceIdType;
    }

    public String getStore() {
        return STORE;
    }

    /**
     * Returns null if a put fails; the renderNatively flag is copied to three keys, and
     * form_factor carries the enum's server value.
     */
    public static JSONObject getDeviceInfoJSON(Context context, boolean renderNatively) {
        DeviceInfo devInfo = getCurrentDevice(context);
        JSONObject result = new JSONObject();
        try {
            result.put("device_name", devInfo.getName());
            result.put("device_manufacturer", devInfo.getManufacturer());
            result.put("device_model", devInfo.getModel());
            result.put("screen_width", devInfo.getScreenWidth());
            result.put("screen_height", devInfo.getScreenHeight());
            result.put("form_factor", devInfo.getFormFactor().getServerValue());
            result.put("platform", devInfo.getPlatform());
            result.put("platform_version", devInfo.getPlatformVersion());
            result.put("version", "3.1.2");
            result.put("locale", devInfo.getLocale());
            // Computed afresh on each call rather than cached, so it reflects the current rotation
            // and metrics.
            result.put("orientation", getCurrentOrientation(context));
            result.put("store", devInfo.getStore());
            result.put("can_render_natively", renderNatively);
            result.put("preroll_anim_natively", renderNatively);
            result.put("use_rtp_stack", renderNatively);
            return result;
        } catch (JSONException e) {
            LogHelper.e(TAG, "Error generating JSON Device Info.", e);
            return null;
        }
    }

    /**
     * Calls initializeDeviceId every time, so the identifier is looked up again; devInfo is the
     * same cached instance, so it sees the new values.
     */
    public static JSONObject getEnvInfoJSON(Context context) {
        DeviceInfo devInfo = getCurrentDevice(context);
        initializeDeviceId(context);
        JSONObject result = new JSONObject();
        try {
            result.put("device_id", devInfo.getDeviceId());
            result.put("device_id_type", devInfo.getDeviceIdType());
            // Read from the context, not from the cached instance.
            result.put("bundle_id", context.getPackageName());
            return result;
        } catch (JSONException e) {
            LogHelper.e(TAG, "Error generating JSON Env Info.", e);
            return null;
        }
    }
}
