/*
 * Ad network adapter base that MWAdNetController drives: it reads one source's JSON config,
 * decides whether the adapter may run for this device and user, and wraps the request, display,
 * reward, dismiss and expiry lifecycle around hooks that subclasses override, such as request(),
 * display() and isAdReady(). The controller calls init first, then preRequest and preDisplay.
 * Subclasses report back through requestSuccess, requestError, adDismissed, adRewarded and
 * expireAd, which move to the main thread when needed. The dead man, reward timeout and ad expiry
 * timers run on the controller's Handler and share the requestInProgress, enabled, rewardSent and
 * counter fields with these callbacks. Daily display counts persist in SharedPreferences across
 * sessions.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWAdNetAdapter {

	/**
	 * Bounds on config compatibility levels. A source's minlevel must be at least getMinLevel()
	 * and its level at most getSupportedLevel(), and both methods return these constants unless a
	 * subclass overrides them.
	 */
	private static final int MINLEVEL = 20;
	private static final int MAXLEVEL = 27;

	protected final String	TAG = "MWAdNetAdapter";

	protected static boolean	amazonConfigured;

	/**
	 * Read by preRequest, preDisplay, requestSuccess, requestError, adExpired and getAdPrice.
	 * disableAdapter and the attempts limit in requestError clear it, and nothing in this class
	 * sets it to true.
	 */
	public boolean					enabled;
	protected boolean				testMode;
	protected String				sourceName;
	protected String				netID;
	protected String				zoneID;
	/**
	 * Inclusive window of controller slots in which this source may request, taken from
	 * requestslot; 0 and 0 means no restriction.
	 */
	protected int					requestSlotMin;
	protected int					requestSlotMax;
	protected int					requiredLevel;
	protected int					minLevel;
	/**
	 * Displays counted in earlier sessions today, loaded in verifyAdapter; this session's own
	 * count is kept in displays.
	 */
	protected int					savedDailyDisplays;
	protected int					dailyCap;
	protected int					sessionCap;
	/**
	 * Failed requests still allowed this session, default 2 and capped at 100. requestError
	 * decrements it outside test mode and disables the adapter when it falls below 1.
	 */
	protected int					attempts;
	protected boolean				wifi;
	protected boolean				tablet;
	protected boolean				phone;
	protected boolean				inGeo;
	protected boolean				inDevice;
	protected double				priceFloor;
	protected String				priceFloorString;
	/**
	 * Holds seconds while processParams reads it and milliseconds after it is multiplied by 1000.
	 */
	protected int					rewardTimeoutMillis;
	protected long					dismissTime;
	protected long					displayTime;
	protected long					responseTime;
	/**
	 * Refresh option from config; values above 3 are logged and reset to 0.
	 */
	protected int					refreshOpt;

	// subclass fills in
	protected String				netName;
	protected String				requestMsg;
	protected String				requestMsgError;
	protected boolean				banners;
	protected boolean				offerwall;
	protected boolean				nativeAds;
	protected boolean				bidder;
	protected String				requestErrorMsg;

	// housekeeping
	protected MWAdNetController		controller;
	protected MWAdNetTier			activeTier;
	protected String				adID;
	protected Activity				activity;
	protected boolean				requestInProgress;
	protected boolean				rewarded;
	protected boolean				refreshing;
	/**
	 * True only while preRequest is inside request(). requestError uses it to postpone itself by
	 * 500 ms so the failure is handled after preRequest returns.
	 */
	protected boolean				inPrerequest;
	/**
	 * Set by requestError once it handles a failure, so preRequest can see that the request
	 * finished during its own call.
	 */
	protected boolean				errorReceived;
	protected ArrayList<MWAdNetTier> tiers;
	protected double				lastAdPrice;
	protected JSONObject			adapterParams;
	protected boolean				dismissed;
	protected boolean				clicked;
	protected boolean				backup;
	protected boolean				usedForPrecache;

	// stats
	protected int					requests;
	protected int					fills;
	protected int					displays;

	public boolean					unusable;
	protected long					requestStartTime;
	/**
	 * Set once the reward outcome, a grant or an error, has gone to the controller for the current
	 * display. preDisplay resets it, and while set it blocks later grants and timeout errors.
	 */
	protected boolean				rewardSent;
	protected boolean				swRefresh;
	protected double				swRefreshOldPrice;

	protected double swAdRequestFloor;

	protected String tdPlacementID;

	protected boolean noSale;

	/**
	 * Posted by setDeadMan when a request starts and removed when the request ends; if it fires,
	 * the request has taken too long.
	 */
	private Runnable DeadManTask;

	/**
	 * Builds the Runnables that are posted to the controller's Handler or run on the UI thread.
	 * Most of them first remove any pending post of themselves, so a runnable that was queued
	 * twice runs only once.
	 */
	public MWAdNetAdapter() {

		ExpireAdTask = new Runnable() {
			public void run()
			{
				try {
					controller.getHandler().removeCallbacks(ExpireAdTask );
					expireAd();
				}
				catch ( Throwable e ) {
					// nothing to report
				}
			}
		};

		DeadManTask = new Runnable() {
			public void run()
			{
				try {
					controller.getHandler().removeCallbacks( DeadManTask );
				}
				catch ( Throwable e ) {
					// nothing to report
				}

				// A subclass can return true from preemptDeadman to keep the request alive; the
				// timer is not posted again here.
				if ( preemptDeadman() ) {
					return;
				}

				// requestError runs while requestInProgress is still set, so the controller hears
				// of the failure. responseTime is zeroed afterward because requestError fills it
				// with the elapsed time, and disableAdapter then takes the source out of service.
				requestMsg = "TIMEOUT";
				requestError();
				responseTime = 0;
				disableAdapter();
				log( "Dead man timer expired source: " + sourceName );
				HashMap<String,Object> paramMap = new HashMap<String,Object>();
				paramMap.put( "Net", netName );
				controller.logEvent( "DeadNet", paramMap );
			}
		};

		RewardTimeoutTask = new Runnable() {
			public void run()
			{
				try {
					clearRewardTimer();

					// The reward was already granted or errored, so the timeout does nothing.
					if ( rewardSent ) {
						return;
					}

					rewardError();
				}
				catch ( Throwable e ) {
					e.printStackTrace();
				}
			}
		};

		adRewardedTask = new Runnable() {
			public void run()
			{
				try {
					controller.getHandler().removeCallbacks( adRewardedTask );
				}
				catch ( Throwable e ) {
					e.printStackTrace();
				}

				controller.adRewarded( MWAdNetAdapter.this );
			}
		};

		requestSuccessTask = new Runnable() {
			public void run()
			{
				try {
					controller.getHandler().removeCallbacks( requestSuccessTask );
				}
				catch ( Throwable e ) {
					e.printStackTrace();
				}

				// Runs requestSuccess again, now on the main thread, so its thread check passes.
				requestSuccess();
			}
		};

		requestErrorTask = new Runnable() {
			public void run()
			{
				try {
					controller.getHandler().removeCallbacks( requestErrorTask );
				}
				catch ( Throwable e ) {
					e.printStackTrace();
				}

				// Reruns requestError on the main thread; it can still defer itself again if
				// preRequest is inside request().
				requestError();
			}
		};
	}

	/**
	 * Order matters. processParams fills sourceName, netID and the flags that verifyAdapter
	 * checks, and adapterInit runs only after both. In controller verifyMode, adapterInit still
	 * runs for an unusable adapter. netName is only set once adapterInit has run, so the
	 * missing-name and Disable checks have to follow it.
	 */
	protected final void init( MWAdNetController theController, Activity activity, JSONObject params, boolean test ) {

		controller = theController;
		this.activity = activity;
		testMode = test;
		unusable = false;
		adapterParams = params;

		processParams( adapterParams );

		if ( netID == null ) {
			if ( shouldCheckNetID() ) {
				unusable = true;
				controller.logConfigError( "netid is missing source=" + sourceName );
				return;
			}
		}

		verifyAdapter();

		if ( unusable && !controller.verifyMode ) {
			return;
		}

		adapterInit( params );

		if ( netName == null ) {
			unusable = true;
			controller.logConfigError( "Adapter missing net name" );
			return;
		}

		if ( controller.isNetDisabled( netName ) ) {
			unusable = true;
			log( "Disabled by Disable param" );
			return;
		}

		// default request error message
		requestErrorMsg = "No Ad";
	}

	/**
	 * Prefixes each line with netName once a subclass has set it, so messages logged before
	 * adapterInit show only the source name.
	 */
	protected final void log( String msg ) {

		if ( MWAdNetController.logging ) {
			if ( netName != null ) {
				Log.d( "MWAdNetAdapter", netName + ":" + sourceName + ": " + msg );
			}
			else {
				Log.d( "MWAdNetAdapter", sourceName + ": " + msg );
			}
		}
	}

	/**
	 * Creates the list on first use and ignores duplicates, so a tier appears at most once;
	 * contains relies on MWAdNetTier's equals.
	 */
	protected void addTier( MWAdNetTier tier ) {

		if ( tiers == null ) {
			tiers = new ArrayList<MWAdNetTier>();
		}

		if ( !tiers.contains( tier ) ) {
			tiers.add( tier );
		}
	}

	protected void removeTier( MWAdNetTier tier ) {

		if ( tiers != null ) {
			tiers.remove( tier );
		}
	}

	/**
	 * Tolerates a missing controller or Handler, so it can be called before init, for example from
	 * disableAdapter.
	 */
	protected void clearAdExpiredTimer() {

		if ( controller != null ) {
			try {
				if ( controller.getHandler() != null ) {
					controller.getHandler().removeCallbacks( ExpireAdTask );
				}
			}
			catch ( Throwable e ) {
				e.printStackTrace();
			}
		}
	}

	protected final void clearDeadMan() {

		if ( controller != null ) {
			try {
				if ( controller.getHandler() != null ) {
					controller.getHandler().removeCallbacks( DeadManTask );
				}
			}
			catch ( Throwable e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Backup sources get twice the controller's deadmanTime, so a deadmanTime of 5000 ms becomes
	 * 10000 ms.
	 */
	protected final void setDeadMan() {

		if ( controller != null && controller.getHandler() != null ) {
			if ( backup ) {
				controller.getHandler().postDelayed( DeadManTask, controller.deadmanTime * 2 );
			}
			else {
				controller.getHandler().postDelayed( DeadManTask, controller.deadmanTime );
			}
		}
	}

	/**
	 * tablet=0 blocks the adapter on tablets and phone=0 blocks it on phones. With a daily cap
	 * outside test mode, it loads today's persisted display count, reset to 0 when the controller
	 * reports a new day. It marks the adapter unusable if the cap is already met, for example cap
	 * 5 with 5 saved displays. A preferences failure leaves savedDailyDisplays unchanged.
	 */
	protected final void verifyAdapter() {

		if ( sourceName == null ) {
			unusable = true;
			controller.logConfigError( "Adapter missing source name" );
			return;
		}

		if ( tablet == false && MWAdNetController.tablet ) {
			unusable = true;
			return;
		}

		if ( phone == false && !MWAdNetController.tablet ) {
			unusable = true;
			return;
		}

		if ( dailyCap > 0 && testMode == false ) {
			try {
				SharedPreferences pref = activity.getSharedPreferences( "MWAds2", 0 );

				if ( controller.getNewDay() ) {
					savedDailyDisplays = 0;
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt( sourceName + "ADailyDisplays", 0 );
					editor.commit();
				}
				else {
					savedDailyDisplays = pref.getInt( sourceName + "ADailyDisplays", 0 );
				}
			}
			catch ( Throwable e ) {
				// nothing to report
			}

			if ( savedDailyDisplays >= dailyCap ) {
				unusable = true;
				log( "daily cap met" );
			}
		}
	}

	/**
	 * Marks the adapter unusable when the controller runs under Unity with the
	 * always-finish-activities option on.
	 */
	protected void checkUnity() {

		if ( controller.unity ) {
			if ( controller.alwaysFinishActivitiesOptionEnabled ) {
				log( "disabled, Unity and don't keep activities" );
				unusable = true;
			}
		}
	}

	/**
	 * Writes the day's total rather than an increment. savedDailyDisplays is the count at load
	 * time and displays is this session's count, so 3 saved plus 2 now stores 5. commit writes
	 * synchronously.
	 */
	protected void updateDailyDisplays() {

		try {
			SharedPreferences pref = activity.getSharedPreferences( "MWAds2", 0 );
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt( sourceName + "ADailyDisplays", savedDailyDisplays + displays );
			editor.commit();
		}
		catch ( Throwable e ) {
			// nothing to report
		}
	}

	/**
	 * Returns def when the key is missing or not an int. Negative values are logged as config
	 * errors but are still returned to the caller.
	 */
	protected int getPositiveIntParam( JSONObject params, String name, int def ) {

		try {
			int value = params.getInt( name );

			if ( value < 0 ) {
				controller.logConfigError( "negative value for " + name + " Source:" + sourceName );
			}

			return value;
		}
		catch ( Throwable e ) {
			return def;
		}
	}

	/**
	 * When the country is unknown, the list is ignored and the adapter stays usable. processParams
	 * calls this after processInGeo, so inGeo is already set when both lists are given, and then
	 * only the conflict is logged. Matching ignores case.
	 */
	protected final void processExGeo( JSONArray geoArray ) {

		String currentCountry = null;

		try {
			currentCountry = controller.getAdParams().getCountry();
		}
		catch ( Throwable e ) {
			// nothing to report
		}

		if ( currentCountry == null ) {
			return; // don't disable adapter
		}

		if ( inGeo ) {
			controller.logConfigError( "cannot have exgeo with ingeo Source: " + sourceName );
			return;
		}

		for ( int index = 0; index < geoArray.length(); index++ ) {
			try {
				String country = geoArray.getString( index );

				if ( country.equalsIgnoreCase( currentCountry ) ) {
					unusable = true;
					return;
				}
			}
			catch ( Throwable e ) {
				// nothing to report
			}
		}
	}

	/**
	 * Starts unusable and clears that only when the current country appears in the list, so an
	 * empty list leaves the adapter unusable after logging. inGeo is set only once the country is
	 * known.
	 */
	protected final void processInGeo( JSONArray geoArray ) {

		String currentCountry = null;

		try {
			currentCountry = controller.getAdParams().getCountry();
		}
		catch ( Throwable e ) {
			// nothing to report
		}

		if ( currentCountry == null ) {
			return; // don't disable adapter
		}

		inGeo = true;
		unusable = true;

		if ( geoArray.length() == 0 ) {
			controller.logConfigError( "ingeo contains no countries Source:" + sourceName );
			return;
		}

		for ( int index = 0; index < geoArray.length(); index++ ) {
			try {
				String country = geoArray.getString( index );

				if ( country.equalsIgnoreCase( currentCountry ) ) {
					unusable = false;
					return;
				}
			}
			catch ( Throwable e ) {
				// nothing to report
			}
		}
	}

	/**
	 * Compares Build.MODEL against each entry, ignoring case; the first match disables the
	 * adapter.
	 */
	protected final void processExDevice( JSONArray deviceArray ) {

		String currentDevice = Build.MODEL;

		if ( currentDevice == null ) {
			return;
		}

		if ( inDevice ) {
			controller.logConfigError( "cannot have exdevice with indevice Source: " + sourceName );
			return;
		}

		for ( int index = 0; index < deviceArray.length(); index++ ) {
			try {
				String device = deviceArray.getString( index );

				if ( device.equalsIgnoreCase( currentDevice ) ) {
					unusable = true;
					log( "exdevice: unusable: " + currentDevice );
					return;
				}
			}
			catch ( Throwable e ) {
				// nothing to report
			}
		}
	}

	/**
	 * An empty list is logged and ignored here, leaving the adapter usable and inDevice false.
	 * Otherwise the adapter is unusable unless Build.MODEL matches an entry.
	 */
	protected final void processInDevice( JSONArray deviceArray ) {

		String currentDevice = Build.MODEL;

		if ( currentDevice == null ) {
			return;
		}

		if ( deviceArray.length() == 0 ) {
			controller.logConfigError( "indevice contains no devices Source:" + sourceName );
			return;
		}

		inDevice = true;
		unusable = true;

		for ( int index = 0; index < deviceArray.length(); index++ ) {
			try {
				String device = deviceArray.getString( index );

				if ( device.equalsIgnoreCase( currentDevice ) ) {
					unusable = false;
					return;
				}
			}
			catch ( Throwable e ) {
				// nothing to report
			}
		}
	}

	/**
	 * Any matching entry keeps the adapter usable, and reaching the end without a match disables
	 * it. Entries other than M or F are logged as the loop passes them, so with ["X","M"] and a
	 * male user, X is reported before M matches.
	 */
	protected final void processGender( JSONArray genderArray ) {

		// if none - just ignore
		if ( genderArray.length() == 0 ) {
			return;
		}

		// if user gender unknown, disable since config is explicit
		if ( controller.mwGender == null ) {
			unusable = true;
			log( "disabled, user gender unknown" );
			return;
		}

		for ( int index = 0; index < genderArray.length(); index++ ) {
			try {
				String gender = genderArray.getString( index );

				if ( gender.equalsIgnoreCase( controller.mwGender ) ) {
					return;
				}

				if ( !gender.equalsIgnoreCase( "M" ) && !gender.equalsIgnoreCase( "F" ) ) {
					controller.logConfigError( sourceName + ": invalid gender value" );
				}
			}
			catch ( Throwable e ) {
				// nothing to report
			}
		}

		unusable = true;
		log( "disabled, gender does not match" );
	}

	/**
	 * Same scheme as processGender, with 18-34, 35-44, 45-55 and 56+ as the accepted values;
	 * ["56+"] with a user in 18-34 disables the adapter.
	 */
	protected final void processAgeRange( JSONArray ageArray ) {

		// if none - just ignore
		if ( ageArray.length() == 0 ) {
			return;
		}

		// user agerange unknown, disable since config is explicit
		if ( controller.mwAgeRange == null ) {
			unusable = true;
			log( "disabled, user age range unknown" );
			return;
		}

		for ( int index = 0; index < ageArray.length(); index++ ) {
			try {
				String ageRange = ageArray.getString( index );

				if ( ageRange.equalsIgnoreCase( controller.mwAgeRange ) ) {
					return;
				}

				if ( !ageRange.equalsIgnoreCase( "18-34" ) &&
						!ageRange.equalsIgnoreCase( "35-44" ) &&
						!ageRange.equalsIgnoreCase( "45-55" ) &&
						!ageRange.equalsIgnoreCase( "56+" ) ) {
					controller.logConfigError( sourceName + ": invalid agerange value" );
				}
			}
			catch ( Throwable e ) {
				// nothing to report
			}
		}

		unusable = true;
		log( "disabled, age range does not match" );
	}

	/**
	 * Compares the default locale's language code with each entry, ignoring case. Config entries
	 * are not checked for validity.
	 */
	protected final void processLanguage( JSONArray languageArray ) {

		Locale.getDefault();

		// if none - just ignore
		if ( languageArray.length() == 0 ) {
			return;
		}

		String language = null;

		try {
			language = Locale.getDefault().getLanguage();
		}
		catch ( final Throwable e ) {
			// nothing to report
		}

		if ( language == null ) {
			unusable = true;
			log( "disabled, language unknown" );
			return;
		}

		for ( int index = 0; index < languageArray.length(); index++ ) {
			try {
				String configLang = languageArray.getString( index );

				if ( configLang.equalsIgnoreCase( language ) ) {
					return;
				}
			}
			catch ( Throwable e ) {
				// nothing to report
			}
		}

		unusable = true;
		log( "disabled, language does not match" );
	}

	/**
	 * Each entry takes one of three forms: an exact match of getSDKVersion(); acv. followed by a
	 * version that is compared with the fixed 3.2.5; or os. followed by a release string, such as
	 * os.11, compared with Build.VERSION.RELEASE. The first match disables the adapter.
	 */
	protected final void processDisableSDK( JSONArray disableArray ) {

		for ( int index = 0; index < disableArray.length(); index++ ) {
			try {
				String val = disableArray.getString( index );

				if ( val.equals( getSDKVersion() ) ) {
					unusable = true;
					log( "disable sdk for version " + val );
					return;
				}

				// check specific AC2 version
				if ( val.startsWith( "acv." ) ) {
					String compareVersion = val.substring( 4 );
					if ( "3.2.5".equals( compareVersion ) ) {
						unusable = true;
						log( "disabled due to AC2 version" );
						return;
					}
				}

				if ( val.startsWith( "os." ) ) {
					String osVersion = val.substring( 3 );
					if ( osVersion.equalsIgnoreCase( android.os.Build.VERSION.RELEASE ) ) {
						unusable = true;
						log( "disabled due to OS version" );
						return;
					}
				}
			}
			catch ( Throwable e ) {
				// nothing to report
			}
		}
	}

	/**
	 * Only logs; none of these checks marks the adapter unusable. A netid shorter than two
	 * characters skips the space checks.
	 */
	private void checkNetID() {
		// sanity check netid
		if ( shouldCheckNetID() == false ) {
			return;
		}

		if ( netID != null ) {
			if ( netID.length() < 2 ) {
				controller.logConfigError( "netid is less than 2 characters source: " + sourceName );
				return;
			}

			if ( netID.charAt( 0 ) == ' ' ) {
				controller.logConfigError( "netid has a leading space source: " + sourceName );
			}

			if ( netID.charAt( netID.length() - 1 ) == ' ' ) {
				controller.logConfigError( "netid has a trailing space source: " + sourceName );
			}
		}
	}

	private void checkZoneID() {
		// sanity check zoneid
		if ( zoneID != null ) {
			// The early return keeps the charAt calls below from indexing an empty string.
			if ( zoneID.length() < 1 ) {
				controller.logConfigError( "zoneid is less than 1 characters source: " + sourceName );
				return;
			}

			if ( zoneID.charAt( 0 ) == ' ' ) {
				controller.logConfigError( "zoneid has a leading space source: " + sourceName );
			}

			if ( zoneID.charAt( zoneID.length() - 1 ) == ' ' ) {
				controller.logConfigError( "zoneid has a trailing space source: " + sourceName );
			}
		}
	}

	/**
	 * Parses the source's JSON into fields in a fixed order and stops at the first hard rejection:
	 * missing name, level, minlevel, phone and tablet both off, limit or androidgo. Fields after
	 * that point keep their previous values. Soft problems are logged through logConfigError and
	 * replaced by defaults. The targeting filters after androidgo set unusable but keep parsing.
	 */
	protected final void processParams( JSONObject params ) {

		try {
			sourceName = params.getString( "name" );
		}
		catch ( Throwable e ) {
			controller.logConfigError( "Problem with Source name attribute" );
			unusable = true;
			return;
		}

		if ( sourceName == null || sourceName.length() == 0 ) {
			controller.logConfigError( "Source missing name attribute" );
			unusable = true;
			return;
		}

		try {
			netID = params.getString( "netid" );
		}
		catch ( Throwable e ) {
			// nothing to report
			netID = null;
		}

		checkNetID();

		try {
			zoneID = params.getString( "zoneid" );
		}
		catch ( Throwable e ) {
			// nothing to report
			zoneID = null;
		}

		checkZoneID();

		// get request slots - default to zero/zero for both
		if ( params.has( "requestslot" ) ) {
			try {
				JSONArray array = params.getJSONArray( "requestslot" );

				requestSlotMin = array.getInt( 0 );
				requestSlotMax = array.getInt( 1 );

				if ( requestSlotMin > requestSlotMax ) {
					throw new Throwable();
				}

				if ( requestSlotMin < 0 || requestSlotMax < 0 ) {
					throw new Throwable();
				}

				// check for just max set
				if ( requestSlotMin == 0 && requestSlotMax != 0 ) {
					throw new Throwable();
				}
			}
			catch ( Throwable e ) {
				requestSlotMin = 0;
				requestSlotMax = 0;
				controller.logConfigError( "requestslot values are invalid Source:" + sourceName );
			}
		}
		else {
			requestSlotMin = 0;
			requestSlotMax = 0;
		}

		// get required compatibility level
		requiredLevel = getPositiveIntParam( params, "level", 1 );

		int supportedLevel = getSupportedLevel();

		if ( requiredLevel > supportedLevel ) {
			unusable = true;
			log( "adapter not usable: required level too high" );
			return;
		}

		// get minimum compatibility level
		minLevel = getPositiveIntParam( params, "minlevel", 0 );

		if ( minLevel > 0 ) {
			if ( minLevel < getMinLevel() ) {
				unusable = true;
				log( "adapter not usable: min level too low" );
				return;
			}
		}

		attempts = getPositiveIntParam( params, "attempts", 2 );
		if ( attempts > 100 ) {
			attempts = 100;
			controller.logConfigError( "attempts cannot be > 100 Source:" + sourceName );
		}

		sessionCap = getPositiveIntParam( params, "sessioncap", 0 );
		dailyCap = getPositiveIntParam( params, "dailycap", 0 );

		// wifi, tablet and phone flags
		if ( getPositiveIntParam( params, "wifi", 0 ) == 1 ) {
			wifi = true;
		}
		else {
			wifi = false;
		}

		if ( getPositiveIntParam( params, "tablet", 1 ) == 1 ) {
			tablet = true;
		}
		else {
			tablet = false;
		}

		if ( getPositiveIntParam( params, "phone", 1 ) == 1 ) {
			phone = true;
		}
		else {
			phone = false;
		}

		if ( phone == false && tablet == false ) {
			// if both are zero disable the source
			controller.logConfigError( "phone and tablet both zero Source:" + sourceName );
			unusable = true;
			return;
		}

		// if limited ad tracking - does adapter handle it
		if ( controller.limitAdTracking ) {
			if ( getPositiveIntParam( params, "limit", 0 ) == 1 ) {
				unusable = true;
				log( "adapter not usable: ad tracking limited" );
				return;
			}
		}
		else if ( getPositiveIntParam( params, "limit", 0 ) == 2 ) {
			unusable = true;
			log( "adapter not usable: limited to LAT only" );
			return;
		}

		// 0, the default, excludes Android Go devices, 1 allows only them and 2 allows either.
		// Other values are logged and leave the adapter usable.
		int androidGo = getPositiveIntParam( params, "androidgo", 0 );

		switch ( androidGo ) {
			case 0:
				if ( MWAdNetController.AndroidGo ) {
					unusable = true;
					log( "adapter not usable on Android Go" );
					return;
				}

				break;

			case 1:
				if ( MWAdNetController.AndroidGo == false ) {
					unusable = true;
					log( "adapter only usable on Android Go" );
					return;
				}

				break;

			case 2:
				break;

			default:
				controller.logConfigError( "androidgo invalid value:" + androidGo + " Source:" + sourceName );
				break;
		}

		// get any geo params
		JSONArray geoArray = null;

		try {
			geoArray = params.getJSONArray( "ingeo" );
		}
		catch ( Throwable e ) {
			// nothing to report
		}

		if ( geoArray != null ) {
			processInGeo( geoArray );
		}

		geoArray = null;

		try {
			geoArray = params.getJSONArray( "exgeo" );
		}
		catch ( Throwable e ) {
			// nothing to report
		}

		if ( geoArray != null ) {
			processExGeo( geoArray );
		}

		// get any device params
		JSONArray deviceArray = null;

		try {
			deviceArray = params.getJSONArray( "indevice" );
		}
		catch ( Throwable e ) {
			// nothing to report
		}

		if ( deviceArray != null ) {
			processInDevice( deviceArray );
		}

		deviceArray = null;

		try {
			deviceArray = params.getJSONArray( "exdevice" );
		}
		catch ( Throwable e ) {
			// nothing to report
		}

		if ( deviceArray != null ) {
			processExDevice( deviceArray );
		}

		// get gender param
		JSONArray	genderArray = null;

		try {
			genderArray = params.getJSONArray( "gender" );
		}
		catch ( Throwable e ) {
			// nothing to report
		}

		if ( genderArray != null ) {
			processGender( genderArray );
		}

		// get age range param
		JSONArray	ageArray = null;

		try {
			ageArray = params.getJSONArray( "agerange" );
		}
		catch ( Throwable e ) {
			// nothing to report
		}

		if ( ageArray != null ) {
			processAgeRange( ageArray );
		}

		// get language param
		JSONArray	languageArray = null;

		try {
			languageArray = params.getJSONArray( "language" );
		}
		catch ( Throwable e ) {
			// nothing to report
		}

		if ( languageArray != null ) {
			processLanguage( languageArray );
		}

		// disable certain SDK versions
		JSONArray disableArray = null;

		try {
			disableArray = params.getJSONArray( "disablesdk" );
		}
		catch ( Throwable e ) {
			// nothing to report
		}

		if ( disableArray != null ) {
			processDisableSDK( disableArray );
		}

		// A missing key leaves floorValue empty and logs nothing. An unparsable value logs an
		// error and leaves the floor at 0. priceFloorString is set only when parsing succeeds.
		priceFloor = 0;
		String floorValue = "";

		try {
			floorValue = params.getString( "pricefloor" );

			if ( floorValue != null && floorValue.length() > 0 ) {
				priceFloor = Double.parseDouble( floorValue );
				priceFloorString = floorValue;
			}
		}
		catch ( Throwable e ) {
			if ( floorValue.length() > 0 ) {
				String msg = "The value (" + floorValue + ") of pricefloor of source (" + sourceName + ") is not a correct format";
				controller.logConfigError( msg );
			}
		}

		// Per-country floors are read after pricefloor, so an entry for the current country
		// overrides it.
		try {
			JSONArray floorsforcountry = params.getJSONArray( "pricefloors" );

			if ( floorsforcountry != null ) {
				getAdPriceForAdapterByCountry( floorsforcountry );
			}
		}
		catch ( Throwable e ) {
			// nothing to report
		}
		// rewarded stuff

		rewardTimeoutMillis = getPositiveIntParam( params, "rewardtimeout", 3 );

		if ( rewardTimeoutMillis < 1 ) {
			rewardTimeoutMillis = 3;
		}

		rewardTimeoutMillis *= 1000;

		// nosale ads
		if ( getPositiveIntParam( params, "nosale", 0 ) == 1 ) {
			noSale = true;
		}
		else {
			noSale = false;
		}

		// A nosale source is disabled only when the controller's privacy string is exactly 1YYN;
		// any other value or a null string leaves it usable.
		if ( noSale ) {
			String privacyString =  controller.getCCPAPrivacyString();

			if ( privacyString != null && privacyString.length() == 4 ) {
				if ( privacyString.equals( "1YYN" ) ) {
					unusable = true;
					log( "disabled for CCPA" );
				}
			}
		}

		// refresh option
		refreshOpt = getPositiveIntParam( params, "refresh", 0 );

		if ( refreshOpt > 3 ) {
			controller.logConfigError( "invalid value for refresh source=" + sourceName );
			refreshOpt = 0;
		}
	}

	/**
	 * Compares thread ids and assumes the main thread if the lookup throws.
	 */
	public boolean isFromMainThread() {

		boolean result = true;

		try {
			result = Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
		}
		catch ( Throwable e ) {
			// assume true
		}

		return result;
	}

	// called by controller when it is time to request
	public final boolean preRequest(MWAdNetTier tier) {

		// Returns true only when request() started a request that is still pending. Before calling
		// request(), it clears the previous request's messages and ad id, marks requestInProgress
		// and inPrerequest, arms the dead man timer and records requestStartTime, which
		// responseTime is measured from. requests counts each call that reached request() without
		// throwing.
		log( "preRequest" );
		clearAdExpiredTimer();

		if ( enabled == false ) {
			log( "adapter not enabled, cannot request" );
			return false;
		}

		if ( requestInProgress ) {
			log( "* * * WARNING, request already in progress * * *" );
			return false;
		}

		if ( wifi ) {
			if ( controller.isWifiAvail() == false ) {
				log( "request not done, no wifi" );
				return false;
			}
		}

		// The rewarded flag decides which ad type's slot counter is consulted.
		if(isAdSlotOutOfRange(rewarded ? MWAdNetController.AdTypes.REWARDED : MWAdNetController.AdTypes.INTERSTITIAL))
		{
			return false;
		}

		// reset ivars here, just in case
		requestMsg = null;
		requestMsgError = null;
		adID = null;

		errorReceived = false;

		requestInProgress = true;

		inPrerequest = true;

		activeTier = tier;

		boolean result;

		try {
			// set up dead man timer
			setDeadMan();

			requestStartTime = System.currentTimeMillis();

			result = request();
		}
		catch ( Throwable e ) {
			// An exception from request() undoes the in-progress state and disables the adapter.
			controller.logCriticalError( "* exception in request for " + netName, e );
			requestInProgress = false;
			clearDeadMan();
			disableAdapter();
			inPrerequest = false;
			return false;
		}

		requests += 1;

		if ( result ) {
			// request() reported success, but requestError already ran or the adapter was disabled
			// during the call, so false is returned; requestInProgress is not changed on this
			// path.
			if ( errorReceived || enabled == false ) {
				// request was completed while request was being made
				inPrerequest = false;
				return false;
			}
		}
		else {
			// A synchronous false from request() releases the in-progress flag and the dead man
			// timer, so a later preRequest can try again.
			requestInProgress = false;
			clearDeadMan();
		}

		inPrerequest = false;
		return result;
	}

	/**
	 * Consults controller.getNextSlot only when both bounds are nonzero. With slots 3 to 5, a next
	 * slot of 6 returns true and preRequest skips the request.
	 */
	boolean isAdSlotOutOfRange(MWAdNetController.AdTypes adType)
	{
		if(requestSlotMin != 0 && requestSlotMax != 0)
		{
			int num = controller.getNextSlot(adType);
			if ( num < requestSlotMin || num > requestSlotMax ) {
				log("next slot of " + num + " is out of range between " + requestSlotMin + " and " + requestSlotMax);
				return true;
			}
		}

		return false;
	}

	// base implementation of ad request, subclasses override
	public boolean request() {

		return false;
	}

	// base implementation, subclasses override
	public boolean preemptDeadman() {

		return false;
	}

	// called by controller
	public final boolean preDisplay( MWAdNetTier tier ) {

		// rewardSent is reset even when the adapter is disabled, while clicked and dismissed are
		// reset only when it is enabled. After a successful display, it reports revenue, records
		// the last ad net as D or DR, counts the display and, with a daily cap, persists the new
		// total right away.
		log( "preDisplay" );

		clearAdExpiredTimer();

		rewardSent = false;

		if ( enabled == false ) {
			log( "adapter not enabled, cannot display" );
			return false;
		}

		clicked = false;
		dismissed = false;

		activeTier = tier;

		boolean result;

		try {
			controller.mwActivity.setCrashString( "disp", netName + " " + bidderName() );
			// The price is captured before display(), because getAdPrice returns 0 whenever
			// isAdReady reports false.
			lastAdPrice = getAdPrice();
			result = display();
		}
		catch ( Throwable e ) {
			// An exception from display() disables the adapter and reports failure.
			controller.logCriticalError( "", e );
			disableAdapter();
			return false;
		}

		if ( result ) {
			controller.handleRevenueTracking(rewarded ? MWAdNetController.AdTypes.REWARDED : MWAdNetController.AdTypes.INTERSTITIAL, lastAdPrice);

			displayTime = System.currentTimeMillis();

			if ( controller != null ) {
				if ( rewarded ) {
					if ( adID != null ) {
						controller.storeLastAdNet( getSupportInfo() + " " + adID, "DR" );
					}
					else {
						controller.storeLastAdNet( getSupportInfo(), "DR" );
					}

					controller.addSWDisplayAttemptEvent( "rewarded", this );
				}
				else {
					if ( adID != null ) {
						controller.storeLastAdNet( getSupportInfo() + " " + adID, "D" );
					}
					else {
						controller.storeLastAdNet( getSupportInfo(), "D" );
					}

					controller.addSWDisplayAttemptEvent( "interstitial", this );
					// Only the interstitial path saves the last ad nets list here.
					controller.saveLastAdNets();
				}
			}

			displays += 1;

			if ( dailyCap > 0 ) {
				updateDailyDisplays();
			}

			String msg = "Displayed price=" + lastAdPrice;

			if ( activeTier != null ) {
				msg += (" " + activeTier.name);
			}

			log( msg );
		}

		return result;
	}

	// base implementation of ad display, subclasses override
	public boolean display() {

		return false;
	}

	// called by subclass when it receives an expired notification from ad network
	public void expireAd() {

		// Runs adExpired on the main thread, directly when already there or through runOnUiThread
		// otherwise; ExpireAdTask also calls this.
		try {
			if ( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
				adExpired();
			}
			else {
				activity.runOnUiThread( new Runnable() {
					public void run()
					{
						adExpired();
					}
				});
			}
		}
		catch ( Throwable e ) {
			e.printStackTrace();
		}
	}

	// base implementation, subclass can implement if they want to expire ads based on time
	protected void startExpirationTimer() {

		// getAdExpirationTime() returns 0 by default, which means no timer. With 55 minutes,
		// ExpireAdTask is posted after 3,300,000 ms; the 1000L literal makes the product a long.
		// Any pending expiry is cleared first, so only one is armed.
		int minutes = getAdExpirationTime();

		if ( minutes > 0 ) {
			long milliseconds = minutes * 60 * 1000L;

			clearAdExpiredTimer();

			if ( controller != null && controller.getHandler() != null ) {
				controller.getHandler().postDelayed( ExpireAdTask, milliseconds );
			}
		}
	}

	private Runnable ExpireAdTask;

	// client code informs controller to disable an adapter
	public final void disableAdapter() {

		// Stops the expiry and dead man timers before handing the adapter to
		// controller.takeSourceOutOfService. It does not change requestInProgress or the reward
		// timer.
		log( "disableAdapter" );

		clearAdExpiredTimer();

		enabled = false;
		clearDeadMan();

		if ( controller != null ) {
			controller.takeSourceOutOfService( this );
		}
	}

	/**
	 * Sets rewardSent, so a late adRewarded cannot grant the reward after the controller has been
	 * told of the error.
	 */
	private void rewardError() {

		log( "rewardError" );
		rewardSent = true;
		controller.adRewardedError( this );
	}

	// base implementation, will be overridden
	public boolean doesNotifyOfReward() {

		return false;
	}

	/**
	 * Armed from adDismissed for networks that send their own reward callback. If no reward
	 * arrives within rewardTimeoutMillis, RewardTimeoutTask reports rewardError.
	 */
	private void setupRewardTimer() {

		if ( rewardSent ) {
			return;
		}

		log( "setupRewardTimer" );

		if ( controller != null && controller.getHandler() != null ) {
			controller.getHandler().postDelayed( RewardTimeoutTask, rewardTimeoutMillis );
		}
	}

	private Runnable RewardTimeoutTask;

	private void clearRewardTimer() {

		try {
			controller.getHandler().removeCallbacks( RewardTimeoutTask );
		}
		catch ( Throwable e ) {
			// nothing to report
		}
	}

	// called by subclass when the ad is dismissed
	public void adDismissed() {

		// Repeated dismiss callbacks act once per display, since preDisplay resets dismissed.
		if ( dismissed ) {
			return;
		}

		log( "adDismissed" );

		dismissed = true;

		dismissTime = System.currentTimeMillis();

		// The controller hears of the dismiss before the reward is handled, so for networks that
		// do not notify of rewards, the reward follows the dismiss.
		controller.adDismissed( this, false );

		if ( rewarded ) {
			if ( doesNotifyOfReward() == false ) {
				adRewarded();
			}
			else {
				setupRewardTimer();
			}
		}

		// Caps apply only outside test mode. With sessioncap 3, the third dismissed display
		// disables the adapter. With dailycap 5 and 4 saved displays, the first display of this
		// session does.
		if ( testMode == false ) {
			if ( sessionCap > 0 ) {
				if ( displays >= sessionCap ) {
					// disable this ad net
					log( "session cap reached" );
					disableAdapter();
				}
			}

			if ( dailyCap > 0 ) {
				if ( ( displays + savedDailyDisplays ) >= dailyCap ) {
					log( "daily cap reached" );
					disableAdapter();
				}
			}
		}
	}

	/**
	 * controller.reportClick is called for every click, while the SW click event goes out only for
	 * the first click of a display, since preDisplay resets clicked.
	 */
	protected final void reportClick() {

		log( "reportClick" );

		if ( clicked == false ) {
			// only report the first click - this is for some cases where click comes in more
			// than once
			if ( rewarded ) {
				controller.addSWClickEvent( "rewarded", this );
			}
			else {
				controller.addSWClickEvent( "interstitial", this );
			}
		}

		controller.reportClick( this );
		clicked = true;
	}

	/**
	 * Clears the reward timeout first, so it cannot report an error after a grant. Ignored for
	 * non-rewarded displays or when the outcome was already sent.
	 */
	protected final void adRewarded() {

		clearRewardTimer();

		if ( rewardSent ) {
			return;
		}

		if ( rewarded == false ) {
			return;
		}

		// Because rewardSent is already true when adRewardedTask runs on the main thread, that
		// task calls controller.adRewarded directly rather than rerunning adRewarded.
		rewardSent = true;

		if ( isFromMainThread() == false ) {
			log( "adRewarded not on main thread" );

			try {
				activity.runOnUiThread( adRewardedTask );
			}
			catch ( Throwable e ) {
				e.printStackTrace();
			}

			return;
		}

		controller.adRewarded( this );
	}

	private Runnable adRewardedTask;

	/**
	 * responseTime and requestMsg are set before any move to the main thread, so they reflect when
	 * the callback arrived. On the main thread, it clears the dead man timer and drops callbacks
	 * that arrive with no request in progress, for example after a timeout. It records the last ad
	 * net as R or RR even for a disabled adapter. Counting a fill, starting the expiry timer and
	 * notifying the controller happen only while the adapter is enabled.
	 */
	public void requestSuccess() {

		responseTime = System.currentTimeMillis() - requestStartTime;
		requestMsg = "SUCCESS";

		if ( isFromMainThread() == false ) {
			log( "requestSuccess not on main thread" );

			try {
				activity.runOnUiThread( requestSuccessTask );
			}
			catch ( Throwable e ) {
				e.printStackTrace();
			}

			return;
		}

		log( "requestSuccess" );

		// stop the dead man timer
		clearDeadMan();

		if ( requestInProgress == false ) {
			log( "requestSuccess: request not in progress" );
			return;
		}

		requestInProgress = false;

		if ( controller != null ) {
			if ( rewarded ) {
				if ( adID != null ) {
					controller.storeLastAdNet( netName + " " + adID, "RR" );
				}
				else {
					controller.storeLastAdNet( netName, "RR" );
				}
			}
			else {
				if ( adID != null ) {
					controller.storeLastAdNet( netName + " " + adID, "R" );
				}
				else {
					controller.storeLastAdNet( netName, "R" );
				}
			}
		}

		// don't notify controller if adapter is disabled
		if ( enabled == false ) {
			log( "adapter not enabled, requestSuccess not done" );
			return;
		}

		++fills;

		if ( controller != null ) {
			startExpirationTimer();
			controller.requestSuccess( this );
		}
	}

	private Runnable requestSuccessTask;

	/**
	 * Moves to the main thread like requestSuccess, then reposts itself every 500 ms while
	 * preRequest is still inside request(), so the failure is processed after preRequest returns.
	 * Callbacks with no request in progress or for a disabled adapter stop after clearing the dead
	 * man timer.
	 */
	public final void requestError() {

		responseTime = System.currentTimeMillis() - requestStartTime;
		requestMsg = "NO_FILL";

		if ( isFromMainThread() == false ) {
			log( "requestError not on main thread" );

			try {
				activity.runOnUiThread( requestErrorTask );
			}
			catch ( Throwable e ) {
				e.printStackTrace();
			}

			return;
		}

		if ( inPrerequest ) {
			log( "inPrerequest is true" );

			try {
				controller.getHandler().postDelayed( requestErrorTask, 500 );
			}
			catch ( Throwable e ) {
				e.printStackTrace();
			}

			return;
		}

		errorReceived = true;

		if ( requestErrorMsg != null ) {
			log( "requestError: " + requestErrorMsg );
		}
		else {
			log( "requestError" );
		}

		// stop the dead man timer
		clearDeadMan();

		if ( requestInProgress == false ) {
			log( "requestError: request not in progress" );
			return;
		}

		requestInProgress = false;

		if ( enabled == false ) {
			log( "adapter not enabled, requestError not done" );
			return;
		}

		// decrement attempts only for non test ads
		if ( testMode == false ) {
			// With attempts 2, the first failure leaves 1 and the second leaves 0. enabled is
			// cleared before controller.requestError, so the controller sees the adapter as
			// disabled, and disableAdapter follows.
			if ( --attempts < 1 ) {
				enabled = false;
			}
		}

		if ( controller != null ) {
			controller.requestError( this );
		}

		if ( testMode == false ) {
			if ( attempts < 1 ) {
				disableAdapter();
			}
		}
	}

	private Runnable requestErrorTask;

	// report ad has expired for some reason
	public void adExpired() {

		// Clears the expiry timer and then tells the active tier before the controller.
		log( "adExpired" );

		clearAdExpiredTimer();

		// if ad expired is called when we were waiting on a request, don't take our adapter out of service, just ignore
		if ( enabled == false ) {
			return;
		}

		if ( activeTier != null ) {
			activeTier.adExpired( this );
		}

		controller.adExpired( this );
	}

	/**
	 * Returns false here, so getAdPrice returns 0 unless a subclass overrides this.
	 */
	public boolean isAdReady() {

		return false;
	}

	/**
	 * A disabled or not-ready adapter gives 0. A positive floor wins over the tier's threshold
	 * price, and with no floor and no tier the price is 0. A floor of 1.5 returns 1.5 even when
	 * the tier threshold is 3.0.
	 */
	public double getAdPrice() {

		if (enabled == false) {
			return 0;
		}

		if (isAdReady() == false) {
			return 0;
		}

		if (priceFloor > 0.0) {
			return priceFloor;
		}

		if ( activeTier != null ) {
			return activeTier.getThresholdPrice();
		}

		return 0;
	}

	/**
	 * Unlike getAdPrice, this ignores enabled and readiness and returns only the configured floor.
	 */
	public double getBannerPrice() {

		if ( priceFloor > 0.0 ) {
			return priceFloor;
		}

		return 0;
	}

	public double getNativePrice() {

		if ( priceFloor > 0.0 ) {
			return priceFloor;
		}

		return 0;
	}

	public double getRealPrice() {

		return 0;
	}

	public double getPrecachePrice() {

		return 0;
	}

	public String getSupportInfo() {

		return netName;
	}

	/**
	 * Each entry needs country and value, and value is parsed for every entry, so a bad number in
	 * another country's entry is still logged. Later matches override earlier ones: entries US 2.0
	 * then us 2.5, with country US, leave a floor of 2.5. A missing key logs through the
	 * JSONException branch, and a bad number logs through the RuntimeException branch with the
	 * value just read.
	 */
	private void getAdPriceForAdapterByCountry(JSONArray pricepoints) {
		String country = controller.getAdParams().getCountry();
		String value = "";

		for (int i = 0 ; i < pricepoints.length(); i++) {
			try {
				JSONObject p = pricepoints.getJSONObject(i);
				String country_code = p.getString("country");
				value = p.getString("value");
				double priceFloorCountry = Double.parseDouble(value);
				if (country_code.equalsIgnoreCase(country))
				{
					priceFloor = priceFloorCountry;
					priceFloorString = value;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				controller.logConfigError("country and value can not be empty.");
			} catch (RuntimeException e) {
				String msg = "The value (" + value + ") of pricefloors of source (" + sourceName + ") is not a correct format";
				controller.logConfigError(msg);
			}
		}
	}

	/**
	 * init rejects the adapter if netName is still null after this call, so a subclass sets it
	 * here.
	 */
	public void adapterInit( JSONObject params ) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public boolean startNet() {

		return false;
	}

	public void refresh() {
	}

	/**
	 * processParams rejects a source whose positive minlevel is below this value.
	 */
	public int getMinLevel() {

		return MINLEVEL;
	}

	/**
	 * processParams rejects a source whose level is above this value.
	 */
	public int getSupportedLevel() {

		return MAXLEVEL;
	}

	public boolean getBanner( Activity activity ) {

		return false;
	}

	public void clearBanner() {
	}

	public View getBannerView() {

		return null;
	}

	public boolean supportsBanners() {

		return false;
	}

	public boolean supportsBannerPrecache() {

		return false;
	}

	public void startBannerPrecache() {
	}

	public void stopBannerPrecache() {
	}

	public String getAdResponseInfo() {

		return null;
	}

	public boolean supportsOfferwall() {

		return false;
	}

	public boolean supportsNative() {

		return false;
	}

	public boolean getNative( ACNativeAdRequest request ) {

		return false;
	}

	public void nativeDisplayFinished( ACNativeAdRequest request ) {
	}

	/**
	 * Minutes until a loaded ad expires; 0 means startExpirationTimer posts nothing.
	 */
	public int getAdExpirationTime() {

		return 0;
	}

	/**
	 * processDisableSDK compares disablesdk entries with this value exactly.
	 */
	public String getSDKVersion() {

		return "unknown";
	}

	public boolean supportsBidder() {

		return false;
	}

	/**
	 * Returning false lets a source omit netid in init and skips the netid format checks.
	 */
	public boolean shouldCheckNetID() {

		return true;
	}

	/**
	 * preDisplay writes this into the crash string next to netName.
	 */
	public String bidderName() {

		return "";
	}

	public String getTdPlacementID() {
		return tdPlacementID;
	}

	public void addInfoToEvent( HashMap<String,Object> paramMap ) {
	}

	public void addInfoToSWEvent( HashMap<String,Object> paramMap ) {
	}

	public int supportsRVBidder() {

		return 0;
	}

	public void revokeConsent() {
	}
}
