package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Ad display flow, reward tier handling, network and audio state checks,
// and the sound silencing and click reporting helpers.
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks,
		ComponentCallbacks {

	public static AdParams2 adParams;
	protected Activity activity;
	protected MWActivity mwActivity;
	private String adparams_build;
	private boolean activityActive;
	public int adsShown;

	///////////////////////////////////////////
	// TIERS
	protected ArrayList<MWAdNetTier> tiers;

	protected MWAdNetBidderTier bidderTier;

	protected MWAdNetAdapter backupSource;

	protected LinkedHashMap <String, MWAdNetTier> rewardedAdTiers;

	protected MWAdNetTier rewardedTier;

	protected List<String> rewardedTiersThatHaveCalledActivate;

	private boolean _canActivateReward = false;
	private boolean _startRequestProcess = false;

	protected MWAdNetTier offerwallTier;

	private boolean displayAdCalled;
	private Object audioListener;
	protected AudioManager audio;
	private boolean localMusic;
	private boolean musicPaused;
	private boolean volumeSilenced;
	private boolean forceSilence;
	private int prevVolume;
	protected boolean unity;

	private boolean rapidAdInProgress;
	public int rapidAdDelay;
	protected boolean testMode;

	private HashMap<String, String> soundOffDSPs;
	protected boolean sounds;
	protected String placement;
	protected int adDelayTime;

	private static String AC2SWSERVICE = "ac2_events";
	private List<String> eventList;
	private int swEvents;
	private int realAds;
	private int internalAds;

	private double highestPrice;
	private double secondPrice;
	private double highestMWXBidPrice;
	private boolean hasMWXBidderAd;

	protected Handler handler;

	private int minAdTimeReward;
	private int minAdTime;

	protected long lastAdTimeReward;
	protected long lastAdTime;

	protected boolean adWasDisplayed;
	private boolean adWasDismissed;
	protected boolean internalAdShowing;

	private String lastDisplayNet;
	protected boolean internalVideoShown;
	private boolean internalClick;

	///////////////////////////////////////////////////////////////////////////////
	private boolean adNetInit;
	///////////////////////////////////////////////////////////////////////////////

	// request the backup source again
	private Runnable RequestBackupTask = new Runnable() {
		public void run() {
			try {
				handler.removeCallbacks(RequestBackupTask);
			} catch (Throwable t) {
			}
			requestBackup();
		}
	};

	// ////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS

	private boolean privateDisplayAd(boolean getBackup) {
		log("privateDisplayAd");
		// can all ads be displayed?
		if (!isNetAvail()) {
			log("no network for displayAd");
			if (displayInternal()) {
				lastAdTime = SystemClock.uptimeMillis();
				adsShown++;
				return true;
			}
			return false;
		}

		// Silence before showing so sound is muted or music paused by the time any network
		// displays.
		silence();
		////////////////////////////////////////
		// WATERFALL
		try {
			highestMWXBidPrice = 0;
			highestPrice = 0;
			secondPrice = 0;
			hasMWXBidderAd = false;

			// Clear the bid summary before each pass so prices from an earlier display never carry
			// over. Only ready, enabled, priced interstitial sources count toward it.
			if (tiers != null && tiers.size() > 0) {
				// for each tier
				for (MWAdNetTier tier : tiers) {
					// check rewarded
					if (tier.rewarded)
						continue;

					// check banner
					if (tier.banners) {
						continue;
					}

					// check native
					if (tier.nativeAds)
						continue;

					// check the current source
					handleParticipatingAdapters(tier.currentAdapter);
				}
			}

			if (bidderTier != null) {
				// other sources
				for (MWAdNetAdapter src : bidderTier.otherSources) {
					handleParticipatingAdapters(src);
				}
			}

			handleParticipatingAdapters(backupSource);

		} catch (Throwable tt) {
			tt.printStackTrace();
		}
		// 1. Check the tiers, if enabled
		if (displayTiers()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}

		// 2. Check the combined bidder tier
		if (tryBidderTier()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}
		// 3. check the backup source
		if (displayBackup()) {
			lastAdTime = SystemClock.uptimeMillis();
			adsShown++;
			realAds++;
			return true;
		}
		// 4. use internal ad if able
		if (adsShown + 1 >= internalAds) {
			// getBackup is false when called from continueAdDisplay, which tries internal ads
			// itself after the rapid ad check.
			if (getBackup && displayInternal()) {
				lastAdTime = SystemClock.uptimeMillis();
				adsShown++;
				return true;
			}
		}

		addSWNofillEvent("interstitial");

		return false;
	}

	private void handleParticipatingAdapters(MWAdNetAdapter adapter) {
		if (adapter == null || !adapter.enabled || !adapter.isAdReady() ||
				adapter.rewarded || adapter.banners || adapter.nativeAds)
				return;

		double price = adapter.getAdPrice();

		// A zero or negative price means the source gives no usable bid, so it is left out of the
		// price summary.
		if (price <= 0)
			return;

		// MWX bids are tracked on their own as well as in the overall top two, so hasMWXBidderAd
		// and highestMWXBidPrice reflect MWX bidders only.
		if (adapter.netName.contains("MWX") == true && adapter.bidder)
		{
			hasMWXBidderAd = true;
			if (price > highestMWXBidPrice) {
				highestMWXBidPrice = price;
			}
		}
		// Tracks the top two prices in one pass. Example: prices 3.0, 5.0, 4.0 give highestPrice
		// 5.0 and secondPrice 4.0. An equal price to the highest only updates secondPrice if it
		// beats it.
		if (price > highestPrice) {
			secondPrice = highestPrice;
			highestPrice = price;
		} else {
			if (price > secondPrice) {
				secondPrice = price;
			}
		}
	}

	public boolean isTimeForAd() {
		// non-rewarded ads
		long now = SystemClock.uptimeMillis();

		// check for min time between ads
		if (now - lastAdTime < minAdTime)
			return false;

		// check for min time since the last rewarded ad
		if (minAdTimeReward > 0) {
			return now - lastAdTimeReward >= minAdTimeReward;
		}

		return true;
	}

	public boolean isTimeForAd(int seconds) {
		// non-rewarded ads
		long now = SystemClock.uptimeMillis();

		// check for time between ads
		if (now - lastAdTime < (seconds * 1000))
			return false;

		return true;
	}

	public boolean isInterstitialReady() {
		try {
			// The readiness check applies the same cooldowns as display, so it returns false
			// during the wait even if an ad is loaded.
			if (isTimeForAd()) {
				if (!isNetAvail())
					return false;

				if (tiers != null) {
					// for each tier
					for (MWAdNetTier tier : tiers) {
						// check rewarded
						if (tier.rewarded)
							continue;

						// check banner
						if (tier.banners) {
							continue;
						}

						// check native
						if (tier.nativeAds)
							continue;

						// check the current source
						if (tier.currentAdapter != null && tier.currentAdapter.isAdReady())
							return true;
					}
				}

				if (backupSource != null && backupSource.isAdReady()) {
					return true;
				}

				if (bidderTier != null && bidderTier.currentAdapter != null && bidderTier.currentAdapter.isAdReady()) {
					return true;
				}
			}

			return false;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	private boolean rapidAd() {
		// A rapidAdDelay of zero turns the rapid path off. The path only uses the backup source.
		if (rapidAdDelay == 0)
			return false;

		if (backupSource == null)
			return false;

		if (backupSource.enabled && !backupSource.unusable) {
			// is the backup source ready
			if (!isNetAvail())
				return false;

			if (backupSource.isAdReady()) {
				// force the backup source to display and report to the mwAdActivity
				rapidAdInProgress = true;
				if (displayBackup()) {
					adWasDisplayed = true;
					mwActivity.adWasDisplayed();
					return true;
				}
			}
		}
		return false;
	}

	public boolean continueAdDisplay() {
		if (audio == null) {
			try {
				audio = (AudioManager) activity
						.getSystemService(Context.AUDIO_SERVICE);
			} catch (Throwable t) {

			}
		}
		displayAdCalled = true;

		log("adsShown=" + adsShown + " adParams.ready=" + adParams.ready +
				" adNetInit=" + adNetInit);

		// This covers the very first ad, shown before params or ad networks are ready. A ready
		// backup is tried first, then a reload from cached params and a retry through DisplayTask
		// after one second.
		if (adsShown == 0 && !adParams.ready && !adNetInit) {
			log("first ad nets not ready");

			if (rapidAd()) {
				lastAdTime = SystemClock.uptimeMillis();
				return true;
			}

			if (adParams.cacheReady) {
				paramsChanged();// reload with cache
				handler.postDelayed(DisplayTask, 1000);
				// Returns true even though the ad is only scheduled, so callers see success before
				// anything shows.
				return true;
			}
		}

		// A configured delay defers the whole display to DisplayTask and reports success at once.
		if (adDelayTime > 0) {
			handler.postDelayed(DisplayTask, adDelayTime);
			return true;
		}

		if (!privateDisplayAd(false)) {
			// On the first display a rapid backup ad is still tried after the waterfall fails.
			if (adsShown == 0) {
				if (rapidAd()) {
					lastAdTime = SystemClock.uptimeMillis();
					return true;
				}
			}
			if (adsShown + 1 >= internalAds
					&& displayInternal()) {
				lastAdTime = SystemClock.uptimeMillis();
				adWasDisplayed = true;
				mwActivity.adWasDisplayed();
				adsShown++;
				return true;
			}
			adWasDisplayed = false;
			return false;
		}
		adWasDisplayed = true;
		mwActivity.adWasDisplayed();
		return true;
	}

	public boolean displayAd(Boolean checkIsTimeForAd) {
		log("displayAd");
		adWasDisplayed = false;
		adWasDismissed = false;
		rapidAdInProgress = false;
		if (checkIsTimeForAd && !isTimeForAd()) {
			log("displayad: not time for ad");
			return false;
		}

		return continueAdDisplay();
	}

	public boolean displayAdTime(int seconds) {
		log("displayAd");
		adWasDisplayed = false;
		adWasDismissed = false;
		rapidAdInProgress = false;
		if (!isTimeForAd(seconds)) {
			log("displayAdTime: not time for ad");
			return false;
		}

		return continueAdDisplay();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// OFFERWALL METHODS

	// ////////////////////////////////////////////////////////////////////////////

	protected boolean isOfferwallAvailable() {
		if (offerwallTier == null)
			return false;

		if (!isNetAvail())
			return false;

		return offerwallTier.isAdReadyToDisplay();
	}

	protected boolean displayOfferwall() {
		if (offerwallTier == null)
			return false;

		// is the network available
		if (!isNetAvail())
			return false;

		adWasDismissed = false;
		boolean gotAd = offerwallTier.display();
		// Whether display was called and whether an ad showed both follow the offerwall result,
		// unlike the other paths, which set displayAdCalled before trying.
		displayAdCalled = gotAd;
		adWasDisplayed = gotAd;
		return gotAd;
	}

	protected String getLastDisplayAdNetworkName() {
		if (lastDisplayNet == null)
			return "(None)";

		return lastDisplayNet;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// rewarded video
	// /////////////////////////////////////////////////////////////////////////////////////////////////

	protected boolean displayRewardedAd() {
		adWasDisplayed = false;
		adWasDismissed = false;

		// The default rewarded path activates reward requests the first time a rewarded ad is
		// asked for.
		if (!_canActivateReward) {
			activateReward();
		}

		rewardedTier = retrieveRewardedTier(null);
		if (rewardedTier == null)
			return false;

		if (!isNetAvail()) {
			log("no network unable to display rewarded");
			return false;
		}

		displayAdCalled = true;

		adWasDisplayed = rewardedTier.displayRewardedAd();
		if (!adWasDisplayed) {
			addSWNofillEvent("rewarded");
		} else {
			// prepare to check reward status
			internalVideoShown = false;
			internalClick = false;
		}
		return adWasDisplayed;
	}

	protected boolean displayRewardedAd(String tierName) {
		adWasDisplayed = false;
		adWasDismissed = false;

		rewardedTier = retrieveRewardedTier(tierName);

		if (rewardedTier == null) {
			log("cannot display rewarded, no tier");
			return false;
		}

		// Named tiers are activated one by one, unlike the single flag used by the default tier.
		if (!rewardedTier.activated) {
			activateReward(rewardedTier.name);
		}

		// is the network available
		if (!isNetAvail())
			return false;

		displayAdCalled = true;

		adWasDisplayed = rewardedTier.displayRewardedAd();
		if (!adWasDisplayed) {
			addSWNofillEvent("rewarded");
		} else {
			// prepare to check reward status
			internalVideoShown = false;
			internalClick = false;
		}

		return adWasDisplayed;
	}

	protected String getLastRewardedAdNetworkName() {
		// An internal video overrides the tier's last source in every reward report.
		if (internalVideoShown)
			return "Internal";

		if (rewardedTier == null)
			return "(None)";

		if (rewardedTier.lastSourceDisplayed == null)
			return "(None)";

		return rewardedTier.lastSourceDisplayed.netName;
	}

	protected String getLastRewardedAdSourceName() {
		if (internalVideoShown)
			return "Internal";

		if (rewardedTier == null)
			return "(None)";

		if (rewardedTier.lastSourceDisplayed == null)
			return "(None)";

		return rewardedTier.lastSourceDisplayed.sourceName;
	}

	protected boolean getLastRewardedAdClicked() {
		if (internalVideoShown)
			return internalClick;

		if (rewardedTier == null)
			return false;

		if (rewardedTier.lastSourceDisplayed == null)
			return false;

		return rewardedTier.lastSourceDisplayed.clicked;
	}

	protected boolean isRewardedAdAvailable() {
		if (rewardedTier == null)
			return false;

		// is the network available
		if (!isNetAvail())
			return false;

		if (!_canActivateReward) {
			activateReward();
		}

		return rewardedTier.isRewardedAdAvailable();
	}

	protected boolean isRewardedAdAvailable(String tierName) {
		rewardedTier = retrieveRewardedTier(tierName);
		if (rewardedTier == null)
			return false;

		if (!rewardedTier.activated) {
			activateReward(rewardedTier.name);
		}

		// is the network available
		if (!isNetAvail())
			return false;

		return rewardedTier.isRewardedAdAvailable();
	}

	protected void activateReward() {
		// Runs once. Later calls return early even if no tier existed the first time.
		if (_canActivateReward) {
			return;
		}

		_canActivateReward = true;

		rewardedTier = retrieveRewardedTier(null);
		if (rewardedTier != null) {
			// The delayed start only happens if the request process has already been allowed to
			// begin.
			if (_startRequestProcess) {
				handler.postDelayed(StartRewardTierTask, 100);
			}
		}
	}

	protected void activateReward(String rewardedTierName) {
		log("activateReward: " + rewardedTierName);
		if (rewardedTiersThatHaveCalledActivate == null) {
			rewardedTiersThatHaveCalledActivate = new ArrayList<String>();
		}
		rewardedTier = retrieveRewardedTier(rewardedTierName);
		if (rewardedTier != null){
			if (!rewardedTier.activated) {
				rewardedTier.startRewardTierRequest();
			} else {
				log(rewardedTier.name +" already activated");
			}

			// Each tier name is recorded once, whether or not this call started its request.
			if (!rewardedTiersThatHaveCalledActivate.contains(rewardedTier.name)) {
				rewardedTiersThatHaveCalledActivate.add(rewardedTier.name);
			}
		}
	}

	protected synchronized void addRewardedTier(MWAdNetTier tier) {
		if (rewardedAdTiers == null) {
			rewardedAdTiers = new LinkedHashMap <String, MWAdNetTier> ();
		}
		// The first tier added becomes the default rewarded tier.
		if (rewardedTier == null){
			rewardedTier = tier;
		}
		// A tier with the same name replaces the earlier one but keeps its insertion position in
		// the map.
		rewardedAdTiers.put(tier.name, tier);
	}

	protected synchronized MWAdNetTier retrieveRewardedTier( String tierName)
	{
		if ( rewardedAdTiers == null || rewardedAdTiers.size() == 0 )
			return null;
		try {
			// LinkedHashMap keeps insertion order, so the first entry is the earliest tier added.
			if (tierName == null || tierName.isEmpty()) {
				// return the first tier added
				Map.Entry<String, MWAdNetTier> entry = rewardedAdTiers.entrySet().iterator().next();
				MWAdNetTier retTier = rewardedAdTiers.get(entry.getKey());
				return retTier;
			}

			// the tier name passed in may be a prefix of the full and unique tier name;
			// return the first usable tier that matches it
			for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
				MWAdNetTier tier = entry.getValue();
				// Matching is by prefix in insertion order. A short name can match several tiers,
				// and the first usable one wins.
				if (tier.name.startsWith(tierName) && (!tier.unusable))
					return tier;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// GENERAL METHODS
	protected boolean isAdDisplaying() {
		if (!adWasDisplayed)
			return false;

		// is ad dismissed
		if (adWasDismissed) {
			return false;
		}

		if (internalAdShowing)
			return true;

		// an external ad is showing while our activity is inactive
		return !activityActive;
	}

	protected boolean isNetAvail() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		} catch (Throwable e) {
			// If the check fails it assumes a network is present, so display is attempted rather
			// than blocked.
			return true;
		}
	}

	protected boolean isWifiAvail() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			// Only a mobile connection counts as not wifi. No network or a failed check returns
			// true.
			if (activeNetworkInfo != null
					&& activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return false;
			}
		} catch (Throwable t) {
		}

		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// SOUND TOGGLE
	////////////////////////////////////////////////////////////////////////////////////////
	private void sendOrderedAudioBroadcast(Intent i, boolean useOrdered) {
		if (useOrdered)
			activity.sendOrderedBroadcast(i ,null);
		else
			activity.sendBroadcast(i);
	}

	private void restoreVolume() {
		if (audio == null)
			return;

		// restore audio player
		if (musicPaused) {
			try {
				// If the local player was paused by broadcast and is still silent, resume it.
				// Otherwise release the audio focus that was taken.
				if (localMusic && !audio.isMusicActive()) {
					Intent i = new Intent("com.android.music.musicservicecommand");
					i.putExtra("command", "play");
					sendOrderedAudioBroadcast(i, true);
				} else if (audioListener != null) {
					audio.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener);
				}
				musicPaused = false;
			} catch (Throwable t) {
			}
		}

		// restore generic sound volume
		if (volumeSilenced && (forceSilence || !mwActivity.isSoundOn())) {
			// unmute
			try {
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
			} catch (Throwable t) {
			}
			volumeSilenced = false;
		}
		// Forced silence lasts for one ad only.
		forceSilence = false;
	}
	
	protected void updateSounds() {
		sounds = mwActivity.isSoundOn();
	}
	
	private void silence() {
		if (audio == null)
			return;
		try {
			// The current volume is saved before any change so restoreVolume can put it back.
			prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Throwable t) {
		}
		
		// check the sound setting
		if (!forceSilence && (sounds = mwActivity.isSoundOn())) {
			musicPaused = false;
			volumeSilenced = false;
			return;
		}

		try {
			if (!unity && audio.isMusicActive()) {
				// pause the music player for this host
				localMusic = false;
				musicPaused = false;
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "pause");
				sendOrderedAudioBroadcast(i, false);

				// wait for the music player to pause
				Thread.sleep(500);
				// If the broadcast paused the player, no audio focus is needed and restore will
				// send play.
				if (!audio.isMusicActive()) {
					localMusic = true;
					musicPaused = true;
					return;
				}

				// set up listener
				audioListener = new AudioManager.OnAudioFocusChangeListener() {
					public void onAudioFocusChange(int focus) {
					}
				};

				// Request audio focus for playback
				int result = audio.requestAudioFocus(
						(AudioManager.OnAudioFocusChangeListener) audioListener,
						// Use the music stream.
						AudioManager.STREAM_MUSIC,
						// Request transient focus.
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

				// Only a granted focus request marks music as paused, so restore abandons focus
				// only then.
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					musicPaused = true;
				}
			} else {
				// In Unity or with no music playing, the music stream is muted instead.
				try {
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				} catch (Throwable t) {
				}
				volumeSilenced = true;
			}
		} catch (Throwable t) {
		}
	}

	protected void silenceForDSP(String net, String adSource) {
		if (soundOffDSPs == null || soundOffDSPs.size() == 0) {
			return;
		}
		else {
			if (net == null)
				return;

			// Network names are lowercased before lookup, but the ad source name is matched as
			// given.
			net = net.toLowerCase();
			if ((String) soundOffDSPs.get(net) != null) {
				// Silence is only forced when sound is on, since silence() already mutes when it
				// is off.
				if (mwActivity.isSoundOn()) {
					forceSilence = true;
					silence();
				}
			} else {
				if (adSource == null) {
					return;
				}

				if ((String) soundOffDSPs.get(adSource) != null) {
					if (mwActivity.isSoundOn()) {
						forceSilence = true;
						silence();
					}
				}
			}
		}
	}

	protected void reportClick(MWAdNetAdapter adapter) {
		try {
			// A null adapter means the click came from an internal ad. It is recorded so rewarded
			// reports can return it.
			internalClick = false;
			// pass the click to the client
			if (mwActivity instanceof MWAdEvents) {
				if (adapter == null) {
					internalClick = true;
					((MWAdEvents) mwActivity).adClick("Internal", "Internal", placement);
				} else
					((MWAdEvents) mwActivity).adClick(adapter.sourceName,adapter.netName, placement);
			}

			if (null != adapter) {
				if (adapter.rewarded) {
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_REWARDED);
				} else if (adapter.banners) {
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
				} else if (adapter.nativeAds) {
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_NATIVE);
				} else { // interstitial
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
				}
			}
		} catch (Throwable tt) {
		}
	}

	protected void adExpired(MWAdNetAdapter net) {
		if (testMode)
			return;

		// Only an expired backup source is re-requested, after one second. Test mode skips it.
		if (net == backupSource) {
			// try in 1 sec
			handler.postDelayed(RequestBackupTask, 1000);
		}
	}

	protected void offerwallCredits(int credits, int total) {
		// An update where both counts are zero is ignored entirely.
		if (credits == 0 && total == 0)
			return;

		mwActivity.offerwallCredits(credits, total);

		try {
			// The event is sent if events are enabled globally or this event name is listed.
			if (swEvents != 0 || (eventList != null && eventList.size() != 0 && eventList.contains("ad_offerwall_credit"))) {
                HashMap<String, Object> customParams = new HashMap<String, Object>();
                customParams.put("mwes_session_event", "ad_offerwall_credit");
                customParams.put("adparams_build", adparams_build);
                customParams.put("ac2_version", "3.2.5");
                customParams.put("ad_type", "offerwall");
                customParams.put("credits", String.valueOf(credits));
                customParams.put("totalcredits", String.valueOf(total));
                addMWESEvent(customParams, AC2SWSERVICE);
            }
		} catch (Throwable tt) {
		}
	}
}
