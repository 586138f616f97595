package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import com.cyreno.mweventservice.MWEventService;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("unused")
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks {
	private static int activateLimit = 3500;
	public static AdParams2 adParams;
	private static int slotBanner;
	private static int slotInterstitial;
	private static int slotNative;
	private static int slotRewarded;
	public int adsShown;
	public int rapidAdDelay;
	public boolean ready;
	public StringBuffer configError;
	public StringBuffer criticalError;

	protected MWAdNetTier rewardedTier;
	protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
	protected List<String> rewardedTiersThatHaveCalledActivate;
	protected MWAdNetTier offerwallTier;
	protected MWAdNetTier bannerTier;
	protected MWAdNetTier nativeTier;
	protected MWAdNetBidderTier bidderTier;
	protected MWAmazonBidderAdapter amazonBidderAdapter;
	protected ArrayList<MWAdNetTier> tiers;
	protected int backupIdx;
	protected HashMap<String, String> disabledNets;
	protected boolean unity;
	protected Activity activity;
	protected boolean analytics;
	protected boolean testMode;
	protected Handler handler;
	protected boolean gotParams;
	protected ArrayList<MWAdNetAdapter> backups;
	protected MWAdNetAdapter backupSource;
	protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
	protected boolean limitAdTrackingSet;
	protected boolean limitAdTracking;

	private String swTable;
	private String paramsName;
	private ArrayList<String> adDisplayRequestArray;
	private ArrayList<String> adDisplayArray;
	private ArrayList<String> lastBannerAdNet;
	private ArrayList<String> lastNativeAdNet;
	private long startTime;
	private long stopTime;
	private boolean needSave;
	private int eventCount;
	private int displayInternalCalled;
	private int realAds;
	private boolean mwesControl;
	private String eventSessionID;
	private ArrayList<MWAdNetAdapter> sources;
	private HashMap<String, MWAdNetAdapter> sourcesByName;
	private boolean sourcesProcessed;
	private boolean adStopStart;
	private boolean onStartSeen;
	private long reinitializePeriod;
	private boolean retriedTiers;
	private boolean _startRequestProcess = false;
	private boolean adNetInit;



	private Runnable ParamTask = new Runnable() {
		public void run() {
			try {
				handler.removeCallbacks(ParamTask);
			} catch (Throwable e) {
			}

			paramsChanged();
		}
	};

	/**
	 * Posted through the handler and then moved onto the UI thread, because source startNet calls
	 * run from ActivateTask.
	 */
	private Runnable ActivateOnUITask = new Runnable() {
		public void run() {
			try {
				handler.removeCallbacks(ActivateOnUITask);
			} catch (Throwable e) {
			}
			activity.runOnUiThread(ActivateTask);
		}
	};

	private ArrayList<MWAdNetAdapter> activateRemoveSources;
	private int activateSourcesPosition;

	/**
	 * Starts ad network sources in slices so the UI thread is never held much longer than
	 * activateLimit ms. Progress is kept in activateSourcesPosition and activateRemoveSources, so
	 * a later call continues from the next unprocessed source instead of starting over.
	 */
	public void activateSources() {
		long startActivateTime = System.currentTimeMillis();
		log("activateSources");
		if (sources == null) {
			ready = true;
			return;
		}

		int i = activateSourcesPosition;
		while (i < sources.size()) {
			MWAdNetAdapter source = null;
			try {
				source = sources.get(i);
			} catch (Throwable e) {
			}

			if (shouldStartSource(source)) {
				boolean success = false;
				try {
					if (source.enabled)
						//already started, nothing to do for this source
						success = true;
					else {
						log("Starting " + source.sourceName);
						success = source.startNet();
					}
				} catch (Throwable t) {
					t.printStackTrace();
					logCriticalError("startNet exception", t);
				}

				if (success) {
					source.enabled = true;
				} else {
					if (activateRemoveSources == null)
						activateRemoveSources = new ArrayList<MWAdNetAdapter>();
					if (source != null)
						activateRemoveSources.add(source);
				}
			}

			//check elasped time, start again later if too long
			activateSourcesPosition++;
			// activateSourcesPosition has already moved past this source, so the resumed run on
			// ActivateOnUITask does not start it twice. With activateLimit 3500, a run that
			// reaches 3500 ms of work yields and resumes about 25 ms later.
			if ((System.currentTimeMillis() - startActivateTime) >= activateLimit) {
				log("activateSources delay");
				handler.postDelayed(ActivateOnUITask, 25);
				return;
			}
			i++;
		}

		// Failed sources are only taken out of service after every source has been tried, because
		// takeSourceOutOfService edits backups and tier adapter lists that the steps below depend
		// on.
		if (activateRemoveSources != null) {
			for (MWAdNetAdapter source : activateRemoveSources)
				takeSourceOutOfService(source);
		}

		// Tier and backup requests start only after all sources are active, and in test mode they
		// never start. The delays put the bidder at 20 ms, backup and tiers at 25 ms and rewarded
		// at 1000 ms.
		if (!testMode) {
			_startRequestProcess = true;
			if (bidderTier != null) {
				handler.postDelayed(StartBidderTierTask, 20);
			}
			handler.postDelayed(RequestBackupTask, 25);
			handler.postDelayed(StartTierTask, 25);
			if (rewardedTier != null)
				handler.postDelayed(StartRewardTierTask, 1000);
			if (rewardedTiersThatHaveCalledActivate != null) {
				// Iterates over a copy because activateReward may change
				// rewardedTiersThatHaveCalledActivate while the loop runs.
				for (String aRewardedTierThatGotActivated : new ArrayList<String>(rewardedTiersThatHaveCalledActivate)) {
					activateReward(aRewardedTierThatGotActivated);
				}
			}
			if (offerwallTier != null)
				offerwallTier.startRequests();
		}

		ready = true;

		if (analytics) {
			try {
				if (limitAdTracking) {
					HashMap<String, String> p = new HashMap<String, String>();
					if (adParams.getCountry() != null)
						p.put("Country", adParams.getCountry());
					else p.put("Country", "99");
					p.put("OS", Build.VERSION.RELEASE);
					p.put("Device", Build.MODEL);

					logEvent("AdLimit", p);
				}
			} catch (Throwable e) {
			}
		}

		// Resets the resume state so the next activation pass, for example after reinitialize,
		// starts from the first source.
		activateSourcesPosition = 0;
		activateRemoveSources = null;
		log("activateSources finished");
	}

	private Runnable RequestBackupTask = new Runnable() {
		public void run() {
			try {
				handler.removeCallbacks(RequestBackupTask);
			} catch (Throwable e) {
			}

			requestBackup();
		}
	};

	private Runnable StartTierTask = new Runnable() {
		public void run() {
			try {
				handler.removeCallbacks(StartTierTask);
			} catch (Throwable e) {
			}

			startTierProcessing();
		}
	};

	private void requestBackup() {
		if (testMode)
			return;
		log("requestBackup");

		// Keeps the current backup while it is enabled and either already has an ad or is still
		// loading, so each request is not replaced by a new one.
		if (backupSource != null && backupSource.enabled && (backupSource.isAdReady() || backupSource.requestInProgress))
			return;

		if ((ready && backups != null && backups.size() > 0)) {
			// Wraps backupIdx, which can be out of range after backups shrinks when a source is
			// taken out of service.
			if (backupIdx >= backups.size())
				backupIdx = 0;
			backupSource = backups.get(backupIdx);
		}


		if (backupSource != null && backupSource.enabled && !backupSource.isAdReady() && !backupSource.requestInProgress)
			backupSource.preRequest(null);
	}

	/**
	 * Only the first tier that accepts startRequests is activated; the others are left for
	 * tierFinished. If none start, it retries once after 5 s, and retriedTiers stops further
	 * retries until reinitialize clears it.
	 */
	private boolean startTierProcessing() {

		boolean retValue = false;

		log("startTierProcessing");
		try {
			if (tiers != null && tiers.size() > 0) {
				for (MWAdNetTier xtier : tiers) {
					if (xtier == null)
						continue;

					if (xtier.startRequests()) {
						xtier.activated = true;
						retValue = true;
						break;
					}
				}
			}

			if (!retValue) {
				log("startTierProcessing: unable to startRequests on any Tier");
				if (!retriedTiers) {
					retriedTiers = true;
					handler.postDelayed(StartTierTask, 5000);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return retValue;
	}

	/**
	 * Moves to the next tier by index and wraps to tier 0 after the last one. It stops after
	 * tiers.size() attempts, so if every tier refuses it tries each once, including the finished
	 * tier itself. Special tiers never take part in this rotation.
	 */
	protected void tierFinished(MWAdNetTier xtier) {

		log("tierFinished: " + xtier.name);
		if (tiers == null || tiers.size() == 0)
			return;

		if (xtier == bidderTier || xtier == rewardedTier ||
				xtier == bannerTier || xtier == nativeTier)
			return;

		try {

			for (int i = 0; i < tiers.size(); i++) {
				if (xtier.index + 1 >= tiers.size()) {
					log("reset to 1st Tier");
					xtier = tiers.get(0);
				} else {
					xtier = tiers.get(xtier.index + 1);
				}

				if (xtier.startRequests()) {

					if (xtier.rewarded) {
						xtier.activated = true;
					}
					return;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		log("tierFinished: unable to startRequests on any Tier");
	}

	protected void takeSourceOutOfService(MWAdNetAdapter as) {
		try {
			log("takeSourceOutOfService: " + as.sourceName);
			as.enabled = false;
			if (sourcesOutOfService == null)
				sourcesOutOfService = new ArrayList<MWAdNetAdapter>();
			sourcesOutOfService.add(as);

			if (as.tiers != null) {
				// removeAdapter is expected to drop the tier from as.tiers, so index 0 is always
				// read. The saved size and the empty check stop the loop if a removal does not
				// shrink the list.
				int tierSize = as.tiers.size();
				for (int j = 0; j < tierSize; j++) {
					if (as.tiers.size() <= 0)
						break;
					as.tiers.get(0).removeAdapter(as);
				}
			}


			if (backups != null)
				backups.remove(as);

			if (backupSource == as) {
				backupSource = null;
			}

		} catch (Throwable t) {
			logCriticalError("Exception in takeSourceOutOfService", t);
		}
	}

	/**
	 * Params must be processed before activation is queued, since activation walks the sources
	 * that processParams builds.
	 */
	private void finishParamsChanged() {
		log("finishParamsChanged");
		initNewDay();

		processParams();

		activateRemoveSources = null;
		activateSourcesPosition = 0;
		handler.postDelayed(ActivateOnUITask, 25);

		adNetInit = true;
	}

	/**
	 * Runs only once per params load, and gotParams is cleared by reinitialize. When limit ad
	 * tracking has not been determined yet, finishing is handed to DelayParamsTask on a background
	 * thread. If that thread cannot start, finishing happens here instead.
	 */
	@Override
	public void paramsChanged() {
		if (gotParams) {
			return;
		}

		setCrashFlag(0);

		gotParams = true;

		if (!limitAdTrackingSet) {
			try {
				new Thread(DelayParamsTask).start();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		finishParamsChanged();
	}




	public String getAdResponseInfoFromSource(String srcName) {
		MWAdNetAdapter adNetAdapter = sourcesByName.get(srcName);
		if (adNetAdapter != null)
			return adNetAdapter.getAdResponseInfo();
		return null;
	}

	public long getResponseTimeFromSource(String srcName) {
		MWAdNetAdapter adNetAdapter = sourcesByName.get(srcName);
		if (adNetAdapter != null)
			return adNetAdapter.responseTime;
		return 0;
	}

	public String getSDKVersionFromSource(String srcName) {
		MWAdNetAdapter adNetAdapter = sourcesByName.get(srcName);
		if (adNetAdapter != null)
			return adNetAdapter.getSDKVersion();
		return "Unavailable";
	}

	public String getExtInfoFromSource(String srcName) {
		MWAdNetAdapter adNetAdapter = sourcesByName.get(srcName);
		if (adNetAdapter != null) {
			try {
				if (adNetAdapter.adapterParams != null)
					return adNetAdapter.adapterParams.toString(2);
			} catch (Throwable t) {
			}
		}
		return "(None)";
	}

	public String getNetName(String sourceName) {
		MWAdNetAdapter adNetAdapter = sourcesByName.get(sourceName);
		if (adNetAdapter != null)
			return adNetAdapter.netName;
		return "(None)";
	}

	protected void adcDestroy(Activity act) {
		if (needSave)
			saveLastAdNets();
	}

	/**
	 * stopTime is recorded even when pause handling is skipped, so shouldReinitialize still
	 * measures time in the background.
	 */
	protected void adcPause() {
		stopTime = System.currentTimeMillis();

		// While adStopStart is set, pause and resume pass through without touching the sources.
		if (adStopStart)
			return;

		log("onPause");
		if (sources == null)
			return;

		ArrayList<MWAdNetAdapter> bad = null;
		for (int i = 0; i < sources.size(); i++) {
			MWAdNetAdapter source = null;
			try {
				source = sources.get(i);
				source.onPause();
			} catch (Throwable t) {
				logCriticalError("onPause exception", t);
				if (bad == null)
					bad = new ArrayList<MWAdNetAdapter>();
				if (source != null)
					bad.add(source);
			}
		}

		if (bad != null) {
			for (MWAdNetAdapter badAN : bad)
				takeSourceOutOfService(badAN);
		}

		if (bad != null) {
			for (MWAdNetAdapter badAN : bad)
				takeSourceOutOfService(badAN);
		}

		try {
			if (tiers != null) {
				for (int i = 0; i < tiers.size(); i++) {
					tiers.get(i).onPause();
				}
			}

			if (bannerTier != null)
				bannerTier.onPause();

			if (nativeTier != null)
				nativeTier.onPause();

			if (bidderTier != null)
				bidderTier.onPause();
		} catch (Throwable t) {
			logCriticalError("onPause exception", t);
		}
	}

	protected void adcResume() {
		if (adStopStart) {
			adStopStart = false;
			onStartSeen = false;
			return;
		}

		log("onResume");
		if (sources == null)
			return;

		ArrayList<MWAdNetAdapter> bad = null;
		for (int i = 0; i < sources.size(); i++) {
			MWAdNetAdapter source = null;
			try {
				source = sources.get(i);
				source.onResume();
			} catch (Throwable t) {
				logCriticalError("onResume exception", t);
				if (bad == null)
					bad = new ArrayList<MWAdNetAdapter>();
				if (source != null)
					bad.add(source);
			}
		}

		if (bad != null) {
			for (MWAdNetAdapter badAN : bad)
				takeSourceOutOfService(badAN);
		}

		if (bad != null) {
			for (MWAdNetAdapter badAN : bad)
				takeSourceOutOfService(badAN);
		}

		try {
			if (tiers != null) {
				for (int i = 0; i < tiers.size(); i++) {
					tiers.get(i).onResume();
				}
			}

			if (bannerTier != null)
				bannerTier.onResume();

			if (nativeTier != null)
				nativeTier.onResume();

			if (bidderTier != null)
				bidderTier.onResume();

		} catch (Throwable t) {
			logCriticalError("onResume exception", t);
		}
	}

	/**
	 * Returns true only when the app has been stopped longer than reinitializePeriod. A zero
	 * stopTime or zero period disables it.
	 */
	private boolean shouldReinitialize() {
		if (stopTime == 0)
			return false;

		if (reinitializePeriod == 0)
			return false;
		return ((System.currentTimeMillis() - stopTime) > reinitializePeriod);
	}

	/**
	 * Drops all sources, tiers and counters and reloads params, so the whole activation sequence
	 * runs again. The listeners from the old AdParams2 and its timeout carry over to the new one.
	 * Params are read after 100 ms if already loaded, otherwise after 5 s.
	 */
	private void reinitialize() {
		try {
			// A null token removes every pending callback and message on this handler, including
			// tasks posted for the old sources.
			handler.removeCallbacks(null);
		} catch (Throwable t) {
		}

		startTime = System.currentTimeMillis();
		stopTime = 0;
		configError = null;
		criticalError = null;
		sources = null;
		sourcesByName = null;
		tiers = null;
		sourcesOutOfService = null;
		disabledNets = null;
		backupSource = null;
		rewardedTier = null;
		rewardedAdTiers = null;
		sourcesProcessed = false;
		amazonBidderAdapter = null;

		MWXSettings.startSessionSent = false;

		try {
			if (bannerTier != null) {
				if (unity)
					UnityAdControl.instance.clearBanner();
				else
					clearBanner();
			}
		} catch (Throwable e) {
		}

		bannerTier = null;
		nativeTier = null;
		bidderTier = null;
		offerwallTier = null;

		gotParams = false;
		ready = false;
		rapidAdDelay = 0;
		displayInternalCalled = 0;
		adsShown = 0;
		realAds = 0;
		retriedTiers = false;

		slotInterstitial = 1;
		slotRewarded = 1;
		slotBanner = 1;
		slotNative = 1;

		MWAdNetAdapter.amazonConfigured = false;
		MWMAXAdapter.adUnitIDs = null;

		initRapidAds();

		AdParams2 oldParams = adParams;

		adParams = new AdParams2(activity, paramsName);
		if (oldParams != null) {
			adParams.setListeners(oldParams.getListeners());
			if (oldParams.listenerTimeoutValue > 0) {
				adParams.setListenerTimeout(oldParams.listenerTimeoutValue);
			}
		} else
			adParams.addListener(this);

		if (adParams.ready)
			handler.postDelayed(ParamTask, 100);
		else
			handler.postDelayed(ParamTask, 5000);

		eventSessionID = UUID.randomUUID().toString();

		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, 0);
	}

	/**
	 * Under adStopStart, this only records that a start was seen, so onStop can tell that a
	 * stop/start pair has completed.
	 */
	private void onStart() {
		if (adStopStart) {
			onStartSeen = true;
			return;
		}

		log("onStart");
		if (sources == null)
			return;

		if (mwesControl) {
			try {
				MWEventService.sharedInstance().startSession(swTable);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		if (shouldReinitialize()) {
			log("need to reinitialize");

			// Checked before reinitialize so the limit ad tracking state is refreshed before the
			// params reload.
			checkLimitAdTracking();

			reinitialize();
			return;
		}

		try {
			if (tiers != null) {
				for (int i = 0; i < tiers.size(); i++) {
					tiers.get(i).onStart();
				}
			}

			if (bannerTier != null)
				bannerTier.onStart();

			if (nativeTier != null)
				nativeTier.onStart();

			if (bidderTier != null)
				bidderTier.onStart();

		} catch (Throwable t) {
			logCriticalError("onStart exception", t);
		}
	}

	/**
	 * With adStopStart, a stop that comes before its matching start is ignored. The stop that
	 * follows a seen start ends the bypass and is handled normally.
	 */
	private void onStop() {
		stopTime = System.currentTimeMillis();

		if (adStopStart) {
			if (onStartSeen == false)
				return;

			adStopStart = false;
			onStartSeen = false;
		}

		log("onStop");
		saveLastAdNets();

		if (sources == null)
			return;

		try {
			if (tiers != null) {
				for (int i = 0; i < tiers.size(); i++) {
					tiers.get(i).onStop();
				}
			}

			if (bannerTier != null)
				bannerTier.onStop();

			if (nativeTier != null)
				nativeTier.onStop();

			if (bidderTier != null)
				bidderTier.onStop();

			if (mwesControl) {
				eventCount = 0;
				MWEventService.sharedInstance().endSession(swTable);
				MWEventService.sharedInstance().uploadEvents();
			}
			MWEventService.sharedInstance().appToBackgroundCallback();
		} catch (Throwable t) {
			logCriticalError("onStop exception", t);
		}

	}


	/**
	 * Saves at most 8 request entries, 4 display entries and 3 each for banner and native, as
	 * numbered keys starting at 0. Older higher-numbered keys are not removed when a list is
	 * shorter. needSave is cleared before commit, so a failed commit is not retried.
	 */
	protected void saveLastAdNets() {
		try {
			if (!needSave)
				return;

			SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			int last = 8;
			if (adDisplayRequestArray.size() <= 8)
				last = adDisplayRequestArray.size();

			for (int i = 0; i < last; i++)
				editor.putString("LastAdNet" + i, adDisplayRequestArray.get(i));

			last = 4;
			if (adDisplayArray.size() <= 4)
				last = adDisplayArray.size();

			for (int i = 0; i < last; i++)
				editor.putString("LastDNet" + i, adDisplayArray.get(i));

			if (lastBannerAdNet != null && lastBannerAdNet.size() > 0) {
				last = 3;
				if (lastBannerAdNet.size() <= 3)
					last = lastBannerAdNet.size();

				for (int i = 0; i < last; i++)
					editor.putString("LastBannerNet" + i, lastBannerAdNet.get(i));
			}

			if (lastNativeAdNet != null && lastNativeAdNet.size() > 0) {
				last = 3;
				if (lastNativeAdNet.size() <= 3)
					last = lastNativeAdNet.size();

				for (int i = 0; i < last; i++)
					editor.putString("LastNativeNet" + i, lastNativeAdNet.get(i));
			}

			needSave = false;
			editor.commit();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
