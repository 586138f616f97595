/*
 * Connects the Inneractive ad SDK to the MWAdNetAdapter contract for fullscreen ads (interstitial
 * or rewarded) and for banners. startNet starts a one-time asynchronous SDK initialization. Its
 * callback applies secure connections and privacy settings, then sets
 * MWAdNetController.dtInitialized. Until that flag is set, request retries after one second; after
 * that, realRequest builds an ad spot with a fullscreen video controller. display shows the loaded
 * spot, and SDK callbacks on this object report clicks, dismissals, rewards and impression data
 * back to the controller. Banners follow their own path: getBanner, the request callbacks that
 * notify the active tier, getBannerView, then clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.fyber.inneractive.sdk.external.ImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;
import com.fyber.inneractive.sdk.external.VideoContentListener;

import java.util.HashMap;

import org.json.JSONObject;

public class MWDigitalTurbineAdapter extends MWAdNetAdapter
implements InneractiveFullscreenAdEventsListenerWithImpressionData, VideoContentListener, InneractiveFullScreenAdRewardedListener,
InneractiveAdSpot.RequestListener, InneractiveAdViewEventsListener
{

	/**
	 * Static, so initialize is called at most once per process across all instances of this
	 * adapter. It is set right after the call, not on success, so a later call does not initialize
	 * again even if the callback reported failure.
	 */
	private static boolean isInitialized = false;
	/**
	 * rewardDismissed and needReward let the reward and dismiss callbacks arrive in either order;
	 * adRewarded fires only once both have happened.
	 */
	private boolean rewardDismissed;
	private boolean needReward;
	private InneractiveAdSpot interstitialAdSpot, rewardedAdSpot, bannerAdSpot;
	/**
	 * bannerView holds the controller of a banner still loading; getBannerView moves it to
	 * displayView, the one bound on screen, which clearBanner later destroys.
	 */
	private InneractiveAdViewUnitController bannerView;
	private InneractiveAdViewUnitController displayView;

	private ImpressionData impressionData;

	/**
	 * Set in adapterInit and passed to the tier and controller from SDK callbacks in place of
	 * this.
	 */
	private MWAdNetAdapter instance;

	/**
	 * Built by addInfoToEvent and returned by getAdResponseInfo; a new request or banner load
	 * resets it to null.
	 */
	private String impressionDataString;
	/**
	 * Counts failed banner requests since adapterInit; once it exceeds attempts, the adapter is
	 * disabled.
	 */
	private int bannerErrors;

	@Override
	public void adapterInit(JSONObject params) {
		netName = "DigitalTurbine";
		tdPlacementID = netID;
		bannerErrors = 0;

		// Every ad request is built from zoneID, so without it the adapter is marked unusable and
		// instance stays unset.
		if (zoneID == null) {
			unusable = true;
			controller.logConfigError("zoneid missing source=" + sourceName);
			return;
		}

		instance = this;
	}

	public void initializeDT() {
		try {

			if (!isInitialized) {
				log("initializeDigitalTurbine");
				// Initialization finishes in this callback at some later time, so dtInitialized
				// stays false until the SDK reports success.
				InneractiveAdManager.initialize(activity, netID, status -> {
					if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
						log("DT initialization complete");
						InneractiveAdManager.useSecureConnections(true);
						// GDPR consent is only sent for users subject to it, and the TCF string
						// only when consent was obtained and a string exists.
						if (controller.subjectToGDPR) {
							setGdprConsent(controller.consentObtained);
							if (controller.consentObtained && (controller.tcfString != null)) {
								setGdprConsentString(controller.tcfString);
							}
						}
						String usPrivacy = controller.getCCPAPrivacyString();
						// Only a privacy string of exactly four characters is forwarded; null,
						// empty or other lengths are skipped.
						if ((usPrivacy != null) && (usPrivacy.length() == 4)) {
							setUSPrivacyString(usPrivacy);
						}
						// request and getBanner both wait on this flag before building any ad
						// spot.
						MWAdNetController.dtInitialized = true;
					}
					else {
						log("Failed to initialized Digital Turbine SDK");
					}

				});
				isInitialized = true;
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public String getSDKVersion() {
		return InneractiveAdManager.getVersion();
	}

	@Override
	public boolean startNet() {
		initializeDT();
        // Returns true at once because the outcome of initialization arrives later through the
        // callback.
        return true;
	}

    /**
     * Posted by request while the SDK is not ready. It removes any other queued copies of itself,
     * then goes straight to realRequest.
     */
    private final Runnable DelayRequestTask = new Runnable() {
        @Override
        public void run() {
            try {
                controller.getHandler().removeCallbacks(this);
				realRequest();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

	/**
	 * Clears both spot fields and the impression data first, so isAdReady reports false while
	 * loading. One fullscreen controller carrying a video content controller is attached to
	 * whichever spot the rewarded flag selects. The result arrives through requestSuccess or
	 * requestError; the return value is always true, and exceptions are only printed.
	 */
	private boolean realRequest() {

		try {
			interstitialAdSpot = null;
			rewardedAdSpot = null;
			resetImpressionDataVariables();
			controller.updateSounds();
			if (!controller.sounds)
				InneractiveAdManager.setMuteVideo(true);
			InneractiveAdRequest adRequest = new InneractiveAdRequest(zoneID);
			final InneractiveFullscreenUnitController fullScreenCnt = new InneractiveFullscreenUnitController();
			final InneractiveFullscreenVideoContentController videoController = new InneractiveFullscreenVideoContentController();
			fullScreenCnt.addContentController(videoController);

			// register a rewarded listener in order to get callback as for when a
			// video has been completed
			fullScreenCnt.setRewardedListener(this);
			// Video progress, completion and player errors reach the empty handlers further down.
			videoController.setEventsListener(this);
			if (rewarded) {
				rewardedAdSpot = InneractiveAdSpotManager.get().createSpot();
				rewardedAdSpot.addUnitController(fullScreenCnt);
				rewardedAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
					@Override
					public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
						// The spot handed to the callback replaces the field, so isAdReady checks
						// the spot that actually loaded.
						rewardedAdSpot = inneractiveAdSpot;
						requestSuccess();
					}

					@Override
					public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
						log("onInneractiveFailedAdRequest REWARDED: " + inneractiveErrorCode.toString());
						// The failed spot is destroyed and cleared before requestError, so any
						// readiness check made then sees no ad.
						rewardedAdSpot.destroy();
						rewardedAdSpot = null;
						requestError();
					}
				});
				rewardedAdSpot.requestAd(adRequest);
			}
			else {
				interstitialAdSpot = InneractiveAdSpotManager.get().createSpot();
				interstitialAdSpot.addUnitController(fullScreenCnt);
				interstitialAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
					@Override
					public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
						interstitialAdSpot = inneractiveAdSpot;
						requestSuccess();
					}

					@Override
					public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
						log("onInneractiveFailedAdRequest " + inneractiveErrorCode.toString());
						interstitialAdSpot.destroy();
						interstitialAdSpot = null;
						requestError();
					}
				});
				interstitialAdSpot.requestAd(adRequest);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean request() {
        // On the main thread the request runs directly; otherwise it is posted to the UI thread.
        // Each path returns true immediately.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			if (!MWAdNetController.dtInitialized) {
				log("Request delayed, not yet initialized");
				// Retries after 1000 ms through DelayRequestTask instead of failing the request.
				controller.getHandler().postDelayed(DelayRequestTask, 1000);
				return true;
			}
			return realRequest();
		}
        activity.runOnUiThread(() -> {
            try {
                if (!MWAdNetController.dtInitialized) {
                    log("Request delayed, not yet initialized");
                    controller.getHandler().postDelayed(DelayRequestTask, 1000);
                    return;
                }
                realRequest();
            } catch (Throwable t) {
                controller.logCriticalError("* exception in request for " + netName, t);
                requestError();
                disableAdapter();
            }
        });
		return true;
	}

	@Override
	public boolean isAdReady() {
		// Readiness depends only on the spot for the current mode. Spots are cleared when a
		// request starts, fails, enters an error state or is dismissed.
		if (rewarded) {
			return ((rewardedAdSpot != null) && rewardedAdSpot.isReady());
		} else {
			return ((interstitialAdSpot != null) && interstitialAdSpot.isReady());
		}
	}

	@Override
	public boolean display() {
		// Returns false only when no ad is loaded; once past this check it returns true even if
		// showing throws.
		if(!isAdReady())
			return false;
		try {
			// Reward flags are reset for each show, so a reward from an earlier ad cannot carry
			// over.
			rewardDismissed = false;
			needReward = false;
			controller.setNoStartStop();
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				if (rewarded) {
					// The selected unit controller is the fullscreen controller added in
					// realRequest, which makes this cast hold.
					final InneractiveFullscreenUnitController fullscreenUnitController = (InneractiveFullscreenUnitController) rewardedAdSpot.getSelectedUnitController();
					fullscreenUnitController.setEventsListener(this);
					fullscreenUnitController.show(activity);
				} else {
					controller.silenceForDSP(netName, null);
					// Video sound follows the controller's current sounds setting at show time.
					InneractiveAdManager.setMuteVideo(!controller.sounds);
					final InneractiveFullscreenUnitController fullscreenUnitController = (InneractiveFullscreenUnitController) interstitialAdSpot.getSelectedUnitController();
					fullscreenUnitController.setEventsListener(this);
					fullscreenUnitController.show(activity);
				}
			} else {
				displayOnUIThread();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}

	private void displayOnUIThread() {
		// Repeats the fullscreen show steps on the UI thread for callers on other threads.
		activity.runOnUiThread(() -> {
            try {
                if (rewarded) {
					final InneractiveFullscreenUnitController fullscreenUnitController = (InneractiveFullscreenUnitController) rewardedAdSpot.getSelectedUnitController();
					fullscreenUnitController.setEventsListener(this);
					fullscreenUnitController.show(activity);
                } else {
                    InneractiveAdManager.setMuteVideo(!controller.sounds);
					final InneractiveFullscreenUnitController fullscreenUnitController = (InneractiveFullscreenUnitController) interstitialAdSpot.getSelectedUnitController();
					fullscreenUnitController.setEventsListener(this);
					fullscreenUnitController.show(activity);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
	}

	@Override
	public void addInfoToEvent(HashMap<String, Object> displayEvent) {
		// Nothing is added until onAdImpression has stored data for the current ad.
		if (impressionData == null)
			return;
		impressionDataString = "";
		if (impressionData.getDemandSource() != null) {
			displayEvent.put("bidder",impressionData.getDemandSource());
			impressionDataString += "bidder = " + impressionData.getDemandSource();
		}
		if (impressionData.getAdvertiserDomain() != null) {
			displayEvent.put("advertiser",impressionData.getAdvertiserDomain());
			impressionDataString += "\nadvertiser = " + impressionData.getAdvertiserDomain();
		}
		if (impressionData.getPricing() != null) {
			// The SDK price is multiplied by 1000: a pricing value of 0.0025 is stored as "2.5".
			displayEvent.put("price",String.valueOf(impressionData.getPricing().getValue()*1000.0));
			impressionDataString += "\nprice = " + impressionData.getPricing().getValue()*1000.0;
		}
		// Removes the leading newline when no bidder was present, so "\nadvertiser = x" becomes
		// "advertiser = x".
		impressionDataString = impressionDataString.replaceFirst("^\n","");
	}

	@Override
	public String getAdResponseInfo() {
		return impressionDataString;
	}

	private void resetImpressionDataVariables() {
		impressionData = null;
		impressionDataString = null;
	}

	@Override
	public boolean supportsBanners() {
		return true;
	}

	@Override
	public View getBannerView() {
		try {
			// Returns null when the spot is not ready or on any exception, including a null spot
			// before getBanner ran. Moving bannerView to displayView lets the next getBanner
			// create a new controller while this one stays on screen.
			if (bannerAdSpot.isReady()) {
				displayTime = System.currentTimeMillis();
				displayView = bannerView;
				bannerView = null;
				displayView.bindView(activeTier.appBannerView);
				return displayView.c_3;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log("Unable to get banner view");
		}
		return null;
	}

	@Override
	public boolean getBanner(Activity act) {
		log("getBanner");
		try {
			// Off the main thread this only logs a critical error and carries on.
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				controller.logCriticalError("getBanner should be called on main thread", null);
			}
			// Before initialization it returns false and does not retry; the caller must ask again
			// later.
			if (!MWAdNetController.dtInitialized) {
				log("Digital Turbine getBanner not yet initialized");
				return false;
			}
			resetImpressionDataVariables();
			// Both banner request callbacks compute responseTime from this start time.
			requestStartTime = System.currentTimeMillis();
			bannerAdSpot = InneractiveAdSpotManager.get().createSpot();
			bannerView = new InneractiveAdViewUnitController();
			bannerView.setEventsListener(this);
			bannerAdSpot.addUnitController(bannerView);
			InneractiveAdRequest adRequest = new InneractiveAdRequest(zoneID);

			// This object is the request listener for banners only; fullscreen spots use their own
			// listeners.
			bannerAdSpot.setRequestListener(this);
			bannerAdSpot.requestAd(adRequest);
		} catch (Throwable t) {
		}
		// Returns true once the request is issued or an exception was swallowed; the outcome comes
		// through the tier callbacks.
		return true;
	}

	@Override
	public void clearBanner() {
		try {
			// Acts only when a banner was handed out by getBannerView. It unbinds and destroys the
			// banner, records dismissTime, reports the display event, and resets clicked so the
			// next banner can count a click.
			if (displayView != null) {
				displayView.unbindView(activeTier.appBannerView);
				displayView.setEventsListener(null);
				displayView.destroy();
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
				clicked = false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			// The reference is dropped even on failure, so a later call does not retry the same
			// view.
			displayView = null;
		}
	}

	private void displayError() {
		// The error event type follows the adapter's mode, not the spot that failed.
		if (rewarded)
			controller.addSWDisplayErrorEvent("rewarded", this, "ERROR");
		else
			controller.addSWDisplayErrorEvent("interstitial", this, "ERROR");
	}

    public static void setGdprConsent(boolean wasConsentGiven) {
        InneractiveAdManager.setGdprConsent(wasConsentGiven);
    }

    public static void setGdprConsentString(String gdprConsent) {
        InneractiveAdManager.setGdprConsentString(gdprConsent);
    }

	public static void setUSPrivacyString(String consentString) {
		InneractiveAdManager.setUSPrivacyString(consentString);
	}

	@Override
	public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
		log("onAdEnteredErrorState");
		displayError();
		if (interstitialAdSpot != null) {
			interstitialAdSpot.destroy();
			interstitialAdSpot = null;
		}
		if (rewardedAdSpot != null) {
			rewardedAdSpot.destroy();
			rewardedAdSpot = null;
		}
		if (bannerAdSpot != null) {
			bannerAdSpot.destroy();
			bannerAdSpot = null;
		}
	}

	@Override
	public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
		// If the reward callback came first, needReward is set, so the reward is paid here right
		// after adDismissed.
		adDismissed();
		if (rewarded) {
			rewardDismissed = true;
			if (needReward)
				adRewarded();
		}
		if (rewardedAdSpot != null) {
			rewardedAdSpot.destroy();
			rewardedAdSpot = null;
		}
		if (interstitialAdSpot != null) {
			interstitialAdSpot.destroy();
			interstitialAdSpot = null;
		}
		if (bannerAdSpot != null) {
			bannerAdSpot.destroy();
			bannerAdSpot = null;
		}
	}

	@Override
	public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
		// A banner click is reported only once per displayed banner, tracked by clicked until
		// clearBanner resets it; fullscreen clicks go through reportClick.
		if (banners) {
			if (!clicked)
				controller.addSWClickEvent("banner", instance);
			clicked = true;
		}
		else
			reportClick();
	}

	@Override
	public void onAdImpression(InneractiveAdSpot inneractiveAdSpot, ImpressionData impressionData) {
		// Kept for addInfoToEvent, which reads it when the display event is built.
		this.impressionData = impressionData;
	}

	@Override
	public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {}

	@Override
	public void onProgress(int totalDurationInMilliseconds, int positionInMilliseconds) {}

	@Override
	public void onCompleted() {}

	@Override
	public void onPlayerError() {}

	@Override
	public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {}

	@Override
	public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {}

	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}

	@Override
	public void onAdRewarded(InneractiveAdSpot inneractiveAdSpot) {
		// Reward after dismissal is paid at once; reward before dismissal is held until
		// onAdDismissed.
		if (rewardDismissed)
			adRewarded();
		else
			needReward = true;
	}

	@Override
	public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
		try {
			bannerAdSpot = inneractiveAdSpot;
			responseTime = System.currentTimeMillis() - requestStartTime;
			// The tier is notified only when one is active; the loaded spot is kept either way.
			if (activeTier != null) {
				activeTier.bannerLoaded(instance);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
		try {
			log("onInneractiveFailedAdRequest " + inneractiveErrorCode.toString());
			responseTime = System.currentTimeMillis() - requestStartTime;
			bannerErrors++;
			// bannerErrors is only reset in adapterInit. With attempts at 3, the fourth failure
			// disables the adapter, and the tier is still told of the failure afterwards.
			if (bannerErrors > attempts)
				disableAdapter();
			if (activeTier != null) {
				activeTier.bannerLoadFailed(instance);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {}

	@Override
	public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {}

	@Override
	public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {}

}
