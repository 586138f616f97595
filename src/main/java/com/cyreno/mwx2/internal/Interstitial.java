/*
 * Loads and shows one full-screen interstitial ad at a time, choosing a rendering path from the ad
 * response: an HTML view controller or the Facebook, Unity, Vungle or Google SDKs. A load starts
 * either from a server request, where loadAd builds the request and hands the result to processAd,
 * or from a JSON payload that loadAdPayload parses into a response. processAd resets the show
 * flags and starts at most one SDK's load; for FAN ads it only passes the payload to the listener,
 * and loading continues when the caller passes it back to loadFANPayload. The SDK callbacks funnel
 * into shared onLoaded, fail/onFailed, impression/onShown, click/onClick and dismissed paths,
 * which fire tracker URLs and notify the MWXInterstitialListener. The response, the ready flag,
 * the show flags and the view controller are shared state, guarded by synchronizing on this in
 * most load, show and teardown steps.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialListener;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the MRAID, FAN, Unity and Vungle listener interfaces lets this one object receive
 * callbacks from all of them, while Google loads and shows report through separate callback
 * objects.
 */
public class Interstitial extends MWXInterstitial implements MraidInterstitialListener, InterstitialAdListener,
		IUnityAdsLoadListener, IUnityAdsShowListener, LoadAdCallback, PlayAdCallback {
	/**
	 * Created once per instance and reused across loads; onLoaded configures and starts its
	 * session and onShown records the impression on it.
	 */
	MWX2OMManager omManager;

	/**
	 * Sets the static MWXSettings.context to the context as passed, not the application context
	 * kept by the constructor.
	 */
	public static Interstitial getInterstitial(Context context, String adUnitId, Map<String, String> parameters) {
		MWXSettings.context = context;
		return new Interstitial(context, adUnitId, parameters);
	}

	private final Context context;
	private String adUnitId;
	private Map<String, String> parameters;
	private MWXInterstitialListener listener;

	private String hostname;
	private MraidInterstitialViewController mraidInterstitialViewController;
	private DefaultRequestHandler requestHandler;
	/**
	 * Set true only in onLoaded; cleared by onFailed, onDismiss and onDismissed, and required
	 * before an HTML ad is shown.
	 */
	private boolean adReady;
	private AdResponse adResponse;

	/**
	 * The show flags below are set by processAd, loadFAN and processGoogle; showAd tests them in
	 * the order FAN, Unity, Vungle, Google and falls back to the HTML controller.
	 */
	private InterstitialAd FANAd;
	private boolean showFAN;
	private com.google.android.gms.ads.interstitial.InterstitialAd googleAd;
	private boolean showGoogle;
	private boolean showUnity;
	private String unityAdID;
	private boolean showVungle;
	/**
	 * True only while Vungle playback is under way, so onError can tell a playback error from a
	 * load error.
	 */
	private boolean showingVungle;

	public Interstitial(Context context, String adUnitId, Map<String, String> parameters) {
		// Keeps the application context, while the OM manager receives the context exactly as
		// passed.
		this.context = context.getApplicationContext();
		this.adUnitId = adUnitId;
		this.parameters = parameters;

		// OM SDK support
		omManager = new MWX2OMManager(context);
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setListener(MWXInterstitialListener listener) {
		this.listener = listener;
	}

	public boolean isAdReady() {
		// For a Vungle ad whose response has been cleared, reports not ready regardless of
		// adReady.
		if (adResponse == null && showVungle) {
			return false;
		}
		return adReady;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Any Throwable escaping the request setup is only printed, so such failures reach no listener
	 * callback.
	 */
	public void loadAd() {
		try {
			loadAd(null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the load to the UI thread, so it runs after this method returns.
	 */
	public void loadAdFromActivity(Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadAd();
			}
		});
	}

	/**
	 * showFAN is set only after the FAN loadAd call returns without throwing; a later load success
	 * goes through onLoaded and a load error through fail.
	 */
	private void loadFAN(Activity activity, String bidPayload, String fanPlacementId) {
		try {
			FANAd = new InterstitialAd(activity, fanPlacementId);
			FANAd.loadAd(FANAd.buildLoadAdConfig()
					.withAdListener(this)
					.withBid(bidPayload)
					.build());
			showFAN = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void loadFANPayload(Activity activity, String bidPayload, String fanPlacementId) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadFAN(activity, bidPayload, fanPlacementId);
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(Ad ad, AdError adError) {
		try {
			Log.e("MWX2", "FAN error = " + adError);
			fail("FAN " + adError.getErrorCode() + " " + adError.getErrorMessage());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdLoaded(Ad ad) {
		// onLoaded ignores this when the view controller has been cleared, so a FAN load that
		// finishes after teardown is not reported.
		onLoaded(mraidInterstitialViewController);
	}

	@Override
	public void onAdClicked(Ad ad) {
		try {
			click();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * FAN impressions are reported from displayFANAd when show returns true, not from this
	 * callback.
	 */
	@Override
	public void onLoggingImpression(Ad ad) {
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		// A FAN dismissal runs the same tracker, teardown and listener path as the other SDKs.
		try {
			dismissed();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void loadAdPayloadFromActivity(Activity activity, final String payload) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadAdPayload(payload);
			}
		});
	}

	/**
	 * Each array element is an object whose first key from keys() becomes the map key, e.g.
	 * [{"X-Adtype":"html"}] becomes {"X-Adtype": "html"}. On a JSONException the entries built so
	 * far are returned; other exceptions reach loadAdPayload's catch, which reports failure.
	 */
	private HashMap convertjsonArrayToMap(JSONArray jarray) {
		HashMap map = new HashMap();
		try {
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject e = (JSONObject) jarray.get(i);
				String key = e.keys().next();
				map.put(key, e.getString(key));
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return map;
	}

	/**
	 * Turns an absent header into an empty string, so the equals checks and setters below never
	 * receive null.
	 */
	private String getMapValue(HashMap<String, String> theMap, String key) {
		String value = theMap.get(key);

		if (value == null) {
			value = "";
		}

		return value;
	}

	/**
	 * Expects an object with an "ads" array whose first element holds a "headers" array, plus an
	 * optional "payload" string; only the first ad is read. Unlike loadAd, an existing view
	 * controller is kept rather than replaced, and any exception ends in onFailed.
	 */
	public void loadAdPayload(String payload) {
		try {
			if(mraidInterstitialViewController == null) {
				mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
			}

			JSONObject jo = new JSONObject(payload);
			DefaultAdResponse adRespObj = new DefaultAdResponse();

			JSONArray adsJson = jo.getJSONArray("ads");
			JSONObject val = adsJson.getJSONObject(0);
			JSONArray headers = val.getJSONArray("headers");
			HashMap headerMap = convertjsonArrayToMap(headers);

			adRespObj.setUrl("");
			adRespObj.setClickTrackingUrl(getMapValue(headerMap, "X-Clickthrough"));
			adRespObj.setImpressionTrackingUrl(getMapValue(headerMap, "X-Imptracker"));
			adRespObj.setMWX2TrackerUrl(getMapValue(headerMap, "X-MWX-Tracker"));
			adRespObj.setMWX2FailUrl(getMapValue(headerMap, "X-Failurl"));
			// The timeout header string is passed along with the interstitial ad type for the
			// response to interpret.
			adRespObj.setMWX2AdTimeout(getMapValue(headerMap, "X-AdTimeout"), MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
			adRespObj.setAdType(getMapValue(headerMap, "X-Adtype"));

			 // Only the exact value "1" turns precaching on; any other or missing value turns it
			 // off.
			 if(getMapValue(headerMap, "X-Precacherequired").equals("1")) {
				adRespObj.setPrecacheRequired(true);
			} else {
				adRespObj.setPrecacheRequired(false);
			}

			// check for vast video player and set bool
			String videoPlayerStr = getMapValue(headerMap, "X-Vastvideoplayer");
			if (videoPlayerStr.equals("1")) {
				adRespObj.setVASTVideoPlayer(true);
			} else {
				adRespObj.setVASTVideoPlayer(false);
			}

			// check for mwx native browser click
			adRespObj.setMWXNativeBrowserClick(getMapValue(headerMap, "MWX-Native-Browser-Click"));

			// Check for FAN custom ads
			if(getMapValue(headerMap, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial")
					|| getMapValue(headerMap, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")) {
				adRespObj.setFANAd(true);
				adRespObj.setCustomData(getMapValue(headerMap, "X-Custom-Event-Class-Data"));
			} else {
				adRespObj.setFANAd(false);
			}

			// Creative ID
			adRespObj.setCreativeId(getMapValue(headerMap, "X-CreativeId"));

			adRespObj.setRewardedCurrencyData(getMapValue(headerMap, "x-rewarded-currencies"));

			// OM SDK support
			String omEnabledStr = getMapValue(headerMap, "X-MWX-Enable-Om-Viewability");
			// OM viewability is enabled only when the header is exactly "1"; onLoaded reads this
			// flag back before starting a session.
			if (omEnabledStr.equals("1")) {
				adRespObj.setOMEnabled(true);
			} else {
				adRespObj.setOMEnabled(false);
			}

			adRespObj.setOMVendorValues(getMapValue(headerMap, "X-MWX-Om-Vendor-Values"));

			if(getMapValue(headerMap, "X-Precacherequired").equals("1")) {
				adRespObj.setPrecacheRequired(true);
			} else {
				adRespObj.setPrecacheRequired(false);
			}

			// optString yields an empty string when the "payload" key is absent, so processAd
			// always receives a non-null markup string.
			adRespObj.setResponse(jo.optString("payload"));
			processAd(adRespObj);
		} catch (Throwable e) {
			onFailed(mraidInterstitialViewController);
			e.printStackTrace();
		}
	}
	/**
	 * showGoogle is set before loading, and googleAd stays null until the load callback stores the
	 * loaded ad. The load uses the unityActivity and googlePlacement fields.
	 */
	private void processGoogle(String payload) {
		showGoogle = true;
		AdRequest adRequest = new AdRequest.Builder()
				.setAdString(payload)
				.setRequestAgent("gbid_for_inhouse")
				.build();

		googleAd = null;
		com.google.android.gms.ads.interstitial.InterstitialAd.load(unityActivity, googlePlacement, adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
						// Stores the ad before onLoaded notifies the listener, so a show triggered
						// from that callback finds it.
						googleAd = interstitialAd;
						onLoaded(mraidInterstitialViewController);
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						Log.e("MWX2", "Google onAdFailedToLoad " + loadAdError.getMessage());
						// Google load failures take the same fail-URL and teardown path as the
						// other SDKs.
						fail("Google " + loadAdError.getMessage());
					}
				});
	}
	/**
	 * Clears every show flag first so a previous ad's SDK is never chosen for this response, then
	 * branches in the order FAN, Unity, Vungle, Google, HTML. Exceptions are only printed, so a
	 * failure here reaches no listener callback.
	 */
	private void processAd(final AdResponse adResponse) {
		try {
			Log.d("MWX2", String.format(Locale.US, "requested interstitial ad %s", adResponse.getUrl()));
			this.adResponse = adResponse;
			showFAN = false;
			showUnity = false;
			showVungle = false;
			showingVungle = false;
			showGoogle = false;

			Uri uri = Uri.parse(adResponse.getUrl());

			// No load starts here; the listener gets the payload and placement, and the ad loads
			// only when the caller passes them back to loadFANPayload.
			if (adResponse.isFANAd()) {
				if (listener != null) {
					listener.interstitialHasFANPayload(adResponse.getResponse(), adResponse.getPlacement());
				}
			} else if (adResponse.isUnityAd())
			{
				showUnity = true;
				// A fresh random id ties this load to the show in displayUnity, which passes the
				// same id.
				unityAdID = UUID.randomUUID().toString();
				UnityAdsLoadOptions unityAdsLoadOptions = new UnityAdsLoadOptions();
				unityAdsLoadOptions.setAdMarkup(adResponse.getResponse());
				unityAdsLoadOptions.setObjectId(unityAdID);
				UnityAds.load(adResponse.getPlacement(), unityAdsLoadOptions, this);
			} else if (adResponse.isVungleAd()) {
				showVungle = true;
				Vungle.loadAd(adResponse.getPlacement(), adResponse.getResponse(), null, this);
			} else if (adResponse.isGoogleAd()) {
				processGoogle(adResponse.getResponse());
			} else {
				// The HTML path builds its base URL from the https scheme and the response URL's
				// host, and the controller reports back through the MraidInterstitialListener
				// methods of this class.
				if (mraidInterstitialViewController == null) {
					Log.d("MWX2", "mraidInterstitialViewController is null");
				} else {
					mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
					mraidInterstitialViewController.loadHtml(adResponse.getResponse(),
							String.format(Locale.US, "%s://%s", "https", uri.getHost()), adResponse.getMWX2FailUrl(),
							adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired());
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Below API 19 it fails at once through onFailed(null) without sending a request. Otherwise
	 * each load replaces the view controller and request handler, clears the previous response and
	 * attaches any SDK tokens before executing.
	 */
	public void loadAd(final Map<String, String> extraParams) {
		if (Build.VERSION.SDK_INT < 19) {
			onFailed(null);
			return;
		}

		synchronized(this) {
			// A leftover handler is only logged; the new request still replaces it.
			if (requestHandler != null) {
				Log.e("MWX2", "interstitial requestHandler is not null");
			}

			StringBuilder params = new StringBuilder();
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					// Joins parameters as key:value pairs with a comma between them, e.g. {age=30,
					// g=m} gives "age:30,g:m"; HashMap iteration order is not fixed, so the pair
					// order may vary.
					params.append(String.format(Locale.US, "%s%s:%s", params.length() > 0 ? "," : "", key,
							parameters.get(key)));
				}
			}

			AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, params.toString());
			urlBuilder.setExtraParams(extraParams);

			// Destroying the old controller before creating a new one keeps only one controller
			// alive per load.
			if (mraidInterstitialViewController != null) {
				mraidInterstitialViewController.destroy();
			}
			mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);

			// This anonymous subclass overrides both methods, replacing the base handler's
			// logging-only versions.
			requestHandler = new DefaultRequestHandler(urlBuilder, new InterstitialAdResponseHandler() {
				public void processResponse(final AdResponse adResponse) {
					processAd(adResponse);
				}

				public void processError(final AdResponse adResponse) {
					Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", adResponse.getUrl()));
					onFailed(mraidInterstitialViewController);
				}
			}, MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);

			// Cleared so isAdReady and the trackers do not act on the previous ad while the new
			// request is pending.
			adResponse = null;
			// Each SDK's token, app id and placement are attached only when its token is non-null.
			if (unityToken != null) {
				requestHandler.setUnityToken(unityToken);
				requestHandler.setUnityAppID(unityAppID);
				requestHandler.setUnityPlacement(unityPlacement);
			}
			if (vungleToken != null) {
				requestHandler.setVungleToken(vungleToken);
				requestHandler.setVungleAppID(vungleAppID);
				requestHandler.setVunglePlacement(vunglePlacement);
			}
			if (googleToken != null) {
				requestHandler.setGoogleToken(googleToken);
				requestHandler.setGooglePlacement(googlePlacement);
				requestHandler.setGoogleHybrid(googleHybrid);
			}
			requestHandler.execute(RequestData.getInstance(context));
		}
	}

	public AdResponse getAdResponse() {
		return adResponse;
	}

	/**
	 * Clears showFAN before showing so a second showAd call does not show the FAN ad again; the
	 * impression is recorded only when show returns true.
	 */
	private void displayFANAd() {
		showFAN = false;
		try {
			boolean success = FANAd.show();
			if (!success) {
				Log.e("MWX2", "FAN show returned false");
			} else {
				impression();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the object id stored at load time; a throwing show is reported as a dismissal so the
	 * listener learns the ad is gone.
	 */
	private void displayUnity() {
		try {
			UnityAdsShowOptions unityAdsShowOptions = new UnityAdsShowOptions();
			unityAdsShowOptions.setObjectId(unityAdID);
			UnityAds.show(unityActivity, unityPlacement, unityAdsShowOptions, this);
		} catch (Throwable e) {
			e.printStackTrace();
			dismissed();
		}
	}

	private void displayVungle() {
		try {
			// Set before playAd so an error during playback is routed to dismissed in onError
			// instead of fail.
			showingVungle = true;
			Vungle.playAd(vunglePlacement, adResponse.getResponse(), null, this);
		} catch (Throwable e) {
			e.printStackTrace();
			showingVungle = false;
			dismissed();
		}
	}

	/**
	 * Maps Google full-screen events onto the shared dismissed, impression and click paths.
	 */
	private class GoogleIntDelegate extends FullScreenContentCallback {
		@Override
		public void onAdDismissedFullScreenContent() {
			try {
				dismissed();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		public void onAdFailedToShowFullScreenContent() {
			Log.e("MWX2", "onAdFailedToShowFullScreenContent");
			try {
				dismissed();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAdShowedFullScreenContent() {
			impression();
		}

		@Override
		public void onAdClicked() {
			try {
				click();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A new callback object is attached on every show, before show is called.
	 */
	private void displayGoogle() {
		try {
			googleAd.setFullScreenContentCallback(new GoogleIntDelegate());
			googleAd.show(unityActivity);
		} catch (Throwable e) {
			e.printStackTrace();
			dismissed();
		}
	}

	/**
	 * Tests the flags in the same priority order as processAd; an HTML ad is shown only when
	 * adReady, otherwise nothing happens and no callback fires.
	 */
	public void showAd() {
		synchronized (this) {
			if (showFAN) {
				displayFANAd();
			} else if (showUnity) {
				displayUnity();
			} else if (showVungle) {
				displayVungle();
			} else if (showGoogle) {
				displayGoogle();
			} else {
				if (adReady) {
					mraidInterstitialViewController.show();
				}
			}
		}
	}

	/**
	 * Reads the flags on the calling thread without the lock and runs only the chosen display step
	 * on the UI thread.
	 */
	public void showAdFromActivity(Activity activity) {
		if (showFAN) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayFANAd();
				}
			});
		} else if (showUnity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayUnity();
				}
			});
		} else if (showVungle) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayVungle();
				}
			});
		} else if (showGoogle) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayGoogle();
				}
			});
		} else {
			if (adReady) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mraidInterstitialViewController.show();
					}
				});
			}
		}
	}

	public MraidInterstitialViewController getMraidViewController() {
		return mraidInterstitialViewController;
	}

	/**
	 * Returns without notifying when the controller is null, as it is after onFailed or onDismiss,
	 * so late SDK load callbacks after teardown are ignored. Only when the response enables OM
	 * viewability is the OM session set up: VAST responses get a video session started at once,
	 * others a display session on the web view and close button.
	 */
	public void onLoaded(final MraidInterstitialViewController interstitial) {
		synchronized(this) {
			if (mraidInterstitialViewController == null) {
				return;
			}

			mraidInterstitialViewController.stopFailTimer();

			adReady = true;

			if (listener != null) {
				listener.onInterstitialLoaded(this);
			}
		}

		// OM SDK support
		if (adResponse != null && adResponse.getMWX2EnableOMViewability()) {
			if (omManager != null) {
				omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
				omManager.setVendorValues(adResponse.getOMVendorValues());
				omManager.setAdType(adResponse.getAdType());
				omManager.activate();

				if (adResponse.getVASTVideoPlayer()) {
					omManager.createVideoSession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton(), "7.0.2.24");

					// start the video session right away
					omManager.startVideoSession();
				} else {
					omManager.createDisplaySession(mraidInterstitialViewController.getWebView(), "7.0.2.24");
					omManager.startDisplaySession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton());
				}
			}
		}
	}

	/**
	 * Stops the fail timer first, ignoring any exception. Below API 19 it only notifies the
	 * listener; otherwise it destroys the controller and clears the handler, response and adReady
	 * before notifying, so the listener sees the reset state.
	 */
	public void onFailed(final MraidInterstitialViewController interstitial) {
		try {
			if (mraidInterstitialViewController != null) {
				mraidInterstitialViewController.stopFailTimer();
			}
		} catch (Throwable e) {}

		if (Build.VERSION.SDK_INT < 19) {
			MWXInterstitialListener mwxListener = listener;

			if (mwxListener != null) {
				mwxListener.onInterstitialFailed(this);
			}
			return;
		}

		synchronized(this) {
			if (mraidInterstitialViewController != null) {
				mraidInterstitialViewController.destroy();
				mraidInterstitialViewController = null;
			}

			requestHandler = null;
			adResponse = null;
			adReady = false;

			if (listener != null) {
				listener.onInterstitialFailed(this);
			}
		}
	}

	/**
	 * Only forwards the show event to the listener.
	 */
	public void onShow(final MraidInterstitialViewController interstitial) {
		MWXInterstitialListener mwxListener = listener;

		if (mwxListener != null) {
			mwxListener.onInterstitialShow(this);
		}
	}

	/**
	 * Running off the main thread is only logged. The impression tracker and OM impression fire
	 * whenever a response exists, with a native event for VAST and a web event otherwise. The
	 * listener's onInterstitialShown fires only for a non-null controller, so SDK impressions
	 * arriving through impression() fire trackers without that callback.
	 */
	public void onShown(final MraidInterstitialViewController interstitial) {
		if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
			Log.d("MWX2", "onShown not on main thread");
		}

		if (adResponse != null) {
			String impressionTrackerUrl = adResponse.getImpressionTrackingUrl();

			TrackerRequestHandler.track(impressionTrackerUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
				public void processTrackerError(Throwable error) {
					Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionTrackerUrl));
				}

				public void processTrackerResponse(String response) {}
			});

			// OM SDK support
			if(omManager != null) {
				if (adResponse.getVASTVideoPlayer()) {
					omManager.recordNativeImpressionEvent();
				} else {
					omManager.recordWebImpressionEvent();
				}
			}

			if (adResponse.getVASTVideoPlayer()) {
				// After a VAST impression, the shared contextual parameters get click type 0 and
				// skip value 1.
				MWXContextualParamsUtil.setLastVastClickType(0);
				MWXContextualParamsUtil.setLastVastSkip(1);
			}
		}

		MWXInterstitialListener mwxListener = listener;

		if (mwxListener != null && interstitial != null) {
			mwxListener.onInterstitialShown(this);
		}
	}

	/**
	 * As in onShown, SDK clicks arrive through click() with a null controller, so they fire the
	 * click tracker but not onInterstitialClicked.
	 */
	public void onClick(final MraidInterstitialViewController interstitial) {
		if (adResponse != null) {
			String trackerUrl = adResponse.getClickTrackingUrl();

			TrackerRequestHandler.track(trackerUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
				public void processTrackerError(Throwable error) {
					Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", trackerUrl));
				}

				public void processTrackerResponse(String response) {}
			});
		}

		MWXInterstitialListener mwxListener = listener;

		if (mwxListener != null && interstitial != null) {
			mwxListener.onInterstitialClicked(this);
		}
	}

	/**
	 * Fires the dismiss tracker and tears down the controller, handler and response, but does not
	 * notify the listener; onDismissed does that, and dismissed calls the two in that order.
	 */
	public void onDismiss(final MraidInterstitialViewController interstitial) {
		if (adResponse != null && adResponse.getMWX2TrackerUrl() != null) {
			String dismissTracker = adResponse.getMWX2TrackerUrl();
			TrackerRequestHandler.track(dismissTracker, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
				@Override
				public void processTrackerError(Throwable error) {
					Log.d("MWX2", String.format(Locale.US, "failed to dismiss %s", dismissTracker));
				}

				@Override
				public void processTrackerResponse(String response) {}
			});
		}

		synchronized(this) {
			adReady = false;
			if (mraidInterstitialViewController != null) {
				mraidInterstitialViewController.destroy();
				mraidInterstitialViewController = null;
			}

			requestHandler = null;
			adResponse = null;
		}
	}

	/**
	 * Unlike onShown and onClick, notifies the listener even when the controller argument is null.
	 */
	public void onDismissed(final MraidInterstitialViewController interstitial) {
		adReady = false;
		MWXInterstitialListener mwxListener = listener;

		if (mwxListener != null) {
			mwxListener.onInterstitialDismissed(this);
		}
	}

	/**
	 * Only the two close-button bridge types are acted on; any other type is ignored.
	 */
	public void onBridge(final MraidInterstitialViewController interstitial, final String bridgeType, final Map<String, String> bridgeData) {
		if (bridgeType.equals("MNHideClose")) {
			interstitial.hideCloseButton();
		} else if (bridgeType.equals("MNUnhideClose")) {
			interstitial.showCloseButton();
		}
	}

	/**
	 * SDK impressions pass a null controller, which is what keeps onInterstitialShown from firing
	 * for them.
	 */
	@Override
	public void impression() {
		onShown(null);
	}

	@Override
	public void click() {
		onClick(null);
	}

	/**
	 * Runs the tracker and teardown before the listener, so the listener sees adReady false and
	 * the response cleared.
	 */
	@Override
	public void dismissed() {
		onDismiss(null);
		onDismissed(null);
	}

	/**
	 * Appends the URL-encoded reason, e.g. "FAN 1001 No fill" becomes
	 * "&failreason=FAN%201001%20No%20fill". onFailed runs whether or not a fail URL exists.
	 */
	@Override
	public void fail(String error) {
		String failUrl = adResponse.getMWX2FailUrl();
		if (failUrl != null && !failUrl.isEmpty()) {
			if (error != null) {
				failUrl += "&failreason=" + Uri.encode(error);
			}
			TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
				@Override
				public void processTrackerError(Throwable error) {
					Log.e("MWX2", "Error sending fail url: " + error.toString());
				}

				@Override
				public void processTrackerResponse(String response) {
				}
			});
		}

		onFailed(null);
	}

	@Override
	public void onUnityAdsAdLoaded(String placementId) {
		// A Unity load success takes the same onLoaded path as the other SDKs.
		onLoaded(mraidInterstitialViewController);
	}

	@Override
	public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError loadError, String message) {
		try {
			Log.e("MWX2", "Unity load error = " + message);
			fail("Unity " + message);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError showError, String message) {

	}

	@Override
	public void onUnityAdsShowStart(String placementId) {
		// The Unity show start counts as the impression.
		impression();
	}

	@Override
	public void onUnityAdsShowClick(String placementId) {
		try {
			click();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState completionState) {
		try {
			dismissed();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void creativeId(String creativeId) {

	}

	@Override
	public void onAdLoad(String placementId) {
		onLoaded(mraidInterstitialViewController);
	}

	/**
	 * Shared by Vungle load and playback errors: during playback the ad is dismissed, otherwise
	 * the load is failed with the fail URL.
	 */
	@Override
	public void onError(String placementId, VungleException e) {
		try {
			Log.e("MWX2", "Vungle load error = " + e.getLocalizedMessage());
			if (showingVungle) {
				dismissed();
			} else {
				fail("Vungle " + e.getLocalizedMessage());
			}
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onAdStart(String placementId) {
		impression();
	}

	@Override
	public void onAdEnd(String placementId) {
		try {
			dismissed();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {

	}

	@Override
	public void onAdClick(String placementId) {
		try {
			click();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdRewarded(String placementId) {

	}

	@Override
	public void onAdLeftApplication(String placementId) {

	}

	@Override
	public void onAdViewed(String placementId) {

	}

	/**
	 * The base handler only logs; loadAd supplies an anonymous subclass that overrides both
	 * methods.
	 */
	private class InterstitialAdResponseHandler implements AdResponseHandler {
		public void processResponse(AdResponse adResponse) {
			Log.e("MWX2", "failed to overrride processResponse");
		}

		public void processError(AdResponse adResponse) {
			Log.e("MWX2", "failed to overrride processError");
		}
	}
}
