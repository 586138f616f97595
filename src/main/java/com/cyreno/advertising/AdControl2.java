/*
 * Exposes a simple ad API that hands nearly all work to one MWAdNetController, which the
 * five-argument constructor creates and keeps for the life of the object. Most instance methods
 * forward to that controller or read and write its public fields. Methods that take a placement
 * store it on the controller just before the display or load call, so the controller sees it
 * during that call. Static methods set process-wide values rather than per-instance ones. With the
 * no-argument constructor the controller stays null, and only revokeConsent, getGender,
 * getAgeRange and getNative check for that.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import com.cyreno.mwx2.MWXSettings;

import java.util.List;

public class AdControl2 {
	public static final String VERSION = "3.2.5";
	/**
	 * Process-wide value written by setBuildType; it is shared by every instance rather than held
	 * per object.
	 */
	public static int BuildType;
	private MWAdNetController controller;

	/**
	 * Leaves controller null, so any method that does not check for null must not be called on an
	 * object built this way.
	 */
	public AdControl2() {

	}

	/**
	 * Logs the version, then stamps the same constant onto the new controller so both report a
	 * matching version string.
	 */
	public AdControl2(MWActivity actv, String paramsName, AdTestListener2 testListener, boolean hasConsent, boolean gdpr) {
		Log.i("AdControl2", "Version=" + VERSION);
		controller = new MWAdNetController(actv, paramsName, testListener, hasConsent, gdpr);
		controller.version = VERSION;
	}

	public static void setBuildType(int b) {
		BuildType = b;
	}

	/**
	 * When the shared settings context is unset but a static activity exists, that activity is
	 * copied in first so the ID lookup has a context; otherwise the lookup runs with whatever
	 * context is already set.
	 */
	public static String getMWXGlobalID() {
		if (MWXSettings.context == null && UnityAdControl.activity != null) {
			MWXSettings.context = UnityAdControl.activity;
		}
		return MWIDController.getProdMWXID();
	}

	public void revokeConsent() {
		if (this.controller != null)
			this.controller.revokeConsent();
	}

	/**
	 * Sets a static flag on the controller class, so it affects every controller in the process,
	 * including ones built later.
	 */
	public static void setAndroidGo() {
		MWAdNetController.AndroidGo = true;
	}

	/**
	 * Writes both values straight onto the controller, so it must be called only after the full
	 * constructor has run.
	 */
	protected void setUnity(boolean unity, String unityVersion) {
		this.controller.unity = unity;
		this.controller.unityVersion = unityVersion;
	}

	public AdParams2 getAdParams() {
		return this.controller.getAdParams();
	}

	public MWAdNetController getController() {
		return this.controller;
	}

	/**
	 * Although this is an instance method, the flag is static, so the value applies to all
	 * instances at once.
	 */
	public void setLogging(boolean test) {
		MWAdNetController.logging = test;
	}

	public void setAudioManager(AudioManager audio) {
		this.controller.audio = audio;
	}

	public String getCachedAdInfo() {
		return this.controller.getCachedAdInfo();
	}

	public boolean onBackPressed() {
		return this.controller.onBackPressed();
	}

	/**
	 * Does nothing; activity results are not passed on to the controller.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public String getGender() {
		if (this.controller == null)
			return null;
		return this.controller.mwGender;
	}

	public String getAgeRange() {
		if (this.controller == null)
			return null;
		return this.controller.mwAgeRange;
	}

	public void allowDemographicAds() {
		this.controller.allowDemographicAds();
	}

	/**
	 * While no ads have been shown and rapidAdDelay is positive, the rapid delay wins. For
	 * example, with adsShown 0, rapidAdDelay 5 and adDelayTime 30 it returns 5; after one ad it
	 * returns 30. A rapidAdDelay of 0 always yields adDelayTime.
	 */
	public int getDisplayTaskDelayTime() {
		if (this.controller.adsShown == 0 && this.controller.rapidAdDelay > 0)
			return this.controller.rapidAdDelay;
		return this.controller.adDelayTime;
	}

	public long getMinTime() {
		return this.controller.getMinAdTime();
	}

	public boolean getAdWasDisplayed() {
		return this.controller.adWasDisplayed;
	}

	public boolean isAdDisplaying() {
		return this.controller.isAdDisplaying();
	}

	public String getSDKVersionFromSource(String adName) {
		return this.controller.getSDKVersionFromSource(adName);
	}

	public long getLastAdTime() {
		return this.controller.lastAdTime;
	}

	public String getLastAdNets() {
		return this.controller.getLastAdNets();
	}

	public String getAdvertisingID() {
		return this.controller.deviceAdvertisingID;
	}

	public boolean isTimeForAd() {
		return this.controller.isTimeForAd();
	}

	/**
	 * The placement stays on the controller after this call and is only replaced by the next call
	 * that sets it.
	 */
	public boolean displayAd(String placement) {
		this.controller.placement = placement;
		return this.controller.displayAd(true);
	}

	public boolean displayAdTime(int secs, String placement) {
		this.controller.placement = placement;
		return this.controller.displayAdTime(secs);
	}

	/**
	 * Passes null, which overwrites any placement left over from an earlier call.
	 */
	public boolean displayAd() {
		return displayAd(null);
	}

	public boolean displayAdTime(int secs) {
		return displayAdTime(secs, null);
	}

	public boolean isOfferwallAvailable() {
		return this.controller.isOfferwallAvailable();
	}

	public boolean displayOfferwall() {
		return this.controller.displayOfferwall();
	}

	public String getLastDisplayAdNetworkName() {
		return this.controller.getLastDisplayAdNetworkName();
	}

	/**
	 * Rewarded and interstitial calls write the same placement field, so each call replaces
	 * whatever placement the other type last set.
	 */
	public boolean displayRewardedAd(String placement) {
		this.controller.placement = placement;
		return this.controller.displayRewardedAd();
	}

	public boolean displayRewardedAdWithTierName(String tierName, String placement) {
		this.controller.placement = placement;
		return this.controller.displayRewardedAd(tierName);
	}

	public boolean displayRewardedAdWithTierName(String tierName) {
		return displayRewardedAdWithTierName(tierName, null);
	}

	public List<String> getRewardedTierNames() {
		return this.controller.getRewardedTierNames();
	}

	public boolean displayRewardedAd() {
		return displayRewardedAd(null);
	}

	public String getLastRewardedAdNetworkName() {
		return this.controller.getLastRewardedAdNetworkName();
	}

	public String getLastRewardedAdSourceName() {
		return this.controller.getLastRewardedAdSourceName();
	}

	public boolean getLastRewardedAdClicked() {
		return this.controller.getLastRewardedAdClicked();
	}

	public boolean isRewardedAdAvailable() {
		return this.controller.isRewardedAdAvailable();
	}

	public boolean isRewardedAdAvailable(String tierName) {
		return this.controller.isRewardedAdAvailable(tierName);
	}

	public void activateRewardedAd() {
		this.controller.activateReward();
	}

	public void activateRewardedAd(String tierName) {
		this.controller.activateReward(tierName);
	}

	/**
	 * Banners use their own placementBanner field, so a banner placement never overwrites the
	 * interstitial or rewarded placement.
	 */
	public View getBanner(Activity activity, String placement) {
		this.controller.placementBanner = placement;
		return this.controller.getBanner(activity);
	}

	public View getBanner(Activity activity) {
		return getBanner(activity, null);
	}

	/**
	 * The banner placement is reset after clearing, so a stale value does not stay on the
	 * controller once no banner remains.
	 */
	public void clearBanner() {
		this.controller.clearBanner();
		this.controller.placementBanner = null;
	}

	/**
	 * Returns false without trying to load when there is no controller; the native placement uses
	 * its own field.
	 */
	public boolean getNative(Activity activity, ACNativeAdRequest request, String placement) {
		if (this.controller == null)
			return false;
		this.controller.placementNative = placement;
		return this.controller.getNative(activity, request);
	}

	public boolean getNative(Activity activity, ACNativeAdRequest request) {
		return getNative(activity, request, null);
	}

	public String getBackupInternalURL() {
		return this.controller.backupInternalURL;
	}

	public String getCurrentInternalURL() {
		return this.controller.currentInternalURL;
	}

	public String getCurrentInternalKochavaURL() {
		return this.controller.currentInternalKochavaURL;
	}

	public boolean getInternalAdShowing() {
		return this.controller.internalAdShowing;
	}

	public void setInternalAdShowing(boolean set) {
		this.controller.internalAdShowing = set;
	}

	public void internalAdDismiss() {
		this.controller.internalAdDismiss();
	}

	public void optOutCCPA() {
		this.controller.optOutCCPASaleOfData();
	}

	public void optInCCPA() {
		this.controller.optInCCPASaleOfData();
	}

	public void setBannerRefreshTime(int time) {
		this.controller.setBannerRefreshTime(time);
	}

	public int getTotalAdsDisplayed() {
		// The cast picks the typed overload, and null is passed on to the controller unchanged.
		return getTotalAdsDisplayed((MWAdNetController.AdTypes)null);
	}

	public int getTotalAdsDisplayed(MWAdNetController.AdTypes adType) {
		return this.controller.getTotalAdsDisplayed(adType);
	}

	public double getTotalAdsRevenue() {
		return getTotalAdsRevenue((MWAdNetController.AdTypes)null);
	}

	public double getTotalAdsRevenue(MWAdNetController.AdTypes adType) {
		return this.controller.getTotalAdsRevenue(adType);
	}

	public boolean isInterstitialReady() {
		return this.controller.isInterstitialReady();
	}

	/**
	 * Catches any Throwable from the controller, including errors, prints it, and returns false,
	 * so callers get the same result as when no ad is shown.
	 */
	public boolean displayInternalRewardedAd() {
		try {
			return this.controller.displayInternalRewardedAd();
		} catch (Throwable ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
