/*
 * Holds the state of one native ad request as flags that the serving adapter and the host set in
 * turn: ready or error when filling ends, shown on the first display, clicked, and finished when
 * the ad leaves the screen. Attribute reads, impressions and clicks go to the MWX2 native object
 * when one is attached. The adapter hears about the first click and about the end of display.
 */
package com.cyreno.advertising;

import android.app.Activity;

import com.cyreno.mwx2.internal.Native;

/**
 * One request for a native ad, from asking through display to the end of display. The adapter
 * that serves it fills in nativeAdapter, adNetwork and (for MWX2) nativeAdMWX2.
 */
public class ACNativeAdRequest {

	// the host's layout of the ad: x, y, width, height, icon size, text size, flags
	public final int[] layout;

	public boolean error;
	public boolean ready;
	public boolean clicked;
	public boolean shown;
	public boolean finished;
	public MWAdNetAdapter nativeAdapter;
	public String adNetwork;
	public Native nativeAdMWX2;

	public ACNativeAdRequest(int x, int y, int width, int height, int iconSize, int textSize, int flags) {
		// The array keeps the constructor's order, so index 0 is x and index 6 is flags; readers
		// index it by position.
		layout = new int[] { x, y, width, height, iconSize, textSize, flags };
	}

	// the adapter has an ad
	public void nativeAdReady() {
		error = false;
		ready = true;
	}

	// no adapter could fill the request
	public void nativeAdError() {
		ready = false;
		error = true;
	}

	// a text asset or url of the ad ("Title", "Text", "IconImageUrl", ...), "" if none
	public String getNativeAdAttribute(String name) {
		if (nativeAdMWX2 != null)
			return nativeAdMWX2.getAttribute(name);
		return "";
	}

	// the host is putting the ad on screen
	public void readyToDisplayNativeAd() {
		// The impression is counted at most once, and only after nativeAdReady; a call before that
		// or a second call does nothing.
		if (!ready || shown)
			return;
		shown = true;
		if (nativeAdMWX2 != null)
			nativeAdMWX2.impression();
	}

	public void clickOnUIThread() {
		Activity activity = nativeAdapter != null ? nativeAdapter.activity : null;
		Runnable click = new Runnable() {
			public void run() {
				// first is read before clicked is set, so the controller hears only the first
				// click, while every click still reaches the MWX2 ad.
				boolean first = !clicked;
				clicked = true;
				if (nativeAdMWX2 != null)
					nativeAdMWX2.click();
				if (first && nativeAdapter != null && nativeAdapter.controller != null)
					nativeAdapter.controller.reportClick(nativeAdapter);
			}
		};
		// Without an adapter activity the click runs on the calling thread.
		if (activity != null)
			activity.runOnUiThread(click);
		else
			click.run();
	}

	// the host took the ad off screen
	public void displayFinished() {
		// The flag lets the adapter callback run only once, however often the host calls this.
		if (finished)
			return;
		finished = true;
		if (nativeAdapter != null)
			nativeAdapter.nativeDisplayFinished(this);
	}

	public String unityAdNetName() {
		return adNetwork == null ? "Unknown" : adNetwork;
	}
}
