/*
 * Runs a VPAID video or MRAID display creative inside a web view and drives it from load to
 * teardown. The page's JavaScript calls into WebAppInterface, and most calls reach
 * handleJsMessage. That method updates adState, fires tracking URLs and forwards events to the
 * owning BrameNoAd; evaluateJs sends commands back to the page on the UI thread. Four
 * java.util.Timer tasks watch the session: load timeout, heartbeat, remaining-time poll and
 * post-resume playing check. Each can stop the ad, and every stop path ends in runDelayedClose,
 * then handleAdError, then dispatchEvent, which tears the view down. Flags such as adState,
 * timeoutArmed and bridgeAlive are shared between bridge, timer and UI threads, and the context
 * must be an Activity because UI work is posted with runOnUiThread.
 */
package com.brameno.ad.sdk.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.RhythmEvent;
import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.config.TrackingConfig;
import com.brameno.ad.sdk.events.TrackingEvent;
import com.brameno.ad.sdk.media.MediaAdSession;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.remote.AdRequestClient;
import com.brameno.ad.sdk.remote.TrackingFetchTask;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdErrorCode;
import com.brameno.ad.sdk.util.AdParamKeys;
import com.brameno.ad.sdk.util.DeviceUtil;
import com.brameno.ad.sdk.util.IpcKeyUtil;
import com.brameno.ad.sdk.util.Logger;
import com.brameno.ad.sdk.util.OrientationInfo;
import com.brameno.ad.sdk.util.TaskExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad view itself; as a ResumeListener it is told through setResumeAllowed when the host may
 * resume a paused creative.
 */
public final class RhythmVideoAdInternal extends FrameLayout
	implements ResumeListener {
	public class WebAppInterface {
		Context context;
		WebAppInterface(Context ctx) {
			context = ctx;
		}
		@JavascriptInterface
		public void getAdSkippableState(String skippableValue) {
			Boolean skippable = Boolean.parseBoolean(skippableValue);
			HashMap<String, String> params = new HashMap<String, String>();

			params.put(AdParamKeys.SKIPPABLE_STATE, skippableValue);
			sendAdEvent(RhythmEvent.AdSkippableStateReturn, "sdk://customEvent" + AdUrlParser.toQueryString(params));

			if (isSkipEnabled()) {
				skipButtonEnabled = skippable;
			}
			updateSkipVisibility();
		}
		@JavascriptInterface
		public void getAdRemainingTime(final String remainingTime) {
			Activity activity = (Activity) getContext();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (remainingTime != null && !remainingTime.trim().equals("") &&
						! remainingTime.equalsIgnoreCase("nan") &&
						! remainingTime.equalsIgnoreCase("inf") &&
						! remainingTime.equalsIgnoreCase("undefined")) {
						// The first valid reply seeds the countdown and pauses it. After that, a
						// value that differs from the previous one keeps the countdown running,
						// and a repeated value pauses it because playback has stalled. Example:
						// "12" then "11" runs; "11" again pauses. On the very first call
						// lastRemainingTime is still null, so the resume branch also runs and the
						// countdown ends up running.
						if(timerView != null) {
							if(remainingTimeReady && timerView != null) {
									timerView.updateRemainingTime(remainingTime);
									timerView.pauseTimer();
									remainingTimeReady = false;
							}
							if (! remainingTime.trim().equals(lastRemainingTime)) {
								timerView.resumeTimer();
								timerView.updateRemainingTime(remainingTime);
							} else {
								timerView.pauseTimer();
							}
							showTimerView();
						}
						lastRemainingTime = remainingTime;
					}
				}
			});
		}
		@JavascriptInterface
		public void heartbeat(String aliveString) {
			bridgeAlive = Boolean.parseBoolean(aliveString.trim());
			new StringBuilder(" =========== heart beat bridge call======= ").append(bridgeAlive);
		}

		@JavascriptInterface
		public void onBridgeCalls(String urlStr) {
			if (adState != AdState.ERROR) {
				handleJsMessage(urlStr);
			}
		}

		/**
		 * Display adData from the MRAID ad
		 */
		@JavascriptInterface
		public void getDisplayAdData(String adData) {
			// This reply only arrives for display ads, after onAdLoaded requested it. AdLoaded is
			// therefore reported here, using the URL saved as lastAdUrl, rather than in
			// onAdLoaded.
			displayAdData = adData;
			onDisplayAdLoaded(lastAdUrl);
		}
	}

	/**
	 * Scripts injected with evaluateJs. They call functions under net.rnmd.vpaid, so they only
	 * take effect after the template page defining that namespace has loaded.
	 */
	private final String startAdJs = "net.rnmd.vpaid.startAd();";
	private final String pauseAdJs = "net.rnmd.vpaid.pauseAd();";
	private final String resumeAdJs = "net.rnmd.vpaid.resumeAd();";
	private final String stopAdJs = "net.rnmd.vpaid.stopAd();";
	private final String getSkippableStateJs =
									"net.rnmd.vpaid.getAdSkippableState();";
	private final String getRemainingTimeJs =
									"net.rnmd.vpaid.getAdRemainingTime();";
	private final String heartbeatJs = "net.rnmd.vpaid.heartbeat();";
	private final String bridgeName = "rnmdBridgeCalls";

	private final String skipAdJs ="net.rnmd.vpaid.skipAd();";
	private final String getDisplayAdDataJs = "net.rnmd.vpaid.getDisplayAdData();";

	private final String sdkNamespacePrefix = "brameno.sdk.";
	/**
	 * Filled with a boolean by setViewable and by stopAd for display ads, e.g. false gives
	 * "mraid.internal.setProperties({viewable: false});".
	 */
	private final String viewableTemplate =
						"mraid.internal.setProperties({viewable: %s});";
	/**
	 * Creates the brameno.sdk namespace without replacing one that already exists, so the version
	 * assignment in onPageFinished has an object to attach to.
	 */
	private final String mraidInitJs = "var " +
		 	"brameno = brameno || {}; brameno.sdk = brameno.sdk || {};";
	/**
	 * First slot is the lower-cased ExpandState name, second the string from formatBounds, e.g.
	 * "mraid.internal.setProperties({state: 'default',defaultX:
	 * 0,defaultY:50,defaultWidth:320,defaultHeight:50});".
	 */
	private final String stateTemplate = "mraid.internal.setProperties({state: '%s',%s});";
	private final String displayType = "display";
	private final String adTypeKey = "adType";
	/**
	 * Event URL used when a device back press is turned into a skip.
	 */
	private final String backButtonUrl = "sdk://onDeviceBackButtonPressed";
	VideoAdSession videoSession = null;


	/**
	 * Timer for RemainingTimePollTask; both are replaced, never rescheduled, because a cancelled
	 * java.util.Timer or TimerTask cannot be scheduled again.
	 */
	Timer remainingTimePollTimer;
	/**
	 * Millisecond deadline, stored as an int, written by pauseWithResumeTimeout and compared
	 * against the clock in resumePlay.
	 */
	private int resumeTimeoutAt = 0;

	String adMarkup = "";
	String vpaidTemplateUrl = "";

	private BrameNoAd ad = null;
	/**
	 * Cleared before every heartbeat ping and set again by the heartbeat reply; HeartbeatTask
	 * reads it one period later.
	 */
	boolean bridgeAlive = true;
	/**
	 * True until the first usable remaining-time reply has seeded the countdown view.
	 */
	private boolean remainingTimeReady = true;
	private final int pollIntervalMs = 1000;
	/**
	 * Delay in ms that runDelayedClose waits before finishing the close, giving the injected stop
	 * or skip script time to run.
	 */
	private final int retryDelayMs = 500;

	/**
	 * Each timer is paired with its task; both are created on demand and set to null when
	 * cancelled, so a fresh pair is built for every schedule.
	 */
	private Timer timeoutTimer;
	private AdTimeoutTask timeoutTask;
	private Timer heartbeatTimer;
	private HeartbeatTask heartbeatTask;
	private Timer playingCheckTimer;
	private PlayingCheckTask playingCheckTask;

	FrameLayout rootLayout;
	FrameLayout webViewContainer = null;
	/**
	 * Host of the creative's web view. dispatchEvent destroys it and sets it to null, after which
	 * evaluateJs does nothing.
	 */
	public AdViewHost webView = null;
	public RelativeLayout skipLayer, timerLayer;
	RelativeLayout overlayLayer, closeBar;
	public RhythmTimerView timerView = null;
	public RhythmSkipView skipView = null;
	Button closeButton;
	Context context = null;

	private int viewHeight;
	private int viewWidth;

	/**
	 * templateLoadPending makes loadCreative run only on the first finish of the template page;
	 * AdTimeoutTask acts only while timeoutArmed is true; impressionFired keeps the impression
	 * single.
	 */
	boolean templateLoadPending = true, timeoutArmed, impressionFired = false;
	/**
	 * Set by the first stopAd; a later stopAd then skips the stop script and goes straight to the
	 * delayed close.
	 */
	private boolean stopRequested = false;
	public HashMap<String, String> config = null;
	/**
	 * The skip layer is visible only when skipButtonEnabled and skipReady are both true, or when
	 * showCloseOnExpand is set. Once timerVisible becomes false it is never read from the creative
	 * again.
	 */
	boolean timerVisible = true, skipReady = false, skipButtonEnabled = true, backButtonEnabled = true;
	private String mappedUrlTarget = "";
	/**
	 * Maps a substring of a request URL to a replacement URL whose content is served instead;
	 * filled and emptied by the map/unmap bridge commands.
	 */
	private HashMap<String, String> urlMappings = new HashMap<String, String>();
	/**
	 * Error code reported with AdError. Timeouts and errors set it, and cancelTimeout clears it.
	 */
	private String errorMessage = "", lastRemainingTime;
	/**
	 * Query parameters of the last onAdError message; when empty, handleAdError builds a single
	 * errorCode entry from errorMessage.
	 */
	private HashMap<String, String> errorParams = new HashMap<String, String>();
	boolean heartbeatWanted = true;
	/**
	 * A false value vetoes only the next resumePlay, which always sets it back to true.
	 */
	private boolean resumeAllowed = true;
	/**
	 * True while the in-SDK landing page is shown. It blocks a second landing page and stops
	 * web-view navigations from counting as clicks; resumePlay clears it.
	 */
	private boolean landingPageOpen = false;

	/**
	 * One of the AdState constants; it starts at 0, which matches none of them, until the first
	 * state change.
	 */
	int adState;
	int heartbeatTimeoutSeconds = 0;
	double adResumeTimeoutSeconds = 0;

	/**
	 * Set only by runDelayedClose. Until then handleAdError never reports AdStopped, so an
	 * onAdStopped message from the creative alone does not end the session.
	 */
	public boolean stoppable = false;
	RemainingTimePollTask remainingTimePollTask;
	private final String customCloseKey = "customClose";
	/**
	 * Full bridge URL of the last onAdError, forwarded unchanged as the AdError payload.
	 */
	private String lastErrorUrl ="";

	/**
	 * Null until display data finishes loading and onPageFinished sets DEFAULT. Expand and resize
	 * are accepted only from DEFAULT.
	 */
	ExpandState expandState;
	public boolean isDisplayAd = false;
	boolean displayDataLoading = false;
	String displayAdData = "";
	/**
	 * Copied from AdSettings when the object is built, so later changes to the global setting do
	 * not affect this session.
	 */
	private boolean isInterstitial = AdSettings.interstitial;
	ExpandedAdView expandedView = null;

	/**
	 * Web-view position and size in dp, filled by measureBounds and reported to the creative as
	 * default bounds.
	 */
	private int currentX = 0;
	private int currentY = 0;
	private int currentWidth = 0;
	private int currentHeight = 0;
	int screenWidth = 0;
	int screenHeight = 0;

	enum ExpandState {
		EXPANDED, DEFAULT, RESIZED
	}

	private final int initialFlag = 0;

	/**
	 * Keyed by the host part of a bridge URL; handleJsMessage fires the entry's URLs when a
	 * matching mraid or vpaid message arrives for a display ad.
	 */
	HashMap<String, TrackingEvent> trackingEvents = new HashMap<String, TrackingEvent>();

	/**
	 * Scripts run, in this order, after the display-data page has finished loading.
	 */
	String javascriptOnLoad = "";
	String javascriptOnDisplay = "";

	/**
	 * Forces the skip/close layer visible while the ad is expanded or resized; cleared on
	 * collapse.
	 */
	boolean showCloseOnExpand = false;
	private boolean forceOrientation = false, allowOrientationChange = true;
	/**
	 * -1 means no orientation has been saved or requested yet. originalOrientation is restored on
	 * collapse, and forcedOrientation comes from setOrientationProperties.
	 */
	private int originalOrientation = -1, forcedOrientation = -1;
	private boolean orientationChanged = false;
	int originalActivityOrientation = -1;
	/**
	 * Last applied expanded or resized bounds in dp, ordered x, y, width, height; reused by
	 * onConfigurationChanged.
	 */
	int[] expandedBounds = new int[4];
	/**
	 * Saved by onAdLoaded so the delayed AdLoaded of a display ad can carry the original message
	 * URL.
	 */
	private String lastAdUrl = "";
	/**
	 * Kept in a field so stopAd can cancel a vibration that is still running.
	 */
	private Vibrator vibrator = null;

	/**
	 * config is a snapshot of AdSettings. Later code runs Double.parseDouble on keys such as
	 * "vpaidTimeoutSeconds", so those keys must be present, or a NullPointerException follows.
	 */
	public RhythmVideoAdInternal(Context context, VideoAdSession session, BrameNoAd ad) {
		super(context);
		this.context = context;
		this.videoSession = session;
		this.ad = ad;
		this.config = AdSettings.getSettings();
	}

	/**
	 * Plain int constants, compared by value against adState; STATE_VALUES lists them in order.
	 */
	static final class AdState {
		protected AdState() {
		}

		public final static int
			ERROR	= 1,
			LOADING	= 2,
			LOADED	= 3,
			PLAYING	= 4,
			PAUSED	= 5,
			STOPPED	= 6,
			SKIPPED	= 7;

		private final static int[] STATE_VALUES = {
			ERROR, LOADING, LOADED, PLAYING, PAUSED, STOPPED, SKIPPED
		};
	};

	/**
	 * Separates the VPAID template page from every other URL. Any other page the web view tries to
	 * load is treated as a click-through and opened outside the view.
	 */
	final class AdWebViewClient extends WebViewClient {
	AdWebViewClient() {
		super();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favIcon) {
		// Starting the template page arms the template timeout. Any other page, unless display
		// data is loading or a landing page is already open, is halted and reported as a click.
		if (url.equals(vpaidTemplateUrl)) {
				errorMessage = AdErrorCode.VPAID_TEMPLATE_TIMEOUT_ERROR.toString();
				timeoutArmed = true;
				scheduleTimeout(Double.parseDouble(config.get("vpaidTimeoutSeconds")),
							AdErrorCode.VPAID_TEMPLATE_TIMEOUT_ERROR.toString());
		} else if ( ! displayDataLoading && ! landingPageOpen ) {
			view.stopLoading();
			sendClickThru("sdk://customEvent" + "?url=" + url);
			openClickThru(url, false);
		}
	}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true cancels the in-view navigation for every URL except the template. The
			// click is reported and opened only when no display data is loading and no landing
			// page is open.
			boolean result = false;
			if (!url.equals(vpaidTemplateUrl)) {
				view.stopLoading();
				if ( ! displayDataLoading && ! landingPageOpen ) {
					sendClickThru("sdk://customEvent" + "?url=" + url);

					openClickThru(url, false);
				}
				result = true;
			}
			return result;
		}

		/**
		 * Get and set the MRAID properties for display ad
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The template guard fires once. It cancels the template timeout, injects loadCreative
			// with the creative id, loader name and VPAID config JSON, and then arms the ad-loaded
			// timeout, which onAdLoaded or onAdStarted later cancels.
			if (url.equals(vpaidTemplateUrl) && templateLoadPending && webView != null) {
				timeoutArmed = false;
				cancelTimeout();
				templateLoadPending = false;
				JSONObject vpaidConfig = new JSONObject(AdSettings.getVpaidConfigJson());
				String jsStr = "net.rnmd.loadCreative(%s, '%s', net.rnmd.VPAIDLoader, true, %s);";
				String initAd = String.format(jsStr, videoSession.creativeId,
													AdSettings.vpaidLoaderName,
													vpaidConfig);
				evaluateJs(initAd);
				timeoutArmed = true;
				scheduleTimeout(Double.parseDouble(config.get("adLoadedTimeoutSeconds")),
							AdErrorCode.AD_LOADED_TIMEOUT_ERROR.toString());
			}
			new StringBuilder("=================mraid isDisplayAdDataLoading ==").append(displayDataLoading);
			// This branch is independent of the template one and runs when display data has
			// loaded. It sets DEFAULT state, creates the namespace, publishes the SDK version,
			// measures bounds and then runs the on-load and on-display scripts, in that order.
			if (displayDataLoading) {
				displayDataLoading = false;
				expandState = ExpandState.DEFAULT;
				evaluateJs(mraidInitJs);
				String sdkStr = String.format("brameno.sdk.version = '%s'",
						BrameNoAd.getSDKVersion());

				evaluateJs(sdkStr);

				measureBounds();

				new StringBuilder("=================mraid javascriptOnLoad ==").append(javascriptOnLoad);

				evaluateJs(javascriptOnLoad);

				new StringBuilder("=================mraid javascriptOnDisplay ==").append(javascriptOnDisplay);

				evaluateJs(javascriptOnDisplay);
			}
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Chooses the error code by which URL failed. The state guard makes only the first failure
		// start handleAdError.
		if (failingUrl.equals(vpaidTemplateUrl)) {
			errorMessage = AdErrorCode.VPAID_TEMPLATE_LOAD_ERROR.toString();
		} else {
			errorMessage = AdErrorCode.AD_ERROR.toString();
		}
		if (adState != AdState.ERROR) {
			adState = AdState.ERROR;
			handleAdError("");
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest (final WebView  view, String url) {
		WebResourceResponse webResourceResponse = null;
		// Only one of the two overloads acts on a given API level, KitKat and below here and newer
		// levels in the other, so each request is mapped at most once.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			webResourceResponse = interceptMappedUrl(url);
		}
		return webResourceResponse;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest (final WebView  view, WebResourceRequest request ) {
		String url = request.getUrl().toString();
		WebResourceResponse webResourceResponse = null;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			webResourceResponse = interceptMappedUrl(url);
		}
		return webResourceResponse;
	}

	}

	/** Stops the ad with an error when the armed timeout expires */
	final class AdTimeoutTask extends TimerTask {
		@Override
			public void run() {
				// The flag is checked on the timer thread, so clearing timeoutArmed stops the
				// effect even if the task already fired. Setting ERROR first makes stopAd go
				// straight to the delayed close, and handleAdError then reports the timeout code.
				if (timeoutArmed) {
					Activity activity = (Activity)getContext();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adState = AdState.ERROR;
							stopAd();
						}
					});
				}
			}
	};

		/**
		 * Scheduled by resumePlay. Its first run cancels its own timer, so it acts at most once,
		 * and it stops the ad unless playback reached PLAYING in time.
		 */
		final class PlayingCheckTask extends TimerTask {
			@Override
			public void run() {
				((Activity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopPlayingCheck();
						if (adState != AdState.PLAYING) {
							stopAd();
						}
					}
				});

			}
		};

	final class RemainingTimePollTask extends TimerTask {
			@Override
			public void run() {
				// The remaining-time request is skipped while paused; the answer arrives
				// asynchronously in getAdRemainingTime.
				if (adState != AdState.PAUSED) {
				evaluateJs(getRemainingTimeJs);
				}
			}
		};

		/** Checks that the bridge answered the last heartbeat and sends a new one */
		final class HeartbeatTask extends TimerTask {
			@Override
			public void run() {
				// Ping and answer cycle: if the previous ping was not answered, the ad errors and
				// stops. The flag is then cleared and a new ping sent, e.g. with
				// heartbeatTimeoutSeconds 5 the page has 5 s to answer. While heartbeatWanted is
				// false the flag stays true, so no failure is detected.
				if (!bridgeAlive) {
					Runnable bridgeLost = new Runnable() {
						@Override
						public void run() {
							adState = AdState.ERROR;
							stopAd();
						}
					};
					if (getContext() instanceof Activity) {
						((Activity)getContext()).runOnUiThread(bridgeLost);
					}
				}
				bridgeAlive = true;
				if (heartbeatWanted) {
					bridgeAlive = false;
					new StringBuilder(" =========== injecting heart beat ======= ").append(bridgeAlive);
					evaluateJs(heartbeatJs);
				}
			}
		};

	/**
	 * User-initiated close: tracks "close", reports AdUserClose, then stops through the normal
	 * path.
	 */
	final void onUserClose() {
		trackEvent("close");
		sendAdEvent(RhythmEvent.AdUserClose, "sdk://customEvent");
		stopAd();
	}

	/**
	 * Idempotent once STOPPED. The first call sends the stop script, or for display ads collapses
	 * and marks the view not viewable, then closes after a delay; later calls, or calls in ERROR,
	 * only schedule the delayed close.
	 */
	public final void stopAd() {
		if (adState == AdState.STOPPED) {
			return;
		}
		if (vibrator != null) {
			vibrator.cancel();
		}
		if (adState == AdState.ERROR || stopRequested) {
			runDelayedClose();
			return;
		}
		stopRequested = true;
		String stopJs = stopAdJs;
		if (isDisplayAd) {
			collapseAd();
			stopJs = String.format(viewableTemplate, false);
		}
		evaluateJs(stopJs);
		runDelayedClose();
	}

	/**
	 * Both views must already exist; before they are added this does nothing.
	 */
	final void layoutSkipView() {
		if(skipView == null || skipLayer == null) {
			return;
		}
		RelativeLayout.LayoutParams skipParams = createSkipLayoutParams();
			skipLayer.setLayoutParams(skipParams);
			skipLayer.requestLayout();
	}

	final void layoutTimerView() {
		if(timerView == null || timerLayer == null) {
			return;
		}
		RelativeLayout.LayoutParams skipParams = createTimerLayoutParams();
		timerLayer.setLayoutParams(skipParams);
		timerLayer.requestLayout();
	}

	/**
	 * Reads the current size before rebuilding the layout params, because percentage margins are
	 * computed from viewWidth and viewHeight. Any exception is swallowed so layout refresh never
	 * fails the caller.
	 */
	public final void refreshLayout() {
		try {
			requestLayout();
			viewHeight = getHeight();
			viewWidth = getWidth();
			layoutSkipView();
			layoutTimerView();
		} catch (Exception ex) {
		}
	}

	/**
	 * Create layout params for the skip button
	 */
	private RelativeLayout.LayoutParams createSkipLayoutParams() {
		// The position config is a JSON object. "top" wins over "bottom" and "right" wins over
		// "left", and each value is "Npx" or a percentage. Percentages scale parent size minus
		// half the view size: with viewHeight 600 and a 40-pixel-high button, top is 580 and "10%"
		// gives a 58 px margin.
		RelativeLayout.LayoutParams skipLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		int parentWidth = viewWidth;
		int parentHeight = viewHeight;
		int marginTop = 0, marginLeft = 0, marginRight = 0, marginBottom = 0,
				left = 0, top = 0;
		String position = "";
		JSONObject positionObject = null;
		if(skipView != null) {
			top = parentHeight - skipView.viewHeight / 2;
			left = parentWidth - skipView.viewWidth / 2;

			if(isDisplayAd) {
				position = "closeDisplayButtonPosition";
			}else {
				position = "skipButtonPosition";
			}
			if (config.containsKey(position)) {
				try {
					positionObject = new JSONObject(config.get(position));
					if (positionObject.has("top")) {
						skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						marginTop = parseLength(positionObject.getString("top").trim(), top);
					} else if (positionObject.has("bottom")) {
						skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						marginBottom = parseLength(positionObject.getString("bottom").trim(), top);
					}
					if (positionObject.has("right")) {
						skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						marginRight = parseLength(positionObject.getString("right").trim(), left);
					} else if (positionObject.has("left")) {
						skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						marginLeft = parseLength(positionObject.getString("left").trim(), left);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Margins go on the skip view's web container, while the returned params only anchor
			// the layer to the chosen parent edges.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(skipView.viewWidth, skipView.viewHeight);
			params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
			skipView.webContainer.setLayoutParams(params);
			skipView.requestLayout();
		}
		return skipLayoutParams;
	}

	/**
	 * Create layout params for the countdown timer
	 */
	private RelativeLayout.LayoutParams createTimerLayoutParams() {
		// Same placement scheme as the skip button, read from the "countDownTimerPosition" config
		// entry and applied to the timer's web container.
		RelativeLayout.LayoutParams skipLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		int parentWidth = viewWidth;
		int parentHeight = viewHeight;
		int marginTop = 0, marginLeft = 0, marginRight = 0, marginBottom = 0,
				left = 0, top = 0;

		String position = "";
		JSONObject positionObject = null;
		if(timerView != null) {
			top = parentHeight - timerView.viewHeight / 2;
			left = parentWidth - timerView.viewWidth / 2;

			position = "countDownTimerPosition";
			if (config.containsKey(position)) {
				try {
					positionObject = new JSONObject(config.get(position));
					if (positionObject.has("top")) {
						skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						marginTop = parseLength(positionObject.getString("top").trim(), top);
					} else if (positionObject.has("bottom")) {
						skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						marginBottom = parseLength(positionObject.getString("bottom").trim(), top);
					}
					if (positionObject.has("right")) {
						skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						marginRight = parseLength(positionObject.getString("right").trim(), left);
					} else if (positionObject.has("left")) {
						skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						marginLeft = parseLength(positionObject.getString("left").trim(), left);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(timerView.viewWidth, timerView.viewHeight);
			params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
			timerView.webContainer.setLayoutParams(params);
			timerView.requestLayout();
		}
		return skipLayoutParams;
	}

	private int toPixels(String value, int defaultLength)  {
		int retVal = 0;
		if (value.contains("px")) {
			String intString = value.replace("px", "");
			if (! DeviceUtil.isBlank(intString) ) {
				int dp = Integer.parseInt(intString);
				retVal = DeviceUtil.dpToPx(dp, context);
			}
		} else {
			String intString = value.replace("%", "");
			if (! DeviceUtil.isBlank(intString)) {
				double percentVal = Double.parseDouble(intString);
				retVal = (int) (percentVal/100 * defaultLength);
			}
		}
		return retVal;
	}

	final void cancelRemainingTimePoll() {
		if (remainingTimePollTimer != null) {
			remainingTimePollTimer.cancel();
			remainingTimePollTimer = null;
		}
		if (remainingTimePollTask != null) {
			remainingTimePollTask.cancel();
			remainingTimePollTask = null;
		}
	}

	/**
	 * The old poll is always cancelled and a new timer built; the first request goes out at once
	 * and then every pollIntervalMs.
	 */
	private void startRemainingTimePoll() {
		cancelRemainingTimePoll();
		if (remainingTimePollTimer == null) {
			remainingTimePollTimer = new Timer();
		}
		if (remainingTimePollTask == null) {
			remainingTimePollTask = new RemainingTimePollTask();
		}
		remainingTimePollTimer.schedule(remainingTimePollTask, 0L, pollIntervalMs);
	}

	/**
	 * Display ads never get a heartbeat. The first tick waits offset seconds and later ticks
	 * repeat every heartbeatTimeoutSeconds, which must be positive because Timer.schedule rejects
	 * a period of zero.
	 */
	private void startHeartbeat(int offset) {
		if (isDisplayAd) {
			return;
		}
		stopHeartbeat();
		heartbeatWanted = true;
		bridgeAlive = true;
		if (heartbeatTimer == null) {
			heartbeatTimer = new Timer();
		}
		if (heartbeatTask == null) {
			heartbeatTask = new HeartbeatTask();
		}
		heartbeatTimer.schedule(heartbeatTask, offset * 1000L, heartbeatTimeoutSeconds * 1000L);
	}

	private void restartHeartbeat() {
		startHeartbeat(0);
	}

	private void loadTimeoutSettings() {
		// The heartbeat period is truncated to whole seconds, e.g. "7.9" gives 7; the resume
		// timeout keeps its fraction.
		heartbeatTimeoutSeconds = (int) Double.parseDouble(config.get("heartbeatTimeoutSeconds"));
		adResumeTimeoutSeconds = Double.parseDouble(config.get("adResumeTimeoutSeconds"));
	}

	private void saveActivityOrientation() {
		originalActivityOrientation = getOrientation((Activity) context);
	}

	/**
	 * A value containing "px" is used as raw pixels; anything else is read as a percentage of
	 * maxRange, so "12" means 12%. A value that is blank after stripping gives 0, e.g. "25%" of
	 * 580 gives 145. A non-numeric value throws NumberFormatException, which the callers'
	 * JSONException handlers do not catch.
	 */
	private static int parseLength(String length, int maxRange)  {
			int retVal = 0;
			if (length.contains("px")) {
				String intString = length.replace("px", "");
				if (! DeviceUtil.isBlank(intString) ) {
					int parsedInt = Integer.parseInt(intString);
					retVal =  parsedInt;
				}
			} else {
				String intString = length.replace("%", "");
				if (! DeviceUtil.isBlank(intString)) {
					double percentVal = Double.parseDouble(intString);
					retVal = (int) (percentVal/100 * maxRange);
				}
			}
			return retVal;
	}

	private void stopHeartbeat() {
		// bridgeAlive is set true so that a task already running does not report a missed beat.
		heartbeatWanted = false;
		bridgeAlive = true;
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		if (heartbeatTask != null) {
			heartbeatTask.cancel();
			heartbeatTask = null;
		}
	}


	final void stopPlayingCheck() {
		if (playingCheckTimer != null) {
			playingCheckTimer.cancel();
			playingCheckTimer = null;
		}
		if (playingCheckTask != null) {
			playingCheckTask.cancel();
			playingCheckTask = null;
		}
	}

	/**
	 * The layer is hidden first and shown again only while timerVisible is true.
	 */
	final void showTimerView() {
		if (timerLayer != null) {
			timerLayer.setVisibility(GONE);
			if (timerVisible) {
				timerLayer.setVisibility(VISIBLE);
			}
		}
	}

	/** Builds the root layout holding the web view, the close bar and the overlay layer */
	private FrameLayout createLayout() {
		rootLayout = new FrameLayout(context);
		webViewContainer = new FrameLayout(context);
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		webViewContainer.setLayoutParams(containerParams);
		webViewContainer.addView(webView.contentView);
		rootLayout.addView(webViewContainer);
		int barHeight;
		if (getResources() != null) {
			barHeight = (int) (50.0F * getResources().getDisplayMetrics().density);
		} else {
			barHeight = 50;
		}
		closeBar = new RelativeLayout(context);
		closeBar.setId(102);
		FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, barHeight);
		barParams.gravity = Gravity.BOTTOM;
		closeBar.setLayoutParams(barParams);
		closeBar.setBackgroundColor(-10987689);
		closeButton = new Button(context);
		closeButton.setId(101);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, barHeight - 10);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		closeButton.setLayoutParams(buttonParams);
		closeButton.setText("Close");
		closeBar.addView(closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapseAd();
			}
		});
		rootLayout.addView(closeBar);
		closeBar.setVisibility(View.GONE);
		overlayLayer = new RelativeLayout(context);
		overlayLayer.setId(1020);
		FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		overlayParams.gravity = Gravity.TOP;
		overlayLayer.setLayoutParams(overlayParams);
		rootLayout.addView(overlayLayer);
		return rootLayout;
	}

	private void addSkipLayer() {
		skipLayer = new RelativeLayout(context);
		skipLayer.setId(800);
		skipLayer.addView(skipView);
		overlayLayer.addView(skipLayer);
		layoutSkipView();
		skipLayer.setVisibility(View.GONE);
	}

	private void addTimerLayer() {
		timerLayer = new RelativeLayout(context);
		timerLayer.setId(103);
		timerLayer.addView(timerView);
		overlayLayer.addView(timerLayer);
		layoutTimerView();
		timerLayer.setVisibility(View.GONE);
	}

	private void fireImpression(String url) {
		// Called from both onAdImpression and handleAdStarted; whichever comes first fires the
		// impression event and the "Impression" and "creativeView" tracking, and the other does
		// nothing.
		if (! impressionFired) {
			impressionFired = true;
			sendAdEvent(RhythmEvent.AdImpression, url);
			trackEvent("Impression");
			trackEvent("creativeView");
		}
	}

	public final void handleAdStarted(final String url) {
		// The "view" event fires on the calling thread every time. The rest runs on the UI thread
		// and is skipped if the ad is already PLAYING.
		ad.fireEvent("view");
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adState == AdState.PLAYING) {
					return;
				}
				// Display ads show their close layer as soon as they start, without waiting for a
				// skippable reply.
				if (isDisplayAd) {
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (skipLayer != null) {
								skipLayer.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				ad.addLayoutListener();
				adState = AdState.PLAYING;
				timeoutArmed = false;
				// Cancelling the ad-loaded timeout here means a creative that starts without
				// sending onAdLoaded is not stopped by it.
				cancelTimeout();

				fireImpression(url);

				refreshLayout();

				evaluateJs(getSkippableStateJs);
				// Inline (non-interstitial) display ads hide the close button. The skippable-state
				// request is only posted at this point, so its reply is handled later.
				if (!isInterstitial && isDisplayAd) {
					skipButtonEnabled = false;
				}
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshLayout();
					}
				});
				sendAdEvent(RhythmEvent.AdStarted, url);
			}
		});
	}

	final void updateSkipVisibility() {
		Activity activity = (Activity)getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (skipLayer != null) {
					// Decided on the UI thread from the flags as they are at run time, not when
					// the call was made.
					if ((skipButtonEnabled && skipReady) || showCloseOnExpand) {
						skipLayer.setVisibility(View.VISIBLE);
					} else {
						skipLayer.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Open the click through url
	 */
	private void openClickThru(String url, final boolean doNotTrack) {
		// Pauses first, and sets the resume deadline, because the user is leaving the ad.
		pauseWithResumeTimeout("");
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new StringBuilder("==================== doNotTrack boolean ").append(doNotTrack);
				if ( ! doNotTrack) {
					trackEvent("ClickTracking");
				}
			}
		});
		Intent intent = new Intent(context, BrameNoAdActivity.class);
		new StringBuilder("============Checking clickthru scheme =========== ").append(AdUrlParser.getScheme(url));
		new StringBuilder("============Checking clickthru host=========== ").append(AdUrlParser.getHost(url));

		String urlScheme = AdUrlParser.getScheme(url);
		String urlHost = AdUrlParser.getHost(url);
		// tel opens the dialer. mailto becomes a send intent with To, Subject and Body taken from
		// the parsed address, and a missing mail app is only logged.
		if (urlScheme.equals("tel")) {
			Context context = this.context;
			String tel = url;
			Intent tappedToCall = new Intent(Intent.ACTION_DIAL);
			tappedToCall.setData((Uri.parse(tel)));
			tappedToCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(tappedToCall);
			onExternalAppOpened();
		} else if (urlScheme.equals("mailto")) {
			Context context = this.context;
			if (MailTo.isMailTo(url)) {
				MailTo mailTo = MailTo.parse(url);
				String mailToFormat = String.format("mailto:%s", url);
				Intent sendEmail = new Intent(Intent.ACTION_SEND);
				sendEmail.setType("plain/text");
				sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[]{mailTo.getTo()});
				sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject());
				sendEmail.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());

				sendEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(sendEmail);
				} catch (android.content.ActivityNotFoundException never) {
					Logger.log("Sorry, mail is not enabled on this device =====" + mailToFormat);
				}
			} else {
				Logger.log("Not a valid email =====" + url);
			}
			onExternalAppOpened();
		} else {
			// market URLs, or store hosts below KitKat, try an external app first; on
			// ActivityNotFoundException control falls through to the landing page.
			if (urlScheme.equals("market") ||
				(	(urlHost.equals("play.google.com") ||
					 urlHost.equals("market.android.com"))
				  && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
				)
				){ // Check if we can open play market
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					onExternalAppOpened();
					return;
				} catch (ActivityNotFoundException never) { // Play market is not available, fall back to the landing page
				}
			}
			// The landing page opens as activity type 2 with an IPC key back to this view, and
			// only once until resumePlay clears landingPageOpen.
			if( ! landingPageOpen) {
				landingPageOpen = true;
				intent.putExtra("activityType", 2);
				intent.putExtra("url", url);
				intent.putExtra("ipckey", IpcKeyUtil.createKey(this));
				getContext().startActivity(intent);
				sendAdEvent(RhythmEvent.AdOpenedLandingPage, "sdk://customEvent");
			}
		}
	}

	private void onExternalAppOpened() {
		sendAdEvent(RhythmEvent.AdOpenedExternalApp, "sdk://customEvent");
	}

	/**
	 * Returns an empty map, never null, when the key has no configuration.
	 */
	private static HashMap<String, TrackingConfig> getTrackingConfig(String key) {
		HashMap<String, HashMap<String, TrackingConfig>> trackingConfigs = AdSettings.trackingConfigs;
		HashMap<String, TrackingConfig> trackingConfig = new HashMap<String, TrackingConfig>();
		if (trackingConfigs != null && trackingConfigs.containsKey(key)) {
			trackingConfig = trackingConfigs.get(key);
		}
		return trackingConfig;
	};

	/**
	 * A null URL list sends nothing; otherwise the URLs go to TaskExecutor.instance as one
	 * TrackingFetchTask.
	 */
	private void fireTrackingUrls(Iterable<String> trackingUrls,
								  HashMap<String, TrackingConfig> trackingConfig) {
		AdRequestClient client = new AdRequestClient(context);
		BrameNoAd ad = this.ad;
		if (trackingUrls != null) {
			TaskExecutor.instance.execute(new TrackingFetchTask(client, trackingUrls, trackingConfig, ad));
		}
	};

	final void trackEvent(String key) {

		// Does nothing when there is no media session. Quartile keys also set quartilesFired in
		// order 0 to 3: first quartile, midpoint, third quartile, complete.
		MediaAdSession mediaSession = (MediaAdSession) videoSession.getMediaSession();
		if (mediaSession != null) {
			HashMap<String, TrackingConfig> trackingConfig = new HashMap<String, TrackingConfig>();
			trackingConfig = getTrackingConfig(key);
			fireTrackingUrls(mediaSession.getTrackingUrls(key), trackingConfig);
			if (key.equals("firstQuartile")) {
				mediaSession.quartilesFired[0] = true;
			} else if (key.equals("midpoint")) {
				mediaSession.quartilesFired[1] = true;
			} else if (key.equals("thirdQuartile")){
				mediaSession.quartilesFired[2] = true;
			} else if (key.equals("complete")){
				mediaSession.quartilesFired[3] = true;
			}
			new StringBuilder("*******************tracking urls ***********").append(key).append(" = ")
					.append(mediaSession.getTrackingUrls(key)).append(" , ").append(trackingConfig);
		}
	};

	/**
	 * Shared end of every error and stop path, run on the UI thread. In ERROR state, unless the
	 * request was cancelled, it reports AdError. Otherwise, once runDelayedClose has set
	 * stoppable, it moves to STOPPED and reports AdStopped once.
	 */
	final void handleAdError(final String url) {
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				timeoutArmed = false;
				if (adState == AdState.ERROR && ! ad.adRequestCancelled) {
					// Only the trackEvent call depends on this check, so NO_AD errors still report
					// AdError but fire no error tracking.
					if (!errorMessage.trim().equals(AdErrorCode.NO_AD.toString()))
					trackEvent("Error");
					String queryParams = lastErrorUrl;
					// Without parameters from an onAdError message, the payload is rebuilt from
					// errorMessage alone; otherwise lastErrorUrl is forwarded as received.
					if (errorParams == null || errorParams.isEmpty()) {
						errorParams = new HashMap<String, String>();
						errorParams.put("errorCode", errorMessage);
						queryParams = "sdk://customEvent" + AdUrlParser.toQueryString(errorParams);
					}
					dispatchEvent(RhythmEvent.AdError, queryParams);
				} else if (adState != AdState.STOPPED && stoppable) {
					adState = AdState.STOPPED;
					dispatchEvent(RhythmEvent.AdStopped, url);
				}
			}
		});
	}

	/** Broadcast the event via the main ad view.
	 * Clear the rhythm ref from the Activity
	 * */
	private void dispatchEvent(RhythmEvent event, String url) {
			// Teardown order: forward the event, restore orientation, cancel all timers, take
			// transient audio focus and cancel the remote request. Only then are the views and web
			// view released, and only when the ad still holds a videoAd.
			ad.removeLayoutListener();

			sendEvent(event.name(), url);

			DeviceUtil.setOrientation(((Activity) context), originalActivityOrientation);
			DeviceUtil.setOrientation(((Activity) context), DeviceUtil.getOrientation(((Activity)context)));


			cancelRemainingTimePoll();

			stopHeartbeat();
			cancelTimeout();
			((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int i) {
				}
			}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

			ad.cancelRemoteRequest();

			BrameNoAd interstitial = ad;
			HashMap<String, String> params = AdUrlParser.getParams(url);
			if (interstitial.videoAd != null) {
				interstitial.noAdReceived = false;
				// With mediation configured, an AdError carrying the NO_AD code marks
				// noAdReceived. That skips AdSettings.reset and is left for the owning ad to act
				// on.
				if (BrameNoAd.hasMediation(interstitial.mediationIndex)) {
					if (event == RhythmEvent.AdError && params.containsKey("errorCode")) {
						String errCode = params.get("errorCode");
						if (errCode.equals(AdErrorCode.NO_AD.name())) {
							interstitial.noAdReceived = true;
						}
					}
				}
				interstitial.removeLayoutListener();
				interstitial.extraParams = params;
				interstitial.lastEvent = event;
				interstitial.removeAllViews();
				interstitial.layoutListener = null;
				RhythmVideoAdInternal videoAd = interstitial.videoAd;
				// After destroy, webView is null, so any later evaluateJs call returns without
				// effect.
				videoAd.webView.destroy();
				videoAd.webView = null;
				videoAd.skipView = null;
				videoAd.timerView = null;
				videoAd.skipLayer = null;
				videoAd.timerLayer = null;
				interstitial.videoAd = null;
				if (! interstitial.noAdReceived) {
					AdSettings.reset();
				}
				// An ad shown in a host activity closes that activity; otherwise the event and its
				// parameters go straight to the ad.
				if (interstitial.adViewHost != null) {
					interstitial.adViewHost.closeActivity();
				} else {
					interstitial.handleEvent(event, params);
				}
			}

	}

	private WebResourceResponse interceptMappedUrl (String url) {
		WebResourceResponse webResourceResponse = null;
		try {
			boolean isUrlMapped = false;
			// The first mapped key that is a substring of the request URL wins; if several match,
			// HashMap order decides. The replacement is opened synchronously and served with empty
			// MIME type and encoding, and on any IO failure null lets the web view load the
			// original.
			if (urlMappings.size() > 0 ) {
				for (String uri : urlMappings.keySet()) {
					if (url.contains(uri)) {
						isUrlMapped = true;
						mappedUrlTarget = urlMappings.get(uri);
						break;
					}
				}
			}

			if (isUrlMapped) {
				webResourceResponse = new WebResourceResponse("", "",
						new URL(mappedUrlTarget).openStream());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return webResourceResponse;
	}



	private void onDisplayAdLoaded(final String url) {
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cancels the ad-loaded timeout. Skip visibility, layout refresh and the AdLoaded
				// event are then posted as separate UI tasks, which run in that order after this
				// one.
				timeoutArmed = false;
				cancelTimeout();
				timeoutArmed = true;
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateSkipVisibility();
					}
				});
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshLayout();
					}
				});
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sendAdEvent(RhythmEvent.AdLoaded, url);
					}
				});
			}
		});
	}

	public final void handleJsMessage(final String urlString) {
		AdUrlParser parser = new AdUrlParser();
		AdUrlParser.BridgeCommand cmd = parser.getCommand(urlString);

		if (cmd != null) {
			//Detect for tracking of display ad events in while loading
			if (isDisplayAd && !DeviceUtil.isBlank(urlString)) {
				String protocolName = AdUrlParser.getScheme(urlString);
				String trackingKey = AdUrlParser.getHost(urlString);
				if (trackingEvents.containsKey(trackingKey)) {
					TrackingEvent trackingEvent = trackingEvents.get(trackingKey);
					if (protocolName.equalsIgnoreCase("mraid") ||
							protocolName.equalsIgnoreCase("vpaid")) {
						if (trackingEvent.active ||
								(! trackingEvent.active && !trackingEvent.pending)) {
							trackingEvent.pending = true;
							trackingEvents.put(trackingKey, trackingEvent);
							fireTrackingUrls(trackingEvent.urls, null);
						}
					}
				}

			}
		}

		if (cmd == null) {
			return;
		}

		switch (cmd) {
		case onAdExtVibrate:
			new StringBuilder("==================== vibrate duration String ").append(AdUrlParser.getParam(urlString, "dur"));
			sendEventByName(cmd.toString(), urlString);

			// "dur" is in seconds, e.g. "0.5" vibrates for 500 ms. Nothing happens without the
			// VIBRATE permission or vibrator hardware.
			long duration = (long) (Double.parseDouble(AdUrlParser.getParam(urlString, "dur")) * 1000.0);
			boolean hasVibratePermissions = false;
			PackageManager pm = context.getPackageManager();
			if (pm.checkPermission(Manifest.permission.VIBRATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				hasVibratePermissions = true;
			}
			boolean canVibrate = true;
			if (hasVibratePermissions) {
				vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				if (! vibrator.hasVibrator()) {
					canVibrate = false;
				}
			} else {
				canVibrate = false;
			}
			if (canVibrate) {
				if (vibrator != null) {
					vibrator.vibrate(duration);
				}
			}
			break;
		case onAdDurationChange:
			Activity activity = (Activity) getContext();
			final String duration1 = AdUrlParser.getParam(urlString, "duration");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendAdEvent(RhythmEvent.AdDurationChange, urlString);
				}
			});
			break;
		case onAdRemainingTimeChange:
			sendAdEvent(RhythmEvent.AdRemainingTimeChange, urlString);
			break;
		case onAdSkippableStateChange:
			String skippableState =
					AdUrlParser.getParam(urlString, AdParamKeys.SKIPPABLE_STATE);
			// A state change only takes effect when config enables the skip button; the event is
			// forwarded either way.
			if (isSkipEnabled()) {
				skipButtonEnabled = Boolean.parseBoolean(skippableState);
				updateSkipVisibility();
			}
			sendAdEvent(RhythmEvent.AdSkippableStateChange, urlString);
			break;
		case onAdStarted:
			handleAdStarted(urlString);
			break;
		case onAdImpression:
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fireImpression(urlString);
				}
			});
			break;
		case onAdVideoFirstQuartile:
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendAdEvent(RhythmEvent.AdVideoFirstQuartile, urlString);
					trackEvent("firstQuartile");
				}
			});
			break;
		case onAdVideoStart:
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Video start also begins the once-per-second remaining-time poll.
					if(adState != AdState.PLAYING) {
						adState = AdState.PLAYING;
					}
					sendAdEvent(RhythmEvent.AdVideoStart, urlString);
					trackEvent("start");
					startRemainingTimePoll();
				}
			});
			break;
		case onAdVideoComplete:
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendAdEvent(RhythmEvent.AdVideoComplete, urlString);
					trackEvent("complete");
				}
			});
			break;
		case onAdVideoMidpoint:
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendAdEvent(RhythmEvent.AdVideoMidpoint, urlString);
					trackEvent("midpoint");
				}
			});
			break;
		case onAdPlaying:
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// PLAYING is set on the UI thread, but the heartbeat starts at once on the
					// bridge thread; with an offset equal to the period, the first check comes one
					// full interval later.
					adState = AdState.PLAYING;
					sendAdEvent(RhythmEvent.AdPlaying, urlString);
				}
			});
			loadTimeoutSettings();
			startHeartbeat(heartbeatTimeoutSeconds);
			break;
		case onAdVideoThirdQuartile:
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendAdEvent(RhythmEvent.AdVideoThirdQuartile, urlString);
					trackEvent("thirdQuartile");
				}
			});
			break;
		case onAdLoaded:
			// An adType of "display" marks the session as a display ad for good. Display ads then
			// request their data and report AdLoaded from getDisplayAdData, while video ads report
			// AdLoaded now.
			lastAdUrl = urlString;
			final String adtype = AdUrlParser.getParam(urlString, adTypeKey);
			final String duration2 = AdUrlParser.getParam(urlString, AdParamKeys.DURATION);
			if (! DeviceUtil.isBlank(adtype) && adtype.equalsIgnoreCase(displayType)) {
				isDisplayAd = true;
			}
			if (! DeviceUtil.isBlank(duration2)) {
				AdSettings.saveValue("duration", duration2);
			}
			if ( ! ad.adRequestCancelled) {
			new StringBuilder("=================isDisplayAd==").append(isDisplayAd);
				if (isDisplayAd) {
					evaluateJs(getDisplayAdDataJs);
				} else {
					onDisplayAdLoaded(urlString);
				}
			}
			break;
		case onDeviceBackButtonPressed:
			// A back press becomes a skip only while the skip layer is visible and both the skip
			// and back-button flags allow it.
			if (skipLayer != null && skipLayer.getVisibility() == View.VISIBLE) {
				if (skipButtonEnabled) {
					if (skipLayer != null && skipLayer.getVisibility() == View.VISIBLE) {
						if (skipButtonEnabled) {
							if (backButtonEnabled) {
								sendAdEvent(RhythmEvent.DeviceBackButtonPressed, backButtonUrl);
								skip("");
							}
						}
					}
				}
			}
			break;
		case onAdError:
			// The error code comes from the message, defaulting to the generic ad error, and
			// adState is set before handleAdError so that the error branch runs.
			lastErrorUrl = urlString;
			errorMessage = AdUrlParser.getParam(urlString, "errorCode");
			adState = AdState.ERROR;
			errorParams = AdUrlParser.getParams(urlString);
			if (DeviceUtil.isBlank(errorMessage)) {
				errorMessage = AdErrorCode.AD_ERROR.toString();
			}
			handleAdError("");
			break;
		case onAdStopped:
			// Passes the creative's URL, but handleAdError only reports AdStopped once
			// runDelayedClose has marked the session stoppable.
			handleAdError(urlString);
			break;
		case onAdClickThru:
		case open:
			// The heartbeat stops because the click takes the user away from the ad. doNotTrack
			// defaults to false, and the target URL is used only when playerHandles is true or for
			// display ads; otherwise openClickThru gets an empty URL.
			stopHeartbeat();
			String doNotTrackVal = AdUrlParser.getParam(urlString, "doNotTrack");
			boolean doNotTrack =
					DeviceUtil.isBlank(doNotTrackVal) ? false : doNotTrackVal.equalsIgnoreCase(
							"true");

			sendClickThru(urlString);
			String playerStr = AdUrlParser.getParam(urlString, "playerHandles");
			boolean playerHandles = DeviceUtil.isBlank(playerStr) ? false : Boolean.parseBoolean(playerStr);
			String url = (playerHandles || isDisplayAd) ? AdUrlParser.getParam(urlString, "url") : "";
			openClickThru(url, doNotTrack);

			break;
		case onAdPaused:
			stopHeartbeat();
			pauseWithResumeTimeout(urlString);
			break;
		case onAdExtMapURLRequest :
			sendEventByName(cmd.toString(), urlString);
			// "keys" is a comma list. Each key found in the "mapUrlRequests" config JSON maps to a
			// two-entry array [substring, replacement URL], which is added to urlMappings; a bad
			// entry only prints its JSONException.
			String keysUrl = AdUrlParser.getParam(urlString, "keys");
			String[] keys = keysUrl.trim().split(",");
			for (String key : keys) {
				if (config.containsKey("mapUrlRequests")) {
					try {
						JSONObject mapUrlConfig = new JSONObject(config.get("mapUrlRequests"));
						if (mapUrlConfig.has(key)) {
							JSONArray mappedUrl = mapUrlConfig.getJSONArray(key);
							String uri1 = mappedUrl.getString(0).trim();
							String uri2 = mappedUrl.getString(1).trim();
							urlMappings.put(uri1, uri2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				new StringBuilder("====================MapUrl ").append(urlMappings.toString());
			}
			break;
		case onAdExtUnMapURLRequest:
			sendEventByName(cmd.toString(), urlString);
			// Removes the mappings for the listed keys by their first array entry, the matched
			// substring.
			String keysUrl1 = AdUrlParser.getParam(urlString, "keys");
			String[] keys1 = keysUrl1.trim().split(",");
			for (String key : keys1) {
				if (config.containsKey("mapUrlRequests")) {
					try {
						JSONObject mapUrlConfig = new JSONObject(config.get("mapUrlRequests"));
						if (mapUrlConfig.has(key)) {
							JSONArray mappedUrl = mapUrlConfig.getJSONArray(key);
							String uri1 = mappedUrl.getString(0).trim();
							urlMappings.remove(uri1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
					new StringBuilder("====================UnMapUrl ").append(urlMappings.toString());
			}
			break;

		case onAdExtTapToSMS:
			Context context = this.context;
			// Commas between recipients become semicolons, e.g. "111,222" gives "111;222". A
			// missing SMS app is only logged, and the event is forwarded either way.
			String tel = AdUrlParser.getParam(urlString, "to").replace(",", ";");
			String message = AdUrlParser.getParam(urlString, "message");
			Intent tappedToSMS = new Intent(Intent.ACTION_VIEW);
			try {
				tappedToSMS.setData((Uri.parse("smsto:")));
				tappedToSMS.setType("vnd.android-dir/mms-sms");
				tappedToSMS.putExtra("address", new String(tel));
				tappedToSMS.putExtra("sms_body", message);
				context.startActivity(tappedToSMS);
			} catch (android.content.ActivityNotFoundException anfe) {
				Logger.log("SMS faild, please try again later." + urlString);
			}
			sendEventByName(cmd.toString(), urlString);
			break;

		case onAdSkipped:
			// skip sets SKIPPED first, so the creative's own onAdSkipped echo after an SDK skip is
			// ignored.
			if (adState != AdState.SKIPPED) {
				skip(urlString);
			}
			break;
		case onAdSizeChange:
			ad.addLayoutListener();
			break;
		case close:
			// Closing an expanded or resized ad only collapses it; closing from the default state
			// tracks "close", reports AdClosed and stops the ad.
			if(expandState ==  ExpandState.EXPANDED || expandState == ExpandState.RESIZED) {
				collapseAdOnUi(urlString);
			} else {
				trackEvent("close");
				sendAdEvent(RhythmEvent.AdClosed, urlString);
				stopAd();
			}
			break;
		case onAdUserClose:
			onUserClose();
			break;
		case onAdExtFireTrackingUrl :
			String trackingUrl =
					AdUrlParser.getParam(urlString, "url");
			String trackingKey =
					AdUrlParser.getParam(urlString, "trackingKey");
			HashMap<String, TrackingConfig> trackingConfig = new HashMap<String, TrackingConfig>();
			if (!DeviceUtil.isBlank(trackingUrl)) {
				trackingConfig = DeviceUtil.isBlank(trackingKey) ?
						trackingConfig :
						getTrackingConfig(trackingKey);
				List<String> trackingUrlStrings = new ArrayList<String>();
				trackingUrlStrings.add(trackingUrl.trim());
				fireTrackingUrls(trackingUrlStrings, trackingConfig);
			}
			sendEventByName(cmd.toString(), urlString);
			break;
		case useCustomClose:
			// For interstitials with the button enabled in config, "false" shows the SDK close
			// button and any other value hides it.
			if (isSkipEnabled() && isInterstitial) {
				String state = AdUrlParser.getParam(urlString, customCloseKey);
				skipButtonEnabled = state.equals("false");
			}
			updateSkipVisibility();
			break;
		case onAdExtCountDownTimerVisible:
			sendEventByName(cmd.toString(), urlString);
			// Once hidden, the countdown stays hidden, because later visibility messages are
			// ignored while timerVisible is false.
			if (timerVisible) {
				String state = AdUrlParser.getParam(urlString, "visibility");
				timerVisible = Boolean.parseBoolean(state);
				showTimerView();
			}
			break;
		case resize:
			// Resize and expand are only accepted from DEFAULT; the return has the same effect as
			// break.
			if (expandState != ExpandState.DEFAULT) {
				return;
			}
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showResizedViewOnUI(urlString);
				}
			});
			break;
		case expand:
			if (expandState != ExpandState.DEFAULT) {
				return;
			}
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showExpandedViewOnUI(urlString);
				}
			});
			break;
		case playVideo:
			// The creative is paused and the full bridge URL is handed to activity type 3 along
			// with an IPC key back to this view.
			pauseAd();
			Intent intent = new Intent(this.context, BrameNoAdActivity.class);
			intent.putExtra("url", urlString);
			intent.putExtra("activityType", 3);
			intent.putExtra("ipckey", IpcKeyUtil.createKey(this));
			getContext().startActivity(intent);
			break;
		case setOrientationProperties:

			allowOrientationChange = Boolean.parseBoolean(
					AdUrlParser.getParam(urlString, "allowOrientationChange"));
			String forceOrientationString = AdUrlParser.getParam(urlString, "forceOrientation");
			OrientationInfo orientationInfo = DeviceUtil.getOrientationInfo(forceOrientationString);
			forcedOrientation = orientationInfo.orientation;
			boolean success = true;
			Activity act = getActivity();
			ActivityInfo info = DeviceUtil.getActivityInfo(act);
			// Forcing is honoured only if the activity's orientation, when known, already equals
			// the requested one and the activity declares that it handles orientation and
			// screen-size changes; a missing ActivityInfo disables it.
			if (info != null) {
				int currentOrientation = DeviceUtil.getOrientation(act);
				if (currentOrientation != -1) {
					success = (currentOrientation == orientationInfo.orientation);
				}
				if (success) {
					success = ((info.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0 &&
							(info.configChanges & ActivityInfo.CONFIG_SCREEN_SIZE) != 0);
				}
			} else {
				success = false;
			}
			forceOrientation = success;
			new StringBuilder("================allowOrientationChange ").append(allowOrientationChange);
			new StringBuilder("================forceOrientation ").append(forceOrientation);
			applyOrientation();
			break;
		case available:
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The answer is the state and bounds, sent on the UI thread.
					sendStateProperties(getBounds());
				}
			});
			break;
		default:
			break;
		}
	}

	private void sendClickThru(String url) {
		sendAdEvent(RhythmEvent.AdClickThru, url);
	}

	public final void scheduleTimeout(double timeout, String message) {
		// Cancelling first also clears errorMessage, so the message must be stored after that
		// call. The timeout is single-shot in seconds, e.g. 2.5 gives 2500 ms.
		cancelTimeout();
		errorMessage = message;
		if (timeoutTimer == null) {
			timeoutTimer = new Timer();
		}
		if (timeoutTask == null) {
			timeoutTask = new AdTimeoutTask();
		}
		timeoutTimer.schedule(timeoutTask, (long) (timeout * 1000));
	}

	final void cancelTimeout() {
		// Clearing errorMessage here means a later error report without its own code falls back to
		// defaults.
		errorMessage = "";
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}

	private void collapseAdOnUi(final String urlString) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RhythmVideoAdInternal ad = RhythmVideoAdInternal.this;
				// Does nothing unless an expanded view exists and the state is not DEFAULT, so
				// repeated close requests are harmless.
				if(ad.expandedView == null || ad.expandState == ExpandState.DEFAULT) {
					return;
				}
				new StringBuilder("================originalActivityOrientation on collapse ").append(originalOrientation);

				// The saved orientation is restored. If the activity did not switch and the
				// interstitial path never changed orientation, it is pinned to its current value
				// instead.
				DeviceUtil.setOrientation(getActivity(), originalOrientation);

				int finalorientation = DeviceUtil.getOrientation(getActivity());
				if (finalorientation != originalOrientation && ! orientationChanged) {
					/* Orientation did not get reset */
					DeviceUtil.setOrientation(getActivity(), finalorientation);
				}

				showCloseOnExpand = false;
				updateSkipVisibility();
				ad.expandState = ExpandState.DEFAULT;

				ExpandedAdView adView = ad.expandedView;
				int width = DeviceUtil.dpToPx(ad.currentWidth, ad.context);
				int height = DeviceUtil.dpToPx(ad.currentHeight, ad.context);

				ViewGroup grandParent = adView.getParentGroup();

				// If the web view content was moved into the expanded view, the placeholder is
				// swapped back out so the content returns to its own container.
				if(adView.reparented && adView.placeholder != null) {
					RhythmVideoAdInternal owner = adView.owner;
					owner.webViewContainer.removeView(adView.placeholder.layout);
					owner.webViewContainer.addView(owner.webView.contentView);
				}

				FrameLayout placeHolderLayout =
						(FrameLayout) adView.owner.getRootView().findViewById(5000);
				FrameLayout expandedRootLayout =
						(FrameLayout) adView.owner.getRootView().findViewById(5010);
				ViewGroup parent = (ViewGroup) placeHolderLayout.getParent();

				expandedRootLayout.removeView(adView.owner);
				grandParent.removeView(expandedRootLayout);

				// The inline size is rebuilt from currentWidth and currentHeight, which are in dp,
				// converted back to pixels.
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
				adView.owner.setLayoutParams(lp);
				FrameLayout.LayoutParams containerlp = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT);

				adView.owner.rootLayout.setLayoutParams(containerlp);
				adView.owner.requestLayout();

				// The placeholder's tag holds [child index, left, top, right, bottom] margins, so
				// the ad goes back at its old index and, when margins were saved and the params
				// allow it, with its old margins.
				int[] bounds1 = (int[]) placeHolderLayout.getTag();
				parent.addView(adView.owner, bounds1[0]);
				if (bounds1.length > 1 && (adView.owner.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) adView.owner.getLayoutParams();
					params.leftMargin = bounds1[1];
					params.topMargin = bounds1[2];
					params.rightMargin = bounds1[3];
					params.bottomMargin = bounds1[4];
				}
				parent.removeView(placeHolderLayout);
				parent.invalidate();

				// The creative is told it was collapsed, gets its default bounds again, and
				// interstitial hosts are notified.
				ad.sendAdEvent(RhythmEvent.AdUnExpanded, urlString);
				ad.sendStateProperties(ad.getBounds());
				ad.notifyRemainingTime(Color.BLACK);
			}
		});
	}

	protected final void updateExpandedBounds(final FrameLayout.LayoutParams layoutParams) {
		// Pixel layout values are converted to dp and stored in x, y, width, height order, then
		// reported as current bounds, since the state is no longer DEFAULT.
		expandedBounds[0] = toDp(layoutParams.leftMargin);
		expandedBounds[1] = toDp(layoutParams.topMargin);
		expandedBounds[2] = toDp(layoutParams.width);
		expandedBounds[3] = toDp(layoutParams.height);
		sendStateProperties(expandedBounds);
	}

	protected final void applyLayoutParams(final FrameLayout.LayoutParams layoutParams) {
		// The new params go to the inner root layout, and the same values are reported to the
		// creative.
		rootLayout.setLayoutParams(layoutParams);
		requestLayout();
		updateExpandedBounds(layoutParams);
	}

	private Activity getActivity() {
		Activity baseActivity = (Activity) context;
		// Interstitials use the ad's own activity when it has one; otherwise the view's context.
		if (isInterstitial && ad.activity != null) {
			baseActivity = ad.activity;
		}
		return baseActivity;
	}

	public final void applyOrientation() {
		// Applies only to display ads that are expanded, or interstitial, and not resized. With no
		// forced orientation and orientation change disallowed, it locks to the saved orientation;
		// a requested orientation is applied only when setOrientationProperties verified it.
		if (isDisplayAd &&
			(expandState == ExpandState.EXPANDED || isInterstitial) &&
			expandState != ExpandState.RESIZED) {
			saveOrientation();
			if (forcedOrientation == -1 &&
					! allowOrientationChange) {
				DeviceUtil.setOrientation(getActivity(), originalOrientation);
			} else if (forcedOrientation != -1 && forceOrientation) {
				DeviceUtil.setOrientation(getActivity(), forcedOrientation);
			}
			// Only the interstitial, non-expanded path records that orientation was changed, which
			// collapseAdOnUi checks.
			if (expandState != ExpandState.RESIZED && expandState != ExpandState.EXPANDED) {
				orientationChanged = true;
			}
		}
	}

	final void saveOrientation() {
		// Skipped while expanded, so the orientation from before expansion is kept for collapse.
		if (expandState != ExpandState.EXPANDED) {
			originalOrientation = getOrientation(getActivity());
		}
	}

	private static int getOrientation(Activity activity) {
		OrientationInfo orientationInfo = DeviceUtil.getOrientationInfo(
				DeviceUtil.getOrientationName(activity));
		return orientationInfo.orientation;
	}

	private static String getPlacementType() {
		return AdSettings.interstitial ? "interstitial" : "inline";
	}

	private String formatBounds(int[] bounds) {
		String boundsString = "defaultX: %d,defaultY:%d,defaultWidth:%d,defaultHeight:%d";
		// Default bounds use "default" labels and other states "current", e.g. {0, 50, 320, 50}
		// gives "defaultX: 0,defaultY:50,defaultWidth:320,defaultHeight:50".
		if (expandState != ExpandState.DEFAULT) {
			boundsString = "currentX: %d,currentY:%d,currentWidth:%d,currentHeight:%d";
		}
		return String.format(boundsString, bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	private void sendStateProperties(int[] bounds) {
		String state = expandState.name().toLowerCase();
		evaluateJs(String.format(stateTemplate, state, formatBounds(bounds)));
	}

	final boolean isSkipEnabled() {
		// A missing config key parses as false, hiding the button.
		String mraidVisibilityKey = (isDisplayAd) ?
				"closeDisplayButtonVisible" : "skipButtonVisible";
		boolean skipVisible = Boolean.parseBoolean(config.get(mraidVisibilityKey));
		return  skipVisible;
	}

	public final void skip(String url) {
		// Display ads collapse and close as if the user had closed them. Video ads track "skip",
		// send the skip script, report AdSkipped and close after the delay.
		adState = AdState.SKIPPED;
		if (isDisplayAd) {
			collapseAd();
			onUserClose();
		} else {
			trackEvent("skip");

				evaluateJs(skipAdJs);
				sendAdEvent(RhythmEvent.AdSkipped, url);
				runDelayedClose();
		}
	}

	final void collapseAd() {
		if (expandState != ExpandState.DEFAULT) {
			collapseAdOnUi("");
		}
	}

	private void runDelayedClose() {
		// The sleep runs on a background thread so the UI thread is not held while the injected
		// script runs. The session then becomes stoppable, and handleAdError reports AdError if in
		// ERROR, otherwise AdStopped.
		Thread closeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				stoppable = true;
				handleAdError("");
			}
		});
		closeThread.start();
	}


	final void measureBounds() {
		int[] viewLocation = new int[2];
		// Position on screen and size are stored in dp. Screen size is parsed from DeviceUtil's
		// string fields, so those must hold integers.
		webView.getLocationOnScreen(viewLocation);
		currentX = toDp(viewLocation[0]);
		currentY = toDp(viewLocation[1]);
		currentWidth = toDp(webView.getWidth());
		currentHeight = toDp(webView.getHeight());
		screenWidth = toDp(Integer.parseInt(DeviceUtil.screenWidth));
		screenHeight = toDp(Integer.parseInt(DeviceUtil.screenHeight));
	}

	private int toDp(int value) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Uses densityDpi / 160 and truncates, e.g. 480 dpi gives density 3.0, so 960 px becomes
		// 320 dp and 100 px becomes 33.
		float density = dm.densityDpi / 160f;
		float dp = value / density;
		return (int) dp;
	}

	final int[] getBounds() {
		return new int[] {
				currentX, currentY, currentWidth, currentHeight
		};
	}

	public final void pauseAd() {
		// Acts only from PLAYING. Display ads pause locally, while video ads only get the pause
		// script, and adState changes when the creative answers with onAdPaused.
		if (adState == AdState.PAUSED) {
			return;
		}
		if (adState == AdState.STOPPED) {
			return;
		}
		if (adState != AdState.PLAYING) {
			return;
		}
		if (isDisplayAd) {
			pauseInternal();
			return;
		}
		evaluateJs(pauseAdJs);
	}

	private void pauseInternal() {
		adState = AdState.PAUSED;
		setViewable(false);
	}

	private void setViewable(boolean viewable) {
		evaluateJs(String.format(viewableTemplate, viewable));
	}

	private void pauseWithResumeTimeout(final String url) {
		if (adState == AdState.PAUSED) {
			return;
		}
		if (adState == AdState.STOPPED) {
			return;
		}
		if (adState != AdState.PLAYING) {
			return;
		}
		// Settings are reloaded and a deadline set, e.g. adResumeTimeoutSeconds 30 gives a
		// deadline 30000 ms ahead; resuming after it stops the ad instead.
		loadTimeoutSettings();
		int currentTime = (int) Calendar.getInstance().getTimeInMillis() ;
		this.resumeTimeoutAt = currentTime +
				(int) (adResumeTimeoutSeconds * 1000);
		new StringBuilder("================setAdResumeTimeOut on pause ").append(resumeTimeoutAt);
		if (isDisplayAd) {
			pauseInternal();
			return;
		}
		// Any pending post-resume check is cancelled so it cannot stop the ad while it is
		// intentionally paused.
		stopPlayingCheck();
		adState = AdState.PAUSED;
		evaluateJs(pauseAdJs);
		if (timerView != null) {
			timerView.pauseTimer();
		}
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public final void resumePlay() {
		new StringBuilder("====================Resume play ").append(resumeAllowed);
		// Returning from the landing page always reports AdClosedLandingPage and clears the flag,
		// even when no resume follows.
		if (landingPageOpen) {
			sendAdEvent(RhythmEvent.AdClosedLandingPage, "sdk://customEvent");
		}
		landingPageOpen = false;

		if (adState == AdState.PAUSED && resumeAllowed ) {
			int currentTime = (int) Calendar.getInstance().getTimeInMillis();
			// Resuming at or past the deadline stops the ad. Display ads become PLAYING and
			// viewable; video ads get the resume script.
			if (currentTime - resumeTimeoutAt >= 0) {
				stopAd();
			} else {
				if (isDisplayAd) {
					adState = AdState.PLAYING;
					setViewable(true);
				} else {
					evaluateJs(resumeAdJs);
					// The playing check is scheduled at adPlayingTimeoutSeconds, e.g. 3 gives a
					// check after 3 s; if onAdPlaying has not set PLAYING by then, the ad stops.
					int timeoutSecs = (int) Double.parseDouble(config.get("adPlayingTimeoutSeconds"));
					if (!isDisplayAd) {
						stopPlayingCheck();
						if (playingCheckTimer == null) {
							playingCheckTimer = new Timer();
						}
						if (playingCheckTask == null) {
							playingCheckTask = new PlayingCheckTask();
						}
						new StringBuilder("=================adremainingCheck==").append(heartbeatTimeoutSeconds);
						playingCheckTimer.schedule(playingCheckTask, timeoutSecs * 1000L, timeoutSecs * 1000L);
					}
				}
		    }
		}
		// Resets the one-shot veto so only one resumePlay call is blocked.
		resumeAllowed = true;
	}

	public final void evaluateJs(final String js) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView == null) {
					return;
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					webView.loadUrl(String.format("javascript:%s", js));
				} else {
					String scriptName = "javascript:" + js;
					webView.evaluateJavascript(scriptName, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
						}
					});
				}
			}
		});
	}

	@Override
	public final void setResumeAllowed(boolean allowed) {
		// The flag is stored before resumePlay, so a false value blocks this one resume attempt.
		this.resumeAllowed = allowed;
		resumePlay();
	}

	private void sendEvent(String name, String url) {
		ad.fireEvent(name, url);
	}

	private void sendEventByName(String name, String url) {
		// Drops the first two characters of the command name, e.g. "onAdExtVibrate" becomes
		// "AdExtVibrate".
		sendEvent(name.substring(2), url);

	}

	private void sendAdEvent(RhythmEvent event, String url) {
		// Each ad event goes out twice: by name with the raw URL, and as a RhythmEvent with the
		// URL's parsed parameters.
		sendEvent(event.toString(), url);
		ad.dispatchEvent(event, AdUrlParser.getParams(url));
	}

	private void notifyRemainingTime(int color) {
		if(isInterstitial) {
			ad.notifyActivity(color);
		}
	}

	private void showResizedViewOnUI(String urlString) {
		// The close layer is forced visible and bounds measured before ExpandedAdView is built,
		// since it reads them from this view.
		showCloseOnExpand = true;
		updateSkipVisibility();
		measureBounds();
		expandedView = new ExpandedAdView(urlString, this);
		expandState = ExpandState.RESIZED;
		expandedView.showResized(context, urlString);
		sendAdEvent(RhythmEvent.AdExpanded, urlString);
		notifyRemainingTime(0);
	}

	private void showExpandedViewOnUI(final String urlString) {
			String useCustomClose = AdUrlParser.getParam(urlString, "useCustomClose");
			// The SDK close shows unless the message sets useCustomClose to anything but "false".
			showCloseOnExpand = true;
			if (!DeviceUtil.isBlank(useCustomClose)) {
				showCloseOnExpand = useCustomClose.equals("false");
			}
			new StringBuilder("================showCloseOnExpand ").append(showCloseOnExpand);
			updateSkipVisibility();
			measureBounds();
			// The orientation is saved before the state becomes EXPANDED, because saveOrientation
			// does nothing once expanded.
			saveOrientation();
			expandState = ExpandState.EXPANDED;
			applyOrientation();
			expandedView = new ExpandedAdView(urlString, RhythmVideoAdInternal.this);
			expandedView.showExpanded();
			sendAdEvent(RhythmEvent.AdExpanded, urlString);
			notifyRemainingTime(0);
	}

	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		// A resized ad is rebuilt from expandedBounds for the new screen. An edge that would pass
		// the screen resets that margin to 0, e.g. x 300 dp and width 200 dp at density 2 end at
		// 1000 px, so on a 720 px wide screen leftMargin becomes 0.
		if (expandState == ExpandState.RESIZED && expandState == ExpandState.RESIZED) {
			ExpandedAdView adView = expandedView;
			int[] bounds = expandedBounds;
			Context context = this.context;
			Point screenSize = DeviceUtil.getScreenSize(context);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
			int screenX = screenSize.x;
			int screenY = screenSize.y;
			int right = DeviceUtil.dpToPx(bounds[0], context) + DeviceUtil.dpToPx(bounds[2], context);
			int bottom = DeviceUtil.dpToPx(bounds[1], context) + DeviceUtil.dpToPx(bounds[3], context);
			layoutParams.leftMargin = DeviceUtil.dpToPx(bounds[0], context);
			layoutParams.topMargin = DeviceUtil.dpToPx(bounds[1], context);
			layoutParams.width = DeviceUtil.dpToPx(bounds[2], context);
			layoutParams.height = DeviceUtil.dpToPx(bounds[3], context);
			if (right > screenX) {
				layoutParams.leftMargin = 0;
			}
			if (bottom > screenY) {
				layoutParams.topMargin = 0;
			}
			ViewGroup grandParent = adView.getParentGroup();
			FrameLayout containerLayout = (FrameLayout) adView.owner.getRootView().findViewById(5010);
			containerLayout.setLayoutParams(layoutParams);
			grandParent.invalidate();

		}
		super.onConfigurationChanged(newConfig);
	}
}
