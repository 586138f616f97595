package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks  {
	public static boolean logging;			// write to log or not

	// references to main components
	protected Activity activity;					// activity that created the controller
	protected Handler handler;						// handler for current activity
	protected MWAdNetAdapter backupSource;			// backup source
	protected ArrayList<MWAdNetAdapter> backups;	// backup adapters
	private ArrayList<MWAdNetAdapter> sources;		// list of sources currently running
	private HashMap<String,MWAdNetAdapter> sourcesByName;	// keyed list of sources running

	// configuration information
	public StringBuffer configError;			// list of configuration errors
	public StringBuffer criticalError;			// list of critical errors	
	private boolean alertOnErrors;				// if true, errors are also displayed as alerts
	protected boolean noSupportAlert;			// if true, disable alerts about missing library
	protected String carrierName;				// mobile phone network carrier
	private boolean allowDemoAds;				// if demographics ads allowed
	protected boolean subjectToGDPR;			// controls whether we need to ask server if GDPR applies
	protected boolean consentObtained;			// if UMP sdk reports consent received
	protected boolean supportV4;				// if android support library v4 is available
	protected boolean supportV7Recycler;		// if android support library v7 recycler view is available
	protected HashMap<String, String> disabledNets;
	protected boolean testMode;					// switch for testing
	private boolean activityActive;				// ourActivity has been activated
	protected boolean limitAdTrackingSet;		// true if the check for limit ad tracking has been done

	// RapidAds
	private boolean rapidAdInit;				// rapid ad source has been started
	public int rapidAdDelay;					// first ad delay
	
	// internal ads
	private ArrayList<String> internalCreative;
	private ArrayList<String> internalCreativeLandscape;
	private ArrayList<String> internalCreativeTablet;
	private ArrayList<String> internalCreativeTabletLandscape;
	private ArrayList<String> newInternalClickURL;
	private ArrayList<String> newInternalAltClickURL;
	private ArrayList<String> newInternalKochavaURL;
	private ArrayList<String> newInternalImpressionURL;
	private boolean newStyleInternalAd;
	
	private ArrayList<String> internalVideoCreative;
	private ArrayList<String> internalVideoClickURL;
	private ArrayList<String> internalVideoKochavaURL;
	private ArrayList<String> internalVideoImpressionURL;
	private int internalVideoNbr;
	
	public Activity currentActivity;			// last activity started

	protected MWAmazonBidderAdapter amazonBidderAdapter;
	protected int deadmanTime;
	
	/**
	 * Get the carrier name
	 */
	private void getCarrierName(Context cx) {
		try {
			TelephonyManager tm = (TelephonyManager) cx.getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = tm.getSimOperatorName();
			// The network operator name is the fallback when the SIM gives no name. Any exception
			// leaves carrierName unchanged.
			if (carrierName == null || carrierName.length() == 0)
				carrierName = tm.getNetworkOperatorName();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}
	
	/**
	 * Ensure that android support libraries are available
	 */
	private void testForSupportV4() {
		
		try {
			LocalBroadcastManager.getInstance(activity);
			supportV4 = true;
		} catch (Throwable tr) {
			logCriticalError("*** android support v4 is missing", tr);
			supportV4 = false;
			// An alert is shown only when missing-library alerts are not suppressed and BuildType
			// is not 1. The critical error is logged either way.
			if (!noSupportAlert && AdControl2.BuildType != 1)
				errorAlert("The Android support V4 library is missing");
		}
	}
	
	private void testForSupportV7Recycler() {
	
		try {
			/* fails at runtime if the recyclerview library is missing or too old */
			new PagerSnapHelper();
			supportV7Recycler = true;
		} catch (Throwable tr) {
			logCriticalError("*** android support recyclerview is missing or too low of a version", tr);
			supportV7Recycler = false;
			if (!noSupportAlert && AdControl2.BuildType != 1)
				errorAlert("The Android support recyclerview library is missing or not version 25.1.0 or later");
		}
	}
	
	/**
	 * Determine whether Demographic Ads are allowed
	 */	
	protected void allowDemographicAds() {
		// Demographic ads are blocked only when GDPR applies and consent is missing. They are
		// allowed in every other case.
		if (subjectToGDPR && !consentObtained)
			allowDemoAds = false;
		else
			allowDemoAds = true;	
	}

	/**
	 * Load configuration information for internal ads
	 */	
	private void initNewStyleInternalAds() {
		
		// This is cleared first, so a missing asset (open throws) or a missing "ads" array leaves
		// new-style internal ads off.
		newStyleInternalAd = false;
		try {
			InputStream is = activity.getAssets().open("mwinternalads.json");
			if (is == null)
				return;
			
			String jsonString = AdParams2.getJSONString(is);
		
			// parse json array of ads
			JSONObject jo = new JSONObject(jsonString);
			is.close();		
			JSONArray ads = jo.getJSONArray("ads");
			if (ads == null) {
				log("cannot find ads element in mwinternalads.json");
				return;
			}

			internalCreative = new ArrayList<String>();
			internalCreativeLandscape = new ArrayList<String>();
			internalCreativeTablet = new ArrayList<String>();
			internalCreativeTabletLandscape = new ArrayList<String>();
			newInternalClickURL = new ArrayList<String>();
			newInternalAltClickURL = new ArrayList<String>();
			newInternalKochavaURL = new ArrayList<String>();
			newInternalImpressionURL = new ArrayList<String>();
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);

				// creative is required in practice. When lcreative, creativeTablet or
				// lcreativeTablet is absent, getString("creative") throws, the outer catch clears
				// newStyleInternalAd, and the lists stay partially filled.
				if (ad.has("creative"))
					internalCreative.add(ad.getString("creative"));
				
				if (ad.has("lcreative"))
					internalCreativeLandscape.add(ad.getString("lcreative"));
				else
					internalCreativeLandscape.add(ad.getString("creative"));

				if (ad.has("creativeTablet"))
					internalCreativeTablet.add(ad.getString("creativeTablet"));
				else
					internalCreativeTablet.add(ad.getString("creative"));
				
				if (ad.has("lcreativeTablet"))
					internalCreativeTabletLandscape.add(ad.getString("lcreativeTablet"));
				else
					internalCreativeTabletLandscape.add(ad.getString("creative"));
				
				if (ad.has("clickurl"))
					newInternalClickURL.add(ad.getString("clickurl"));
				
				// Optional URLs get an empty string when absent. This keeps these lists
				// index-aligned with the ads array, one entry per ad.
				try {
					newInternalAltClickURL.add(ad.getString("altclickurl"));
				} catch (JSONException e1) {
					newInternalAltClickURL.add("");
				}
				
				try {
					newInternalKochavaURL.add(ad.getString("kochavaurl"));
				} catch (JSONException e1) {
					newInternalKochavaURL.add("");
				}
				
				try {
					newInternalImpressionURL.add(ad.getString("impurl"));
				} catch (JSONException e1) {
					newInternalImpressionURL.add("");
				}
				
			}
			
			// This is set only after every ad parsed. Any exception leaves it false, and the lists
			// that were allocated may hold a partial set.
			newStyleInternalAd = true;
			
		} catch (Throwable tr) {
			newStyleInternalAd = false;
			return;
		}				
	}

	/**
	 * Read list of videos and impression url for self-promotional videos
	 */
	private void initInternalVideoAds() {
		
		try {
			InputStream is = activity.getAssets().open("mwinternalvideo.json");
			if (is == null)
				return;
			
			String jsonString = AdParams2.getJSONString(is);
		
			// parse json array of ads
			JSONObject jo = new JSONObject(jsonString);
			is.close();		
			JSONArray ads = jo.getJSONArray("videos");
			if (ads == null) {
				log("cannot find video elements in mwinternalvideo.json");
				return;
			}

			internalVideoCreative = new ArrayList<String>();
			internalVideoClickURL = new ArrayList<String>();
			internalVideoKochavaURL = new ArrayList<String>();
			internalVideoImpressionURL = new ArrayList<String>();
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);

				if (ad.has("creative"))
					internalVideoCreative.add(ad.getString("creative"));
				
				if (ad.has("clickurl"))
					internalVideoClickURL.add(ad.getString("clickurl"));
				
				try {
					internalVideoKochavaURL.add(ad.getString("kochavaurl"));
				} catch (JSONException e1) {
					internalVideoKochavaURL.add("");
				}
				
				try {
					internalVideoImpressionURL.add(ad.getString("impurl"));
				} catch (JSONException e1) {
					internalVideoImpressionURL.add("");
				}
				
				// get the ad number from the last ad
				SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
				internalVideoNbr = prefs.getInt("internalVideoNbr", -1);
				
			}
			
		} catch (Throwable tr) {
			log("mwinternalvideo.json error");
			return;
		}		
	}
	
	/**
	 * check and capture LimitAdTracking status
	 */
	private void checkLimitAdTracking() {
		try {
			// The tracking check runs off the calling thread. limitAdTrackingSet is set here only
			// if the thread cannot be created or started.
			Thread th = new Thread(TrackingEnabledTask);
			th.setPriority(Thread.MAX_PRIORITY);
		    th.start();			
		} catch (Throwable tr) {
			limitAdTrackingSet = true; // if no ability to check, treat the check as done
			tr.printStackTrace();
		}
	}
	
	/**
	 * Get the details for the rapid ad from a config file
	 * 
	 * "MWRapidAdInfo" is a JSON file in the app's private files. Its "class" entry names
	 * an adapter class in com.cyreno.advertising (AdMob is not allowed).
	 * If the file is missing, nothing is set up.
	 */
	private void initRapidAds() {
		MWAdNetAdapter an = null;
		
		try {
			
			// Rapid ads never run in test mode.
			if (testMode)
				return;
			
	        InputStream is = activity.openFileInput("MWRapidAdInfo");
	        
			String jsonString = AdParams2.getJSONString(is);
			
			// close file
			is.close();
			
			// parse json
			JSONObject genParams = new JSONObject(jsonString);
			
			if (logging)
				log("initRapidAds: " + genParams.toString());
			
			String sourceName = genParams.getString("class");
			// Any class name containing "AdMob" is refused before it is loaded reflectively.
			if (sourceName.contains("AdMob")) {
				log("rapid ads cannot use AdMob");
				return;
			}

			// The config gives only a simple class name. It is resolved in this package and must
			// extend MWAdNetAdapter, or the cast throws and the generic catch resets backupSource.
			sourceName = "com.cyreno.advertising." + sourceName;
			Class<?> adClass = Class.forName(sourceName);
			an = (MWAdNetAdapter) adClass.newInstance();
			an.init(this, activity, genParams, false);
			
			// An adapter that marks itself unusable during init is dropped before it becomes the
			// backup or any source lists exist.
			if (an.unusable)
				return;
			
			try {
				SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
				rapidAdDelay = prefs.getInt("rapidaddelay", 0);
			} catch (Throwable tr) {}			
			log("rapidAdDelay=" + rapidAdDelay);
			
			// The adapter becomes the backup and is registered by name even when startNet fails.
			// It joins the running sources only when it starts.
			backupSource = an;
			an.backup = true;
			// This replaces any existing source collections. That is only sound while this runs
			// before other sources are registered.
			sources = new ArrayList<MWAdNetAdapter>();
			sourcesByName = new HashMap<String,MWAdNetAdapter>();
			sourcesByName.put(an.sourceName, an);
			// start the adapter, it only needs to be added if its enabled
            if (an.startNet()) {
            	sources.add(an);
                an.enabled = true;
                // Deadman time of 62000 ms. It is applied only when the rapid ad source actually
                // started.
                deadmanTime = 62000;
                rapidAdInit = true;
                requestBackup();
            }
			
		} catch (FileNotFoundException fnf) {
			// quietly fail, its expected
		} catch (Throwable tr) {
			tr.printStackTrace();
			// On any failure other than a missing file, the backup and the first-ad delay are
			// reset so no partial rapid-ad setup remains.
			backupSource = null;
			rapidAdDelay = 0;
		}
	}

	/**
	 * Control whether alerts are popped up to the user/QA.
	 * 
	 * A copy of the alert is always written to the log.
	 * 
	 * @param onoff	if true, pop up alerts
	 */
	public void setAlertOnErrors(boolean onoff) {
		alertOnErrors = onoff;
	}
	
	/**
	 * Set up the lifecycle callbacks
	 */
	private void setupLifecycleCallbacks() {
		try {
			Application app = activity.getApplication();
			app.registerActivityLifecycleCallbacks(this);		
			app.registerComponentCallbacks(this);				
		} catch (Throwable tr) {
			logCriticalError("setupLifecycleCallbacks", tr);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		switchOrientation(newConfig.orientation);
	}

	public void onActivityDestroyed(Activity osActivity) {
		// Only the activity that created the controller drives teardown. Other activities in the
		// app only update currentActivity, in onActivityStarted.
		if (osActivity == activity) { 

			// Unregistering comes first, so this controller gets no further lifecycle or
			// configuration callbacks after adcDestroy.
			try { // need a separate try block otherwise adcDestroy() won't be called if the unregister throws an excpetion
				Application app = activity.getApplication();
				// remove callbacks
				app.unregisterActivityLifecycleCallbacks(this);			
				app.unregisterComponentCallbacks(this);			
			} catch (Throwable tr) {
			}
			
			// cleanup
			adcDestroy(activity);
		}
	}

	public void onActivityPaused(Activity osActivity) {
		if (osActivity == activity) { 
			activityActive = false;
			adcPause();
		}
	}

	public void onActivityResumed(Activity osActivity) {
		if (osActivity == activity) {
			activityActive = true;
			adcResume();
		}
	}

	public void onActivityStarted(Activity osActivity) {
		// This is set for every activity before the ownership check, so it follows whichever
		// activity was started last, even ones this controller does not own.
		currentActivity = osActivity;
		if (osActivity == activity) {
			activityActive = true;
			onStart();
		}
	}


	public void onActivityStopped(Activity osActivity) {
		if (osActivity == activity) {
			activityActive = false;
			onStop();
		}		
	}

	/**
	 * Get the handler for this activity
	 *  
	 * @return			the handler associated with the activity that "owns" this object
	 */
	Handler getHandler() {
		return handler;
	}
	
	/**
	 * Display an alert
	 * 
	 * This method may only be called from the UI thread.
	 * 
	 * @param msg			the error to display
	 */
	private void showAlert(final String msg) {
		try {			
			new AlertDialog.Builder(activity)
			.setMessage(msg)
			.setTitle("AdControl")
			.setCancelable(true)
			.setNeutralButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create()
			.show();										
		} catch (Throwable tr) {}		
	}
	
	/**
	 * Display an alert
	 * 
	 * Can be called from UI thread or a separate thread. Generally used to indicate error conditions.
	 * 
	 * This method only pops up an alert. It does not log or write to console.
	 * 
	 * @param msg			the error to display
	 */
	protected void errorAlert(final String msg) {
		try {
			
			// Dialogs must be built on the UI thread. Calls from other threads are posted to the
			// owning activity.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) 				
				showAlert(msg);
			else 
				activity.runOnUiThread(new Runnable(){
					public void run() 
					{ 
						showAlert(msg); 
					}
				}); 
		} catch (Throwable tr) {} 
	}

	/**
	 * Log a configuration error
	 * 
	 * Adds the message to the list of configuration errors and writes it to the error log.
	 * (If the error is fatal crash, you should use logCriticalError()
	 *  
	 * @param msg			the message
	 */
	protected void logConfigError(final String msg) {
		
		if (configError == null) {
			configError = new StringBuffer(msg);
		} else
			configError.append("\n" + msg);
		
		Log.e("CONFIGURATION ERROR", msg);
	}
	
	/**
	 * Log an error
	 * 
	 * This will pop up an alert (if enabled) as well as write the message to the error log
	 * (If the error is fatal crash, you should use logCriticalError()
	 *  
	 * @param msg			the message
	 */
	protected void logError(final String msg) {
		
		Log.e("MWAdNetController", msg);

		if (alertOnErrors)
			errorAlert(msg);
		
		// report the event
		sendAC2Event(msg);	
	}

	/**
	 * Log a critical error
	 * 
	 * Critical errors are always written to the log and added to the list of critical errors.
	 * An alert is popped up in test mode or when alerts are enabled.
	 *  
	 * @param msg			the message
	 * @param e				an exception error from a try statement (can be null if not an exception)
	 */
	public void logCriticalError(final String msg, Throwable e) {
		// The message is written three times, so it stands out in a busy log.
		for (int i=0; i < 3; i++)
			Log.e("MWAdNetController", "*CRITICAL ERROR:" + msg);
			
		// Messages are joined with a newline. The first message creates the buffer, so there is no
		// leading separator.
		if (criticalError == null)
			criticalError = new StringBuffer(msg);
		else
			criticalError.append("\n" + msg);

		// The stack trace is printed once in either branch. Only test mode or alertOnErrors adds a
		// dialog.
		if (testMode  ||  alertOnErrors) {
			if (e != null)
				e.printStackTrace();		
			errorAlert(msg);
		} else if (e != null) {
			e.printStackTrace();
		}
		
		// report the event
		if (e != null)
			sendAC2Event("*CRITICAL ERROR:" + msg + " - " + e.getMessage());	
		else
			sendAC2Event("*CRITICAL ERROR:" + msg);
	}

	/**
	 * Write a simple debug message to the log
	 * 
	 * @param msg			the message
	 */
	protected void log(String msg) {
		if (logging)
			Log.d("MWAdNetController", msg);
	}

	/**
	 * Determine if a network is disabled
	 * 
	 * @param network	the network to test
	 * @return			true if the network is in the list of disabled networks
	 */
	protected boolean isNetDisabled(String network) {
		if (disabledNets == null)
			return false;
		
		// Only presence of the key counts. A key mapped to null reads as enabled.
		return disabledNets.get(network) != null;
	}

	/**
	 * Get the raw height of the screen (the longer side) if possible
	 * 
	 *  If you cannot get the raw height, the function return zero
	 */
	public int getRawScreenHeight() {
	    try {
	        Display disp = activity.getWindowManager().getDefaultDisplay();
	        int retval;
	        if(Build.VERSION.SDK_INT >= 17){
	            Point realSize = new Point();
	            disp.getRealSize(realSize);
	            // The longer side is taken, so the result does not depend on the current rotation.
	            retval = realSize.x > realSize.y ? realSize.x : realSize.y;
	        }
	        else {
	            // Before API 17, the hidden getRawHeight is called reflectively. A missing method
	            // throws and the method returns 0.
	            Method mGetRawH = Display.class.getMethod("getRawHeight");
	            retval = (Integer) mGetRawH.invoke(disp);
	        }
	        return retval;
	    } catch(Throwable ex) {
	    	ex.printStackTrace();
	    	return 0;
	    }
	}
	
	/**
	 * Get the raw width of the screen (the shorter side) if possible
	 * 
	 *  If you cannot get the raw width, the function return zero and reports the error 
	 */
	public int getRawScreenWidth() {
	    try {
	        Display disp = activity.getWindowManager().getDefaultDisplay();
	        int retval;
	        if(Build.VERSION.SDK_INT >= 17){
	            Point realSize = new Point();
	            disp.getRealSize(realSize);
	            // The shorter side is taken, so the result does not depend on the current
	            // rotation.
	            retval = realSize.x < realSize.y ? realSize.x : realSize.y;
	        }
	        else {
	            Method mGetRawW = Display.class.getMethod("getRawWidth");
	            retval = (Integer) mGetRawW.invoke(disp);
	        }
	        return retval;
	    } catch(Throwable ex) {
	    	ex.printStackTrace();
	    	return 0;
	    }
	}
	
	/**
	 * Determine the full height of the screen
	 * 
	 * Uses the raw screen height when available, otherwise DisplayMetrics
	 *  
	 * @return		number of pixels in the height of the screen, 0 on error
	 */
	public int calculateHeight() {

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int for_comparison = metrics.heightPixels;
			
			// The raw size replaces the metrics value only when it is positive. 0 means the raw
			// size was unavailable, and the metrics size, which may exclude system bars, is kept.
			if (Build.VERSION.SDK_INT >= 11) {
				int active_height = getRawScreenHeight();
				if (active_height > 0)
					for_comparison = active_height;
			} 		
			
			return for_comparison;
		} catch (Throwable tr) {
			return 0;
		}
	}
	
	
	/**
	 * Determine the full width of the screen
	 * 
	 * Uses the raw screen width when available, otherwise DisplayMetrics
	 *  
	 * @return		number of pixels in the width of the screen, 0 on error
	 */
	public int calculateWidth( ) {

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int for_comparison = metrics.widthPixels;
			
			if (Build.VERSION.SDK_INT >= 11) {
				int active_width = getRawScreenWidth();
				if (active_width > 0)
					for_comparison = active_width;
			} 		
			
			return for_comparison;
		} catch (Throwable tr) {
			return 0;
		}
	}

	/**
	 * Get the diagonal in inches
	 * 
	 * (assumes square pixels)
	 *   
	 */
	public double calculateScreenDiagonal() {
				
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
						
			int density = metrics.densityDpi;			
			
			int devWidth = calculateWidth(); // in pixels
			int devHeight = calculateHeight(); // in pixels
									
			// Derived diagonal in inches from the pixel extent and densityDpi. Example: 1080x1920
			// at 480 dpi gives sqrt(1166400 + 3686400) / 480, about 4.59, so not a tablet. A zero
			// density throws, and the catch returns -1.
			double screenDiagonal = Math.sqrt(devHeight*devHeight + devWidth*devWidth) / density;

			return screenDiagonal;
			
		} catch (Throwable tr) {			
			return -1;
		}
	}
	
	/**
	 * Determine if the app is running on a tablet or not
	 * 
	 * Takes into account the diagonal and the resolution.
	 *  
	 * @return				return true if this is a tablet
	 */		
	public boolean isTablet() {
			
		try {
			double diagonal = calculateScreenDiagonal();
			// Anything under 7 inches is a phone whatever its resolution. The -1 error value from
			// calculateScreenDiagonal also lands here and returns false.
			if (diagonal < 7.0)
				return false;
			
			int width = calculateWidth(); // in pixels
			int height = calculateHeight(); // in pixels

			// The orientation is normalised so the width and height tests below give the same
			// answer in portrait and landscape.
			if (width > height) {
				int swap = height;
				height = width;
				width = swap;
			} 			
			
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// After the swap, width is the shorter side. It must reach 768 density-independent
			// pixels, so at density 2.0 the short side needs at least 1536 px.
			if (width < 768.0f * metrics.density)
				return false;
			
			// The long side needs 90% of 1024 dp. At density 2.0 that is 1843.2 px, so 1920 passes
			// and 1800 fails.
			if (height < metrics.density * 1024.0f * 0.9)
				return false;
			
			return true;
		} catch (Throwable tr) {
			return false; // just in case
		}	
	}
	
	/**
	 * Determine whether a source should be started
	 * 
	 * If the source is currently assigned to a tier, it should be on. Backups are always on.
	 * If test mode is true, all nets are started so that they can be examined.
	 * 
	 * @param an				the ad network to check
	 * @return					true if the source should be started based on current tiers plus any 
	 * 							necessary special processing
	 */
	private boolean shouldStartSource(MWAdNetAdapter an) {
		if (an == null)
			return false;

		// sources that are not usable are not run
		if (an.unusable)
			return false;
		
		// if the network is currently active, keep it active
		if (an.activeTier != null)
			return true;

		// if the network is on any tier, keep it active
		if (an.tiers != null  &&  an.tiers.size() > 0)
			return true;
			
		// backup adapter is always active
		if (an == backupSource)
			return true;

		// Amazon bidder adapter is always active
		if (an == amazonBidderAdapter)
			return true;

		// other backups are always active
		if (backups != null  &&  backups.contains(an))
			return true;
		
		// test mode means keep networks always active
		if (testMode)
			return true;

		return false;
	}

}
