/*
 * Static helpers that use Unity's current activity as their Android context. They cover country
 * code and user agent lookup, opening settings screens, permission checks, SDK and device-type
 * checks, shared preferences, advertising identifiers, window insets and forced debug crashes.
 * Strings passed to or from Unity are UTF-8 text carried as Base64 through EncodeStringForUnity
 * and DecodeStringFromUnity. Some methods return null or false when there is no current activity,
 * while others dereference it directly. The device advertising ID is fetched on a worker thread
 * into static fields; the getters read those fields and a Unity message announces when the fetch
 * ends.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class SFLUtils
{
    private static final String TAG = "SFLUtils";

    /**
     * This may be null; HasPermission and the shared-preference helpers check for that.
     */
    public static Context GetContext()
    {
        return UnityPlayer.currentActivity;
    }

    public static Activity GetCurrActivity()
    {
        return UnityPlayer.currentActivity;
    }

    /**
     * By default the telephony sources are tried before the locale.
     */
    public static String GetUserCountryCode() { return GetUserCountryCode(false); }
    /**
     * Lookup order is SIM country, then network country (skipped for CDMA phones), then the
     * default locale. Results are uppercased with a fixed locale, so "us" becomes "US".
     */
    public static String GetUserCountryCode(boolean forceLocaleOnly)
    {
        if(!forceLocaleOnly)
        {
            try
            {
                // Try to get country code from telephony manager since locale could have an international country code
                TelephonyManager telephonyManager = (TelephonyManager) GetContext().getSystemService(Context.TELEPHONY_SERVICE);

                // SIM country is first, then network country.
                String countryCode = telephonyManager.getSimCountryIso();

                // The length check rejects empty or malformed values so the next source is tried.
                if (countryCode != null && countryCode.length() == 2) return countryCode.toUpperCase(Locale.US);
                else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
                {
                    countryCode = telephonyManager.getNetworkCountryIso();

                    if (countryCode != null && countryCode.length() == 2) return countryCode.toUpperCase(Locale.US);
                }
            } catch (Throwable t)
            {
            }
        }

        // Reached when forceLocaleOnly is set, when telephony gives no two-letter code, or when
        // telephony throws. The locale may have no country, which gives "" here rather than null.
        String countryCode = Locale.getDefault().getCountry();

        if(countryCode != null)
            return countryCode.toUpperCase(Locale.US);
        else
            return null;
    }

    public static String GetUserAgentString()
    {
        Context context = GetContext();

        // API 17 and later have a public call for the default user agent. Older versions try the
        // hidden WebSettings constructor by reflection first.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            return GetUserAgentString(context);

        String userAgent;

        try
        {
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try
            {
                userAgent = constructor.newInstance(context, null).getUserAgentString();
            }
            finally
            {
                // Restores the constructor's accessibility whether or not the call succeeded.
                constructor.setAccessible(false);
            }
        }
        catch (Exception e)
        {
            // If reflection fails for any reason, a WebView is created just to read its settings.
            userAgent = new WebView(context).getSettings().getUserAgentString();
        }

        return userAgent;
    }

    public static String GetUserAgentString(Context context)
    {
        return WebSettings.getDefaultUserAgent(context);
    }

    public static void OpenAppSettingsPage()
    {
        Intent i = new Intent();
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI pointing at this app opens its details page.
        i.setData(Uri.fromParts("package", GetContext().getPackageName(), null));
        GetContext().startActivity(i);
    }

    public static void OpenAppNotificationsPage()
    {
        // Below API 22 this falls back to the general app details page.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            Activity activity = GetCurrActivity();

            final Intent intent = new Intent();

            // API 26 and later take the package under the public extra key. Below that, inside
            // this block, the app_package and app_uid extras are used.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1)
            {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
            }
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
            }
            else
            {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
            }

            activity.startActivity(intent);
        }
        else
        {
            OpenAppSettingsPage();
        }
    }

    public static boolean HasPermission(String permission)
    {
        // Returns false when there is no current activity.
        if(GetContext() == null) return false;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return ActivityCompat.checkSelfPermission(GetContext(), permission) == PackageManager.PERMISSION_GRANTED;
        else
            return GetContext().getPackageManager().checkPermission(permission, GetContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean ShouldAskForPermission(String permission)
    {
        // True only when the system says a rationale should be shown. It is always false below API
        // 23 or without a context.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && GetContext() != null)
            return GetCurrActivity().shouldShowRequestPermissionRationale(permission);
        else
            return false;
    }

    // Return the target SDK version of the app. Returns current SDK version on error.
    public static int GetTargetSDKVersion()
    {
        // Starts with the running SDK so a lookup failure returns that value.
        int version = Build.VERSION.SDK_INT;

        try
        {
            final PackageInfo info = GetContext().getPackageManager().getPackageInfo(GetContext().getPackageName(), 0);
            version = info.applicationInfo.targetSdkVersion;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e.toString());
        }

        return version;
    }

    public static int RoundUpToNextPowerOf2(int i)
    {
        // Uses the ceiling of log base 2 as a shift. For example, 5 gives log2 ≈ 2.32, rounded up
        // to 3, so 8; 100 gives about 6.64, so 128; 1 gives 1.
        return 1 << (int)Math.ceil(Math.log(i) / Math.log(2.0));
    }

    /**
     * Halves size with integer division and doubles factor until size is at or below maxReal.
     * Example: size 1000, maxReal 300 gives 500 (factor 2), then 250 (factor 4), and returns 4.
     * The zero check ends the loop when maxReal is negative.
     */
    public static int GetResampleFactor(int size, int maxReal)
    {
        int factor = 1;

        while(size > maxReal && size != 0)
        {
            size /= 2;
            factor *= 2;
        }

        return factor;
    }

    public static String DecodeStringFromUnity(String base64Str)
    {
        try
        {
            // Invalid Base64 or a null input lands in the catch, which logs and returns "".
            byte[] data = Base64.decode(base64Str, Base64.DEFAULT);
            return new String(data, "UTF8");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception while decoding string from Unity: " + base64Str, e);
            return "";
        }
    }

    public static String EncodeStringForUnity(String normalStr)
    {
        try
        {
            byte[] bytes = normalStr.getBytes("UTF8");
            // The DEFAULT flag wraps long output with line breaks and ends it with a newline.
            // Failures log and return "".
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception while encoding string for Unity: " + normalStr, e);
            return "";
        }
    }

    /**
     * Reads the "Don't keep activities" developer setting, under the Global key on API 17 and
     * later or the System key before that. A missing setting reads as 0, so the result is false;
     * only 1 counts as on.
     */
    public static boolean IsDontKeepActivitiesOn()
    {
       int value;

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
           value = Settings.System.getInt(SFLUtils.GetContext().getApplicationContext().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        else
           value = Settings.System.getInt(SFLUtils.GetContext().getApplicationContext().getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);

        return value == 1;
    }
    
    public static boolean isDeviceGo()
  	{
    	if (android.os.Build.VERSION.SDK_INT >= 27)
    	{
    		// Below API 27 the low-RAM feature is not queried and the result is false.
    		return SFLUtils.GetContext().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_RAM_LOW);
    	}
    	
    	return false;
  	}

    public static void OpenDeveloperOptionsScreen()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        GetContext().startActivity(intent);
    }

    public static SharedPreferences GetSharedPreferences(String prefID)
    {
        // Returns null when there is no current activity.
        if(GetContext() == null) return null;
        return GetContext().getSharedPreferences(prefID, Context.MODE_PRIVATE);
    }

    public static void ClearSharedPreferences(String prefID)
    {
        if(GetContext() == null) return;
        SharedPreferences pref = GetContext().getSharedPreferences(prefID, Context.MODE_PRIVATE);
        // commit writes synchronously, unlike the apply used in SetDefaultSharedPreferencesString.
        pref.edit().clear().commit();
    }

    public static void ClearDefaultSharedPreferences()
    {
        if(GetContext() == null) return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GetContext());
        pref.edit().clear().commit();
    }

    /**
     * Returns the stored string Base64-encoded for Unity. It returns null if the key is missing,
     * the value is null, or there is no context.
     */
    public static String GetSharedPreferencesStringSanitized(String prefID, String key)
    {
        SharedPreferences pref = GetSharedPreferences(prefID);
        String value = null;

        if(pref != null)
        {
            value = pref.getString(key, null);
        }

        if(value != null)
        {
            return EncodeStringForUnity(value);
        }
        else
        {
            return null;
        }
    }

    public static void SetDefaultSharedPreferencesString(String key, String data)
    {
        if(GetContext() == null) return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GetContext());
        pref.edit().putString(key, data).apply();
    }

    public static boolean IsSoftNavigationBar()
    {
        // Returns false below API 17, before getRealSize is available.
        if (android.os.Build.VERSION.SDK_INT < 17)
        {
            return false;
        }

        Point realPoint = new Point();
        Point screenPoint = new Point();

        try
        {
            Display defaultDisplay = ((WindowManager) GetContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            defaultDisplay.getSize(screenPoint);
            defaultDisplay.getRealSize(realPoint);
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Exception checking for navigation bar", t);
        }

        boolean softbar = false;

        // If the usable size is smaller than the real size in either dimension, something like a
        // navigation bar is taking space. Example: usable 1080x1794 against real 1080x1920 gives
        // true. If the lookup threw, both points stay 0x0 and the result is false.
        if ((screenPoint.x < realPoint.x) || (screenPoint.y < realPoint.y))
        {
            softbar = true;
        }

        return softbar;
    }

    public static boolean IsRunningOnChromeOS()
    {
        try
        {
            // Three checks run in order: the ARC device-management feature, a device name matching
            // "<something>_cheets" or "cheets_<something>", and the PC feature. Any exception is
            // logged and the result is false.
            if (GetContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
            {
                return true;
            }

            if (Build.DEVICE != null)
            {
                if (Build.DEVICE.matches(".+_cheets|cheets_.+"))
                {
                    return true;
                }
            }

            if(GetContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PC))
            {
                return true;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error checking from Chrome OS", e);
        }

        return false;
    }

    public static String GetAmazonAdvertisingID()
    {
        String result = null;

        try
        {
            // Reads the "advertising_id" secure setting. The result is null when it is absent or
            // the read throws.
            result = android.provider.Settings.Secure.getString(SFLUtils.GetContext().getApplicationContext().getContentResolver(), "advertising_id");
        }
        catch(java.lang.Throwable e)
        {
        }

        return result;
    }

    public static boolean GetAmazonLimitAdTrackingPreference()
    {
        boolean result = false;
        int mwIntLimitAds = 0;

        try
        {
            // A nonzero "limit_ad_tracking" value means limited. Only a missing setting is caught,
            // and it leaves the result false.
            mwIntLimitAds = android.provider.Settings.Secure.getInt(SFLUtils.GetContext().getApplicationContext().getContentResolver(), "limit_ad_tracking");
            result = (mwIntLimitAds != 0);
        }
        catch(android.provider.Settings.SettingNotFoundException e)
        {
        }

        return result;
    }

    /**
     * The ID stays "" and the flag stays false until a fetch succeeds.
     */
    private static String deviceAdvertisingID = "";
    private static boolean limitAdTrackingEnabled = false;

    public static void RequestDeviceAdvertisingId()
    {
        // getAdvertisingIdInfo blocks, so it runs on a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(SFLUtils.GetContext());
                    deviceAdvertisingID = idInfo.getId();
                    limitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();
                }
                catch (Throwable t)
                {
                }

                // The ready message is sent even when the fetch failed, carrying whatever ID is
                // currently cached.
                SendDeviceAdvertisingIdReadyMessage();
            }
        }).start();
    }

    public static String GetDeviceAdvertisingId()
    {
        if(GetContext() == null) return null;
        // Returns the cached value, or null when there is no context. It may still be "" if
        // RequestDeviceAdvertisingId has not finished.
        return deviceAdvertisingID;
    }

    public static boolean IsLimitAdTrackingEnabled()
    {
        if(GetContext() == null) return false;
        return limitAdTrackingEnabled;
    }

    public static void SendDeviceAdvertisingIdReadyMessage()
    {
        UnityPlayer.UnitySendMessage("AnalyticsManager","OnDeviceAdvertisingId", deviceAdvertisingID);
    }

    public static void DebugCrashApp()
    {
        Log.e(TAG, "DebugCrashApp() called on Android.");

        // Crash on the UI thread.
        GetCurrActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SFLUtils.DebugCrashAndroidApp();
            }
        });
    }

    public static void DebugCrashAndroidApp()
    {
        Log.e(TAG, "DebugCrashAndroidApp() called. Forcing an index out of bounds crash.");
        int[] arr = new int[] {0};
        // Index 100 on a one-element array throws ArrayIndexOutOfBoundsException.
        Log.e(TAG, "Index out of bounds crash: " + arr[100]);
    }

    /**
     * A public cache. Once set, GetWindowInsets returns it unchanged until some code assigns the
     * field again.
     */
    public static WindowInsets currentWindowInsets;

    public static String GetWindowInsets()
    {
        // Returns null below API 28. Otherwise it reads the decor view's root insets on first use,
        // and returns "" if none are attached yet.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P)
        {
            return null;
        }
        else
        {
            if (currentWindowInsets == null)
                currentWindowInsets = GetCurrActivity().getWindow().getDecorView().getRootWindowInsets();

            return currentWindowInsets == null ? "" : currentWindowInsets.toString();
        }
    }
}
