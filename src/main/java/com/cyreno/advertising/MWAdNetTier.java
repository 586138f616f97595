/*
 * Runs one waterfall tier over a list of source adapters that other tiers may share. startRequests
 * begins a round, and requestNext moves position forward until a source accepts. The source
 * callbacks requestSuccess, requestError and adExpired move the tier on; after the last source,
 * finished either schedules a rewarded retry or tells the controller. Banner and native requests
 * walk the same list through their own methods. position, currentAdapter and the pending rewarded
 * task are shared state, and the life cycle calls pause and resume it.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tier of the ad waterfall, read from an entry of the "Tiers" section:
 *
 *   {"name":"Tier1", "priority":1, "type":"interstitial", "select":"O",
 *    "sources":["MAX1","BM1"], "price":0.50}
 *
 * "type" is interstitial (the default), rewarded, banner, native, bidder or offerwall. "sources"
 * names sources of the "Sources" section. "select" is the order the sources are tried in: "O" in
 * the listed order (the default), "R" in a new random order each round. "price" is the threshold
 * price given to ads of sources that report no price of their own.
 *
 * A tier asks its sources for an ad one after the other: the first source that fills becomes the
 * tier's current adapter; when every source has failed the tier is finished and the controller
 * moves on to the next tier. Banner and native tiers work the same way when a banner or native ad
 * is asked for.
 */
public class MWAdNetTier {

	// how long a finished rewarded tier waits before asking its sources again
	private static final int REWARD_RETRY_DELAY = 10000;
	// delay before a rewarded tier asks again after its ad was shown
	private static final int REWARD_RESTART_DELAY = 2000;

	protected MWAdNetController controller;
	/**
	 * Each source added here also registers this tier through addTier, and removeAdapter undoes
	 * both.
	 */
	protected ArrayList<MWAdNetAdapter> sources;
	protected double thresholdPrice;

	public String name;
	public String select;
	public boolean activated;
	public boolean rewarded;
	public boolean banners;
	public boolean nativeAds;
	public boolean bidder;
	public boolean offerwall;
	public boolean unusable;
	public int index;
	public int priority;
	// the source that holds (or is fetching) the tier's ad
	public MWAdNetAdapter currentAdapter;
	public MWAdNetAdapter lastSourceDisplayed;
	// the view banners of this tier are shown in
	public ViewGroup appBannerView;

	// position in sources of the source asked last in this round
	protected int position = -1;
	/**
	 * Set by onPause and onStop; while it is set no rewarded request is made.
	 */
	protected boolean paused;
	// a delayed rewarded request is waiting to run
	private boolean rewardRequestPending;

	/**
	 * Posted through postRewardRequest, which removes any earlier post first, so at most one is
	 * queued.
	 */
	private final Runnable rewardRequestTask = new Runnable() {
		public void run() {
			startRewardTierRequest();
		}
	};

	public MWAdNetTier(MWAdNetController controller, JSONObject params) {
		this.controller = controller;
		sources = new ArrayList<MWAdNetAdapter>();

		name = params.optString("name", null);
		if (name == null || name.length() == 0) {
			// A tier without a name stops here with an empty source list and is marked unusable.
			controller.logConfigError("Tier missing name");
			unusable = true;
			return;
		}

		priority = params.optInt("priority", 0);
		select = params.optString("select", "O");
		thresholdPrice = params.optDouble("price", 0);
		// NaN and negative prices are treated as 0.
		if (Double.isNaN(thresholdPrice) || thresholdPrice < 0)
			thresholdPrice = 0;

		// The type is matched lower-cased, so "Rewarded" works; an unknown type is logged and the
		// tier stays an interstitial tier.
		String type = params.optString("type", "interstitial").toLowerCase();
		if (type.equals("rewarded"))
			rewarded = true;
		else if (type.equals("banner") || type.equals("banners"))
			banners = true;
		else if (type.equals("native"))
			nativeAds = true;
		else if (type.equals("bidder"))
			bidder = true;
		else if (type.equals("offerwall"))
			offerwall = true;
		else if (!type.equals("interstitial"))
			controller.logConfigError("Tier " + name + " has unknown type " + type);

		JSONArray names = params.optJSONArray("sources");
		if (names == null) {
			controller.logConfigError("Tier " + name + " has no sources");
			unusable = true;
			return;
		}

		HashMap<String, MWAdNetAdapter> byName = controller.getSourcesByName();
		for (int i = 0; i < names.length(); i++) {
			String sourceName = names.optString(i, null);
			// Names missing from the Sources section are logged and skipped; unusable sources are
			// skipped without a log.
			MWAdNetAdapter source = (byName == null || sourceName == null) ? null : byName.get(sourceName);
			if (source == null) {
				controller.logConfigError("Tier " + name + " source not found: " + sourceName);
				continue;
			}
			if (source.unusable)
				continue;
			if (!kindSupported(source)) {
				controller.logConfigError("Tier " + name + " source " + sourceName + " does not support this tier type");
				continue;
			}
			// A source listed twice joins only once.
			if (sources.contains(source))
				continue;
			// the tier decides what kind of ads its sources fetch
			if (rewarded)
				source.rewarded = true;
			if (banners)
				source.banners = true;
			if (nativeAds)
				source.nativeAds = true;
			if (bidder)
				source.bidder = true;
			if (offerwall)
				source.offerwall = true;
			sources.add(source);
			source.addTier(this);
		}

		// For example, sources ["A","B"] where A is unknown and B unusable leave the tier empty
		// and unusable.
		if (sources.size() == 0) {
			controller.logConfigError("Tier " + name + " has no usable sources");
			unusable = true;
		}
	}

	/**
	 * Copy of a tier (a bidder tier is made from the generic tier read from the config).
	 */
	protected MWAdNetTier(MWAdNetTier tier) {
		controller = tier.controller;
		// The copy gets its own list but the same adapter objects, and the adapters are not
		// registered again here.
		sources = new ArrayList<MWAdNetAdapter>(tier.sources);
		thresholdPrice = tier.thresholdPrice;
		name = tier.name;
		select = tier.select;
		rewarded = tier.rewarded;
		banners = tier.banners;
		nativeAds = tier.nativeAds;
		bidder = tier.bidder;
		offerwall = tier.offerwall;
		unusable = tier.unusable;
		index = tier.index;
		priority = tier.priority;
	}

	private boolean kindSupported(MWAdNetAdapter source) {
		if (banners)
			return source.supportsBanners();
		if (nativeAds)
			return source.supportsNative();
		if (offerwall)
			return source.supportsOfferwall();
		if (bidder)
			return source.supportsBidder();
		// Interstitial and rewarded tiers accept every source.
		return true;
	}

	protected void log(String msg) {
		controller.log("Tier " + name + ": " + msg);
	}

	protected Handler handler() {
		return controller.getHandler();
	}

	/**
	 * A tier that is none of the special kinds, i.e. one of the interstitial waterfall.
	 */
	public boolean isNormalTier() {
		return !rewarded && !banners && !nativeAds && !bidder && !offerwall;
	}

	// ////////////////////////////////////////////////////////////////////
	// requests

	/**
	 * Starts a round of requests, unless the tier already holds an ad or is fetching one.
	 *
	 * @return true if the tier has an ad or a request is under way
	 */
	public boolean startRequests() {
		if (unusable || sources.size() == 0)
			return false;

		// A current adapter that is still fetching or holds an ad means the round is under way; a
		// disabled or empty one is dropped and a new round starts.
		if (currentAdapter != null) {
			if (currentAdapter.enabled && (currentAdapter.requestInProgress || currentAdapter.isAdReady()))
				return true;
			currentAdapter = null;
		}

		// The shuffle reorders sources in place, which also changes the indexes that requestError
		// and removeAdapter look up.
		if ("R".equalsIgnoreCase(select))
			Collections.shuffle(sources, controller.rand != null ? controller.rand : new java.util.Random());

		// -1 makes the pre-increment in requestNext start at index 0.
		position = -1;
		return requestNext();
	}

	/**
	 * Asks the sources after position, in turn, until one takes the request.
	 */
	protected boolean requestNext() {
		while (++position < sources.size()) {
			MWAdNetAdapter source = sources.get(position);
			if (!source.enabled || source.unusable)
				continue;
			// A source that refuses preRequest is passed over for the rest of this round.
			if (source.preRequest(this)) {
				currentAdapter = source;
				log("requesting " + source.sourceName);
				return true;
			}
		}
		// When the walk reaches the end, position is left at sources.size().
		currentAdapter = null;
		return false;
	}

	public void requestSuccess(MWAdNetAdapter ad) {
		log("requestSuccess " + ad.sourceName);
		currentAdapter = ad;
	}

	public void requestError(MWAdNetAdapter ad) {
		log("requestError " + ad.sourceName);
		// A failure from a source other than the one being waited on is ignored, unless the tier
		// is waiting on none.
		if (ad != currentAdapter && currentAdapter != null)
			return;

		int failed = sources.indexOf(ad);
		// position jumps to the failing source, so the walk resumes right after it: with sources
		// A, B, C and B failing, C is asked next.
		if (failed >= 0)
			position = failed;

		if (requestNext())
			return;

		finished();
	}

	// every source of the round failed
	protected void finished() {
		log("finished");
		currentAdapter = null;
		// A finished rewarded tier retries itself after 10000 ms and an interstitial tier hands
		// over to the controller; the other kinds just stop.
		if (rewarded) {
			activated = false;
			postRewardRequest(REWARD_RETRY_DELAY);
		} else if (isNormalTier()) {
			controller.tierFinished(this);
		}
	}

	public void adExpired(MWAdNetAdapter ad) {
		// Expiry of any ad other than the current one is ignored.
		if (ad != currentAdapter)
			return;
		log("adExpired " + ad.sourceName);
		currentAdapter = null;
		if (rewarded) {
			postRewardRequest(REWARD_RESTART_DELAY);
		} else if (isNormalTier()) {
			// A normal tier starts a new round from the first source at once.
			startRequests();
		}
	}

	/**
	 * The source leaves the tier for good (taken out of service).
	 */
	public void removeAdapter(MWAdNetAdapter ad) {
		int idx = sources.indexOf(ad);
		ad.removeTier(this);
		if (idx < 0)
			return;
		sources.remove(idx);
		// position moves down when the removed entry is at or before it: with position 2 in
		// [A,B,C,D], removing B gives position 1, and D is asked next.
		if (idx <= position)
			position--;
		if (sources.size() == 0)
			unusable = true;
		if (ad == currentAdapter) {
			currentAdapter = null;
			// Only the loss of a source still fetching an interstitial or rewarded ad makes the
			// tier move on; banner and native tiers are left idle here.
			if (!unusable && !banners && !nativeAds && ad.requestInProgress) {
				if (!requestNext())
					finished();
			}
		}
	}

	/**
	 * The ad of this source was shown; the tier no longer holds it.
	 */
	public void clearAdapterState(MWAdNetAdapter ad) {
		if (ad == currentAdapter)
			currentAdapter = null;
	}

	// ////////////////////////////////////////////////////////////////////
	// display

	public boolean isAdReadyToDisplay() {
		// A current adapter that is still fetching or was disabled does not count as ready.
		return currentAdapter != null && currentAdapter.enabled && !currentAdapter.requestInProgress
				&& currentAdapter.isAdReady();
	}

	public boolean display() {
		if (!isAdReadyToDisplay())
			return false;
		MWAdNetAdapter ad = currentAdapter;
		if (!ad.preDisplay(this))
			return false;
		lastSourceDisplayed = ad;
		// The shown ad leaves the tier, so the next startRequests begins a fresh round.
		currentAdapter = null;
		return true;
	}

	public boolean displayRewardedAd() {
		if (!rewarded)
			return false;
		if (display())
			return true;
		// nothing to show: make sure the tier is fetching
		startRewardTierRequest();
		return false;
	}

	public boolean isRewardedAdAvailable() {
		return rewarded && isAdReadyToDisplay();
	}

	public void startRewardTierRequest() {
		// A delayed request is cancelled first, so a direct call and a posted one never both run.
		handler().removeCallbacks(rewardRequestTask);
		// While paused nothing is asked and rewardRequestPending is left as it was, so onResume
		// can schedule the request again.
		if (paused)
			return;
		rewardRequestPending = false;
		// activated records that a round is under way; onResume checks it.
		if (startRequests())
			activated = true;
	}

	// after a rewarded ad was shown, fetch the next one shortly
	public void startRewardTierRequestDelay() {
		currentAdapter = null;
		postRewardRequest(REWARD_RESTART_DELAY);
	}

	private void postRewardRequest(int delay) {
		// Handler failures are only printed, and rewardRequestPending then stays unchanged.
		try {
			handler().removeCallbacks(rewardRequestTask);
			handler().postDelayed(rewardRequestTask, delay);
			rewardRequestPending = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// prices

	// price of the ad the tier holds, 0 without one
	public double getAdPrice() {
		if (!isAdReadyToDisplay())
			return 0;
		// A tier without a ready ad reports 0, so it loses any price comparison against a positive
		// bid.
		return currentAdapter.getAdPrice();
	}

	// price given to ads of sources that report none
	public double getThresholdPrice() {
		return thresholdPrice;
	}

	// what a bidder must beat: the price of the ad this tier holds
	public double getActiveAdPrice() {
		return getAdPrice();
	}

	// ////////////////////////////////////////////////////////////////////
	// banners

	/**
	 * The view the tier's banners appear in; the first banner source that loads fills it.
	 */
	public View getBanner(Activity activity) {
		if (!banners || unusable)
			return null;
		// The container is made once and reused until clearBanner drops it.
		if (appBannerView == null)
			appBannerView = new FrameLayout(activity);
		// Every call restarts the walk from the first source.
		position = -1;
		requestNextBanner(activity);
		return appBannerView;
	}

	private boolean requestNextBanner(Activity activity) {
		while (++position < sources.size()) {
			MWAdNetAdapter source = sources.get(position);
			if (!source.enabled || source.unusable)
				continue;
			source.activeTier = this;
			try {
				// A true result means the source took the request; a source that throws is logged
				// and the next one is tried.
				if (source.getBanner(activity)) {
					currentAdapter = source;
					return true;
				}
			} catch (Throwable t) {
				controller.logCriticalError("getBanner " + source.sourceName, t);
			}
		}
		currentAdapter = null;
		return false;
	}

	public void bannerLoaded(MWAdNetAdapter ad) {
		log("bannerLoaded " + ad.sourceName);
		currentAdapter = ad;
		if (appBannerView == null)
			return;
		View view = ad.getBannerView();
		// A view can have only one parent, so it is taken out of any other parent first; the
		// container then holds only this banner.
		if (view != null && view.getParent() != appBannerView) {
			if (view.getParent() instanceof ViewGroup)
				((ViewGroup) view.getParent()).removeView(view);
			appBannerView.removeAllViews();
			appBannerView.addView(view);
		}
	}

	public void bannerLoadFailed(MWAdNetAdapter ad) {
		log("bannerLoadFailed " + ad.sourceName);
		int failed = sources.indexOf(ad);
		if (failed >= 0)
			position = failed;
		// The next source is asked with the failing source's activity, or the controller's when it
		// has none.
		Activity act = ad.activity != null ? ad.activity : controller.getActivity();
		requestNextBanner(act);
	}

	public void clearBanner() {
		if (currentAdapter != null) {
			try {
				currentAdapter.clearBanner();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		currentAdapter = null;
		if (appBannerView != null) {
			appBannerView.removeAllViews();
			// The container is taken out of the host layout and forgotten, so the next getBanner
			// builds a new one.
			if (appBannerView.getParent() instanceof ViewGroup)
				((ViewGroup) appBannerView.getParent()).removeView(appBannerView);
			appBannerView = null;
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// native ads

	public boolean getNative(Activity activity, ACNativeAdRequest request) {
		if (!nativeAds || unusable)
			return false;
		// Native walks keep their place through request.nativeAdapter instead of position.
		return requestNextNative(-1, request);
	}

	private boolean requestNextNative(int after, ACNativeAdRequest request) {
		for (int i = after + 1; i < sources.size(); i++) {
			MWAdNetAdapter source = sources.get(i);
			if (!source.enabled || source.unusable)
				continue;
			source.activeTier = this;
			source.requestStartTime = System.currentTimeMillis();
			try {
				if (source.getNative(request))
					return true;
			} catch (Throwable t) {
				controller.logCriticalError("getNative " + source.sourceName, t);
			}
		}
		return false;
	}

	/**
	 * The source could not fill the native request: the next source is asked, and when there is
	 * none the request ends in error.
	 */
	public void nativeFail(ACNativeAdRequest request) {
		// The walk resumes after the adapter that served the request; with no adapter, or one no
		// longer in the list, indexOf gives -1 and the walk restarts from the first source.
		int after = request.nativeAdapter == null ? -1 : sources.indexOf(request.nativeAdapter);
		request.nativeAdapter = null;
		if (!requestNextNative(after, request)) {
			request.error = true;
			request.nativeAdError();
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// life cycle

	public void onPause() {
		paused = true;
		handler().removeCallbacks(rewardRequestTask);
	}

	public void onResume() {
		paused = false;
		// A rewarded tier that was fetching or waiting to retry, and holds no ad, asks again 2000
		// ms after resuming.
		if (rewarded && (activated || rewardRequestPending) && currentAdapter == null)
			postRewardRequest(REWARD_RESTART_DELAY);
	}

	public void onStart() {
		// onStart and onStop reuse the resume and pause paths.
		onResume();
	}

	public void onStop() {
		onPause();
	}
}
