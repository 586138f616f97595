/*
 * Shows full-screen ads for the game activity, spreading requests over several ad libraries and
 * falling back to in-house ads. Once parameters arrive, or after a 3 s fallback, it enables each
 * network only when its flag and ID are both present, builds cumulative weights, and creates the
 * SDK objects on the UI thread. A single Handler runs delayed tasks: AdTask preloads a network
 * picked by weighted random draw, and DisplayTask shows whatever is available. Listener callbacks
 * clear request flags and reschedule preloads, and any SDK Throwable disables that network. The
 * network flags are static, so they are shared by every instance.
 */
package com.cyreno.freecell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.greystripe.android.sdk.GSSDK;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewSDK;
import com.tremorvideo.sdk.android.videoad.TremorVideo;

import java.util.Hashtable;
import java.util.List;
import java.util.Random;

@SuppressWarnings("deprecation")
public class AdControl implements ParamListener, AdListener, MMAdView.MMAdListener {

	private Handler handler;
	private MWActivity activity;
	/**
	 * Uptime in ms of the last ad shown or attempted; displayAd compares it against minTime, and
	 * resetting it to 0 lets the next displayAd pass at once.
	 */
	private long lastAdTime;
	private long minTime = 0;
	/**
	 * Lets ParamTask skip its fallback call when the listener has already delivered parameters.
	 */
	private boolean gotParams = false;
	
	private static final String TAG = "adControl";
	/**
	 * Request code passed to TremorVideo.showAd and matched in onActivityResult to detect the
	 * video closing.
	 */
	private static final int TremorActivityResult = 888;
	/**
	 * Indexes into percent; MAXNETS is 4 while only three slots are ever filled, so slot 3 keeps
	 * -1 and can never be drawn.
	 */
	private static final int ADMOBNET = 0;
	private static final int RHYTHMNET = 1;
	private static final int TREMORNET = 2;
	private static final int MAXNETS = 4;
	
	/**
	 * Static: paramsChanged overwrites these on each update, and a failing SDK call sets its flag
	 * to false for the rest of the process.
	 */
	private static boolean greystripe = false;
	private static boolean tremor = false;
	private static boolean rhythm = false;
	private static boolean mm = false;
	private static boolean admob = false;
	private InterstitialAd admobInterstitial;
	/**
	 * admobReady means a loaded interstitial is waiting; admobRequested blocks a second load while
	 * one is in flight.
	 */
	private boolean admobReady;
	private boolean admobRequested;
	private AdRequest admobRequest;
	private GSSDK gsSdk;
	private boolean tremorStarted;
	private MMAdView mmAd;
	private boolean mmRequested;
	private boolean rhythmReady;
	
	private AdParams adParams;
	private int admobPercent;
	private int rhythmPercent;
	private int tremorPercent;
	/**
	 * Cumulative upper bounds per network slot, with -1 for unused slots; totPercent is the sum
	 * and the range of the random draw.
	 */
	private int [] percent;
	private int totPercent;
	private Random rand;
	/**
	 * When set, the next adcResume waits 30 s before preloading instead of 0.5 s.
	 */
	private boolean dismissed;
	private AdControl self = this;
	public String currentInternalURL;
	public String backupInternalURL;
	public boolean internalAdShowing;
	/**
	 * Starts at 0, so the first paramsChanged (default 2) always resets the rotation counters
	 * below.
	 */
	private int IA;
	/**
	 * internalAdNbr is the next slot to show; internalAdCount counts in-house ads shown and stops
	 * them once it reaches the array length.
	 */
	private int internalAdNbr;
	private int internalAdCount;
	private boolean tremorPrev;
	private boolean tryTremor;
	private boolean paused;
	 
	private static final boolean ADDEBUG = false;

	/**
	 * Registers for parameter updates and schedules ParamTask after 3 s, so defaults are applied
	 * even if no update ever arrives.
	 */
	public AdControl(MWActivity act, AdParams adp) {
		activity = act;		
		handler = new Handler();
		adParams = adp;
		minTime = 15000;
		gotParams = false;
		adParams.addListener(self);
		handler.postDelayed(ParamTask, 3000);
	}
	
	/**
	 * A remote ID replaces the AdInfo value only when non-empty, and a network stays enabled only
	 * if its flag is true and its final ID is non-empty.
	 */
	public void paramsChanged() {
		
		gotParams = true;
		
		greystripe = adParams.getBool("Greystripe", false);
		if (AdInfo.GreystripeID.length() == 0) {
			greystripe = false;
		}
		
		admob = adParams.getBool("Admob", false);
		String s = adParams.getString("AdMobID", "");
    	if (s != null && s.length() > 0) {
    		AdInfo.AdMobID = s;
    	}
		if (AdInfo.AdMobID.length() == 0) {
			admob = false;
		}

		tremor = adParams.getBool("Tremor", false);
		s = adParams.getString("TremorID", "");
    	if (s != null && s.length() > 0) {
    		AdInfo.TremorID = s;
    	}
		if (AdInfo.TremorID.length() == 0) {
			tremor = false;
		}

		rhythm = adParams.getBool("Rhythm", false);
		s = adParams.getString("RhythmID", "");
    	if (s != null && s.length() > 0) {
    		AdInfo.RhythmID = s;
    	}
		if (AdInfo.RhythmID.length() == 0) {
			rhythm = false;
		}
           
		mm = adParams.getBool("MM", false);
		s = adParams.getString("MMID", "");
    	if (s != null && s.length() > 0) {
    		AdInfo.MMID = s;
    	}
		if (AdInfo.MMID.length() == 0) {
			mm = false;
		}

		admobPercent = adParams.getInt("AdmobPercent", 0);
		tremorPercent = adParams.getInt("TremorPercent", 0);
		rhythmPercent = adParams.getInt("RhythmPercent", 0);
		
		// A changed IA value restarts the in-house rotation from slot 0 with a zero count.
		int NIA = adParams.getInt("IA", 2);
		if (NIA != IA) {
			internalAdNbr = 0;
			internalAdCount = 0;
			IA = NIA;
		}
		
		if (IA == 1) {
			if (!activity.getFromAndroidMarket()) {
				AdInfo.PrimaryInternalAdURL = AdInfo.NonMarketInternalAdURL;
			} else {
				AdInfo.PrimaryInternalAdURL = AdInfo.Primary1InternalAdURL;
			}
			AdInfo.BackupInternalAdURL = AdInfo.Backup1InternalAdURL;
			AdInfo.InternalAdImageID = AdInfo.Internal1AdImageID;
		} else if (IA == 2) {
			AdInfo.PrimaryInternalAdURL = AdInfo.Primary2InternalAdURL;
			AdInfo.BackupInternalAdURL = AdInfo.Backup2InternalAdURL;
			AdInfo.InternalAdImageID = AdInfo.Internal2AdImageID;
		} else if (IA == 99) {
			AdInfo.PrimaryInternalAdURL = new String[0];
			AdInfo.BackupInternalAdURL = new String[0];
			AdInfo.InternalAdImageID  = new int[0];
		} else {
			AdInfo.PrimaryInternalAdURL = AdInfo.Primary2InternalAdURL;
			AdInfo.BackupInternalAdURL = AdInfo.Backup2InternalAdURL;
			AdInfo.InternalAdImageID  = AdInfo.Internal2AdImageID;
		}

		((Activity) activity).runOnUiThread(InitTask);
	}


    /**
     * Drops the objects of enabled networks so initAdNets recreates them; the MM view is kept.
     */
    public void reInitAdNets() {
    	if (admob) {
    		admobInterstitial = null;
    	}
    	if (greystripe) {
    		gsSdk = null;
    	}
    	if (tremor) {
    		tremorStarted = false;
    	}
    	initAdNets();
    }
    
	/**
	 * Each network is created only when missing, so repeated calls are harmless, and a Throwable
	 * disables that network. A first preload is scheduled 2 s later only if AdMob or Rhythm is on.
	 */
	private void initAdNets() {
		if (admob && admobInterstitial == null) {
			try {
	    		admobInterstitial = new InterstitialAd((Activity) activity, AdInfo.AdMobID);
	    		admobInterstitial.setAdListener(this);
			} catch (Throwable t) {
				admob = false;
				admobInterstitial = null;
			}
			
		}

		try {
			if (greystripe && gsSdk == null) {
				gsSdk = GSSDK.initialize(((Activity) activity).getApplicationContext(), AdInfo.GreystripeID);
			}
		} catch (Throwable t) {
			greystripe = false;
		}

		if (tremor && !tremorStarted) {
			tremorStarted = true;
			try {
				TremorVideo.initialize((Activity) activity, AdInfo.TremorID);
				TremorVideo.start();
			} catch (Throwable t) {
				tremor = false;
				tremorStarted = false;
			}
		}

		if (mm && mmAd == null) {
			try {
				mmAd = new MMAdView((Activity) activity,AdInfo.MMID,"MMFullScreenAdTransition",true,mmCreateMetaData());
				mmAd.setListener(this);
				mmAd.setId(1897808290);
				MMAdViewSDK.logLevel = Log.VERBOSE;
			} catch (Throwable t) {
				mm = false;
				mmAd = null;
			}
		}

		if (admob || rhythm) {
			handler.postDelayed(AdTask, 2000);
		}
		
		return;
	}

	
	/**
	 * initPremium runs first because it can disable AdMob or Tremor when their weight is not
	 * positive, and initAdNets then skips creating them.
	 */
	private Runnable InitTask = new Runnable() {
		@Override
		public void run() {
			initPremium();
			initAdNets();
			return;
		}
	};
	
	
	/**
	 * Removing pending copies keeps at most one queued AdTask even when several paths post it.
	 */
	private Runnable AdTask = new Runnable() {
		@Override
		public void run() {
			try {
				handler.removeCallbacks(AdTask);
			} catch (Exception e) {
			}
			requestPremium();
			return;
		}
	};

	
	private Runnable ParamTask = new Runnable() {
		@Override
		public void run() {
			try {
				handler.removeCallbacks(ParamTask);
			} catch (Exception e) {
			}
			if (!gotParams) {
				paramsChanged();
			}
			return;
		}
	};


	private Runnable DisplayTask = new Runnable() {
		@Override
		public void run() {
			try {
				handler.removeCallbacks(DisplayTask);
			} catch (Exception e) {
			}
			privateDisplayAd();
			return;
		}
	};

	/**
	 * Example: AdMob 60 and Tremor 40 give percent = [60, -1, 100, -1] and totPercent = 100.
	 */
	private void initPremium() {
		rand = new Random();
		totPercent = 0;
		// percent[] holds cumulative upper bounds used for weighted network selection
		percent = new int [MAXNETS]; 
		for (int i = 0; i < MAXNETS; ++i) {
			percent[i] = -1;
		}

		if (admob) {
			if (admobPercent <= 0) {
				admob = false;
			} else {
				totPercent += admobPercent;
				percent[ADMOBNET] = totPercent;
			}
		}
		if (rhythm) {
			if (rhythmPercent <= 0) {
				rhythm = false;
			} else {
				totPercent += rhythmPercent;
				percent[RHYTHMNET] = totPercent;
			}
		}
		if (tremor) {
			if (tremorPercent <= 0) {
				tremor = false;
			} else {
				totPercent += tremorPercent;
				percent[TREMORNET] = totPercent;
			}
		}
	}


	/**
	 * Cancels a queued preload; getAdmob and the listener callbacks also check paused.
	 */
	public void adcPause() {
		paused = true;
		try {
			handler.removeCallbacks(AdTask);
		} catch (Exception e) {
		}
	}

	
	/**
	 * Reschedules a preload, 30 s out if an ad was just dismissed, otherwise after 0.5 s.
	 */
	public void adcResume() {
		paused = false;
		if (!admobReady || !rhythmReady) {
			try {
				handler.removeCallbacks(AdTask);
			} catch (Exception e) {
			}
			if (dismissed) {
				handler.postDelayed(AdTask, 30000);
			} else {
				handler.postDelayed(AdTask, 500);
			}
			dismissed = false;
		}
	}


	/**
	 * Treats the return from the video activity as a dismissal and restarts the throttle window.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TremorActivityResult) {
			dismissed = true;
			lastAdTime = SystemClock.uptimeMillis();
		}
	}

	
	public void adcDestroy() {
		if (tremor) {
			try {
				TremorVideo.destroy();
			} catch (Throwable t) {
			}
		}
	}

	
	/**
	 * Lays the in-house ad row out horizontally in landscape and vertically otherwise; ignored
	 * when no in-house ad is showing.
	 */
	public void switchOrientation(int orientation) {
		try {
			if (internalAdShowing) {
				LinearLayout ll = (LinearLayout) ((Activity)activity).findViewById(R.id.adLayout);
				if (ll != null) {
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						ll.setOrientation(LinearLayout.HORIZONTAL);
					} else {
						ll.setOrientation(LinearLayout.VERTICAL);
					}
				}
			}			
		} catch (Throwable t) {
		}
		return;
	}	

	
	/**
	 * Draws x in [0, totPercent) and takes the first slot whose bound exceeds it; -1 slots never
	 * match since x >= 0. With the example bounds, x = 75 skips 60 and -1 and lands on TREMORNET,
	 * which only sets tryTremor because video is fetched at display time.
	 */
	private void requestPremium() {
		if (totPercent < 1)
			return;

		if (admobReady || rhythmReady) {
			return;
		}
		
		int x = rand.nextInt(totPercent);
		for (int i=0; i < MAXNETS; ++i) {
			if (x < percent[i]) {
				switch(i) {
					case ADMOBNET:
						getAdmob();
						break;

					case TREMORNET:
						tryTremor = true;
						break;

					default:
						Log.e(TAG, "invalid ad net");
						break;
				}
				break;
			}
		}
	}

	
	public void internalAdDismiss() {
		internalAdShowing = false;
		lastAdTime = SystemClock.uptimeMillis();
	}

	
	/**
	 * Linear scan of installed packages; any failure reports not installed.
	 */
	private boolean isInstalled(String packageName) {
		try {
			List<PackageInfo> packs = ((Activity) activity).getPackageManager().getInstalledPackages(0);
			for (int i=0; i < packs.size(); ++i) {
				PackageInfo info = packs.get(i);
				if (info.packageName != null && info.packageName.equals(packageName)) {
					return true;
				}
			}
			return false;
		} catch (Throwable t) {
			return false;
		}
	}
	

	/**
	 * Returns true only after putting the in-house ad layout on screen. The primary, backup and
	 * image arrays are read at the same index, and the slot advances with wraparound whether the
	 * ad is shown, skipped or fails.
	 */
	private boolean displayInternalAd() {

		if (AdInfo.PrimaryInternalAdURL == null 
			|| internalAdCount >= AdInfo.PrimaryInternalAdURL.length) {
			return false;
		}
		
		if (internalAdNbr >= AdInfo.PrimaryInternalAdURL.length) {
			internalAdNbr = 0;
		}

		try {
			// A store link to an app that is already installed is skipped; lastAdTime = 0 lets the
			// next displayAd call try again immediately.
			if (AdInfo.PrimaryInternalAdURL[internalAdNbr].startsWith("market://details?id=")) {
				// Package name is everything after the first '='.
				String pkg = AdInfo.PrimaryInternalAdURL[internalAdNbr].substring(AdInfo.PrimaryInternalAdURL[internalAdNbr].indexOf("=")+1);
				if (isInstalled(pkg)) {
					internalAdNbr++;
					if (internalAdNbr >= AdInfo.PrimaryInternalAdURL.length) {
						internalAdNbr = 0;
					}
					lastAdTime = 0;
					return false;
				}
			}
		
			internalAdShowing = true;
			((Activity)activity).setContentView(R.layout.internalad);		
			ImageButton ib = (ImageButton) ((Activity) activity).findViewById(R.id.adButton);
			currentInternalURL = AdInfo.PrimaryInternalAdURL[internalAdNbr];
			backupInternalURL = AdInfo.BackupInternalAdURL[internalAdNbr];
			ib.setImageResource(AdInfo.InternalAdImageID[internalAdNbr]);

			Configuration cfg = ((Activity) activity).getResources().getConfiguration();
			switchOrientation(cfg.orientation);
		} catch (Throwable t) {
			internalAdNbr++;
			if (internalAdNbr >= AdInfo.PrimaryInternalAdURL.length) {
				internalAdNbr = 0;
			}
			activity.internalAdSkipAction(null);
			return false;
		}
		
		internalAdNbr++;
		if (internalAdNbr >= AdInfo.PrimaryInternalAdURL.length) {
			internalAdNbr = 0;
		}

		lastAdTime = SystemClock.uptimeMillis();
		internalAdCount++;

		return true;
	}
	
	
	/**
	 * Throttle example: last ad at 10000 ms, now 20000 ms gives 10000 < 15000, so nothing is
	 * shown. The time is stamped before posting so rapid calls within the 250 ms delay are also
	 * dropped.
	 */
	public void displayAd() {
		long currTime = SystemClock.uptimeMillis();
		if (currTime - lastAdTime < minTime) {
			return;
		}
		lastAdTime = currTime;
		handler.postDelayed(DisplayTask, 250);
	}

	
	/**
	 * True unless the active network is mobile; no active network also counts as true, while an
	 * exception counts as false.
	 */
	private boolean isWifiAvail() {
		try {
			ConnectivityManager cm = (ConnectivityManager)((Activity)activity).getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo ni = cm.getActiveNetworkInfo();
		    if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
		    	return false;
		    }
		} catch (Throwable t) {
			return false;
		}

		return true;
	}
	

	/**
	 * Tries in order: a loaded AdMob interstitial, a video, Greystripe, an in-house ad, and
	 * finally an MM request.
	 */
	private void privateDisplayAd() {
		lastAdTime = SystemClock.uptimeMillis();
		if (admobReady) {
			admobReady = false;
			dismissed = true;
			activity.setNoStartStop();
			try {
				admobInterstitial.show();
			} catch (Throwable t) {
				admob = false;
				admobInterstitial = null;
			}
		} else {
			// After a video has shown, the next one needs a non-mobile connection; a skip clears
			// tremorPrev so the attempt after that is allowed on any network.
			if (tremor && (!tremorPrev || isWifiAvail())) {
				try {
					if (TremorVideo.showAd((Activity) activity, TremorActivityResult)) {
						tryTremor = false;
						tremorPrev = true;
						dismissed = true;
						activity.setNoStartStop();
						return;
					}
				} catch (Throwable t) {
					Log.e("Tremor", "Exception:" + t.getMessage());
				}
				// If the draw chose video and none was shown, the next preload is retried in 30 s.
				if (tryTremor) {
					tryTremor = false;
					handler.postDelayed(AdTask, 30000);
				}
			} else {
				tremorPrev = false;
			}
			try {
				if (greystripe && gsSdk != null) {
					if (gsSdk.displayAd(((Activity) activity))) {
						dismissed = true;
						activity.setNoStartStop();
						return;
					}
				}
			} catch (Throwable t) {
				greystripe = false;
			}
			// MM is asked only when no in-house ad showed, and mmRequested blocks overlapping
			// calls until an MM callback clears it.
			if (!displayInternalAd()) {
				if (mm && !mmRequested && mmAd != null) {
					mmRequested = true;
					try {
						mmAd.callForAd();
					} catch(Throwable t) {
						mm = false;
						mmAd = null;
					}
				}
			}
		}
	}

	
	/**
	 * Starts a load only when not paused, nothing is loaded or loading, and the interstitial
	 * exists; onReceiveAd or onFailedToReceiveAd later clears admobRequested.
	 */
	private void getAdmob() {
		if (paused) 
			return;
		if (admobReady)
			return;
		if (admobRequested)
			return;
		if (admobInterstitial == null)
			return;		
		admobRequested = true;
		try {
			admobRequest = new AdRequest();
			admobInterstitial.loadAd(admobRequest);
		} catch (Throwable t) {
			admob = false;
			admobRequested = false;
			admobInterstitial = null;
		}
	}


	/**
	 * Schedules the next preload in 60 s, or if paused, marks dismissed so adcResume waits 30 s
	 * instead.
	 */
	@Override
	public void onDismissScreen(Ad ad) {
		if (!paused) {
			handler.postDelayed(AdTask, 60000);
		} else {
			dismissed = true;
		}
		lastAdTime = SystemClock.uptimeMillis();
	}



	@Override
	public void onLeaveApplication(Ad arg0) {
	}



	@Override
	public void onPresentScreen(Ad arg0) {
	}



	/**
	 * Only the current interstitial counts; a callback for any other ad is logged and ignored.
	 */
	@Override
	public void onReceiveAd(Ad ad) {
		if (ad != admobInterstitial) {
			Log.e(TAG, "Not the ad we are looking for");
		} else {
			admobReady = true;
			admobRequested = false;
		}
	}



	/**
	 * Allows a new request and retries in 60 s unless paused.
	 */
	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		admobRequested = false;
		if (!paused) {
			handler.postDelayed(AdTask, 60000);
		}
	}
	
	
	/**
	 * Extra targeting data for the MM view; always empty.
	 */
	private java.util.Hashtable<String, String> mmCreateMetaData()
	{
		java.util.Hashtable<String, String> map = new java.util.Hashtable<String, String>();
	    return map;
	}


	@Override
	public void MMAdClickedToNewBrowser(MMAdView adview) {
	}


	@Override
	public void MMAdClickedToOverlay(MMAdView adview) {
	}


	/**
	 * Each MM completion callback clears mmRequested so privateDisplayAd may request again.
	 */
	@Override
	public void MMAdFailed(MMAdView adview) {
		mmRequested = false;
	}


	@Override
	public void MMAdOverlayLaunched(MMAdView adview) {
	}


	@Override
	public void MMAdRequestIsCaching(MMAdView adview) {
	}


	public void MMAdCachingCompleted(MMAdView adview, boolean success) {
		mmRequested = false;
	}


	@Override
	public void MMAdReturned(MMAdView adview) {
		mmRequested = false;
	}
	
}
