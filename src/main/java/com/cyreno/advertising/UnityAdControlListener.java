/*
 * Callbacks for ad lifecycle, reward, click and logging events. Implementations receive only
 * strings and ints; structured data for logEvent and logAdData arrives as JSON text.
 */
package com.cyreno.advertising;

/**
 * Implemented on the Unity side; UnityAdControl passes the ad events on to it.
 */
public interface UnityAdControlListener {
	void adParamsReady();

	void adDisplayTimeout();

	void adBannerReady();

	void requestSuccess();

	void requestError();

	void adCrashData(String data, String key);

	void adDismissed();

	void offerwallCredits(int credits, int totalCredits);

	void onMWIDReceived(String mwid);

	void adRewarded(int status);

	void firstInterstitialLoaded();

	void adClick(String source, String campaign, String placement);

	void logEvent(String name, String json);

	void logAdData(String json);
}
