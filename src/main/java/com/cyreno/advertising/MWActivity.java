/*
 * Contract between the ad controller and the host app. The controller pulls the activity, the
 * sound state and the old style house ad resources from the host. It pushes display, dismiss,
 * reward, offerwall credit, first-load and device id events to the host, and it flags pauses
 * caused by ads so the host can tell them from user pauses.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

/**
 * The host of the ad controller: the activity (or bridge) that shows the ads and hears about
 * them. The controller calls these on the UI thread unless noted.
 */
public interface MWActivity {
	// activity the ads are shown over
	Activity getActivity();

	boolean isSoundOn();

	// an interstitial or rewarded ad went on screen
	void adWasDisplayed();

	void adDismissed();

	// 0 = the reward was earned, 1 = it was not
	void adRewarded(int status);

	void offerwallCredits(int credits, int totalCredits);

	void firstInterstitialLoaded();

	// data kept for crash reports
	void setCrashString(String key, String data);

	// old style house ad: layout resource, the view id inside it and the button id
	int getInternalAdLayout();

	int getInternalAdLayoutId();

	int getInternalAdButton();

	// old style house ad: info of house ad number index (image name, click url, ...)
	ArrayList<String> getInternalAdInfo(int index);

	int getMaxInternalAds();

	// skip button of the old style house ad was pressed
	void internalAdSkipAction(View view);

	// the next pause/resume is caused by an ad and not by the user
	void setNoStartStop();

	// the device id given by the ad server arrived
	void onMWIDReceived(String mwid);
}
