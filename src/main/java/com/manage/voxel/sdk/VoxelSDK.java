package com.manage.voxel.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.manage.voxel.sdk.ad.CampaignBasicInfo;
import com.manage.voxel.sdk.ad.VoxelAppDialog;
import com.manage.voxel.sdk.bridge.JavascriptBridge;
import com.manage.voxel.sdk.bridge.JniBridge;
import com.manage.voxel.sdk.info.CampaignInfo;
import com.manage.voxel.sdk.info.DeviceInfo;
import com.manage.voxel.sdk.info.TestMachine;
import com.manage.voxel.sdk.utils.IOUtils;
import com.manage.voxel.sdk.utils.LogHelper;
import com.manage.voxel.sdk.utils.PrerollVideoCache;
import com.manage.voxel.sdk.view.AdNativeViewDialog;
import com.manage.voxel.sdk.view.WebViewOverlayDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VoxelSDK.
 *
 * Entry point for the SDK.
 */
public class VoxelSDK {

    public final static String VERSION = "3.1.2";

    private final static String TAG                                 = "SDK";
    private final static String SERVER_URL                          = "https://www.voxel.com";
    private final static String REQUIRED_ABI                        = "armeabi-v7a";
    public  static final String ACTION_CONNECTIVITY_CHANGED         = "com.voxel.action.CONNECTIVITY_CHANGED";
    private final static long   INIT_TIMEOUT                        = 5000;     // 5s
    private final static long   LOAD_PREV_WEBVIEW_TIMEOUT           = 5000;     // 5s
    private final static long   UNLOAD_UNUSED_WEBVIEW_DELAY         = 5000;     // 5s

    /** Used to communicate with C++ code. */
    private static JniBridge sJniBridge;
    /** Used to communicate with Javascript code. */
    private static JavascriptBridge sJsBridge = JavascriptBridge.getInstance();
    /** Current activity. */
    private static Activity sActivity;
    /** Application Context. */
    private static Context  sContext;
    /** Developer's Token. */
    private static String   sToken;
    /** Developer's Secret Key. */
    private static String   sSecretKey;
    /** WebView used for loading SDK Javascript code. */
    private static WebView  sApiWebView;
    /** Interstitial Ad WebView Dialog. */
    private static WebViewOverlayDialog sWebViewOverlayDialog;
    /** WebView used to load the preview mode page. */
    private static WebView  sPreviewWebView;
    /** AdNativeView Dialog. It hosts a native SurfaceView used to render video. */
    private static AdNativeViewDialog sNativeViewDialog;
    /** Whether the SDK is already initialized. */
    private static boolean sIsInitialized          = false;
    /** Whether the current SDK instance is displaying an ad. Only one interstitial can be displayed at a time. */
    private static boolean sIsDisplayingAd         = false;
    /** URL to load in the preview webview. */
    private static String  sPreviewURL;
    /** HTML page data used to initialized the preview Webview. */
    private static String  sPreviewPageData;
    /** Latest campaign info received from the preview webview. */
    private static PreviewInfoData sPreviewInfoData;
    /** Id of the campaign whose info we are waiting. */
    private static long    sCampaignWaitingPreviewInfo = -1;
    /** Override data center used for the preview info request. */
    private static String  sOverrideDatacenter;
    /** Override machine id used for the preview info request. */
    private static String  sOverrideMachineId;
    /** Optional listener for ad fetch events. */
    private static AdFetchListener sAdFetchListener;
    /** State by campaign ID of where Present() has been called by the application but campaign info isn't yet loaded. */
    @SuppressLint("UseSparseArrays")
    private static final Map<Long, Boolean> sWaitingToPresentMap = new HashMap<>();
    private static WebViewState sApiWebViewState = WebViewState.UNLOADED;
    private static WebViewState sPreviewWebViewState = WebViewState.UNLOADED;
    private static ConnectionState sConnectionState = ConnectionState.UNDEFINED;
    private static String sServerApiUrl = SERVER_URL + "/sdk3";
    private static long sInitTimeout = INIT_TIMEOUT;
    private static InternalTester sInternalTester;

    /** Display ad request waiting for the preview webview to be loaded. */
    private static PendingDisplayAdRequestInfo sPendingDisplayAdRequest;
    /** Handler of the main thread. */
    private static Handler sMainLoopHandler;

    public interface AdFetchListener {
        void onAdFetched(CampaignBasicInfo campaignInfo);
        void onFetchFailed(long campaignId);
    }

    /** Possible states of a WebView. */
    private enum WebViewState {
        UNLOADED,
        LOADING,
        LOADED,
        UNLOADING
    }

    /** Possible states for connection. */
    private enum ConnectionState {
        /** No connectivity event has been received yet. */
        UNDEFINED,
        /** Not connectable at the moment. */
        NOT_CONNECTABLE,
        /** Campaigns can be requested. */
        CONNECTABLE
    }

    public static class PrerollMediaUrls {
        public String prerollVideo;
        public String portraitImage;
        public String landscapeImage;
    }

    /** Holds latest preview info received from the preview web view. */
    private static class PreviewInfoData {
        private final long campaignId;
        private final JSONObject previewInfo;

        public PreviewInfoData(long campaignId, JSONObject previewInfo) {
            this.campaignId = campaignId;
            this.previewInfo = previewInfo;
        }
    }

    private static class PendingDisplayAdRequestInfo {
        Activity activity;
        long campaignId;
        VoxelAppDialog.AdListener adListener;
        Map<String, Object> campaignOverrides;
    }

    /**
     * Initialize the SDK in the calling activity.
     *
     * @param context Calling activity's context
     * @param token   Developer's token
     * @param secretKey   Develper's secret key
     */
    public static synchronized void initialize(final Context context, final String token, final String secretKey) {
        // Initialization runs on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                doInitialize(context, token, secretKey);
            }
        }).start();
    }

    /**
     * Does the actual initialization on a separate thread.
     *
     * @param context Calling activity's context
     * @param token   Developer's token
     * @param secretKey   Develper's secret key
     */
    private static synchronized void doInitialize(Context context, String token, String secretKey) {
        // On an unsupported device, nothing is set up. The broadcast goes out only if sContext was
        // set by an earlier initialize.
        if (!isDeviceSupported()) {
            LogHelper.w(TAG, "This device is not supported. Voxel requires API 14 on ARMv7a");
            notifyConnectivityChanged();
        } else {
            LogHelper.d(TAG, "-------------------------------------------------------");
            LogHelper.d(TAG, "Initializing SDK - Server: " + sServerApiUrl);
            LogHelper.d(TAG, "-------------------------------------------------------");

            // A repeated call while already initialized changes nothing and only sends another
            // connectivity broadcast.
            if (sIsInitialized) {
                LogHelper.d(TAG, "SDK already initialized.");
                notifyConnectivityChanged();
            } else {
                sContext = context;
                sMainLoopHandler = new Handler(Looper.getMainLooper());
                // The init timeout is posted before the native library is loaded, so it still
                // fires if loading fails. It then broadcasts a connectivity change because
                // sIsInitialized is still false. Any broadcast sent before the timeout cancels it.
                sMainLoopHandler.postDelayed(sInitTimeoutTask, sInitTimeout);
                sJniBridge = JniBridge.getInstance(context);
                if (!sJniBridge.loadNativeLibrary()) {
                    LogHelper.e(TAG, "Could not load native library");
                } else {
                    LogHelper.d(TAG, "Native library successfully loaded.");
                    sToken = token;
                    sSecretKey = secretKey;
                    // The dialogs and WebView states are reset before the API WebView loads, so a
                    // re-initialize after deInitialize starts clean.
                    sNativeViewDialog = null;
                    sWebViewOverlayDialog = null;
                    setApiWebViewState(WebViewState.UNLOADED);
                    setPreviewWebViewState(WebViewState.UNLOADED);
                    sMainLoopHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // WebViews must be created and used on the main thread, so loading is
                            // posted instead of run on this worker thread.
                            loadApiWebView();
                        }
                    });
                }
            }
        }
    }

    /**
     * Deinitialize SDK, resetting its state and unloading its webviews.
     */
    public static synchronized void deInitialize() {
        if (isDeinitialized()) {
            LogHelper.d(TAG, "SDK is already de-initialized");
            notifyConnectivityChanged();
        } else {
            // Plain fields are reset at once under the lock. WebView teardown is posted to the
            // main thread because WebViews may only be touched there.
            sIsInitialized = false;
            sIsDisplayingAd = false;
            sPreviewURL = null;
            sPreviewPageData= null;
            sOverrideDatacenter = null;
            sOverrideMachineId = null;
            sInitTimeout = INIT_TIMEOUT;
            sPreviewInfoData = null;
            sWaitingToPresentMap.clear();
            sConnectionState = ConnectionState.UNDEFINED;
            sServerApiUrl = SERVER_URL + "/sdk3";

            if (sMainLoopHandler != null) {
                sMainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sApiWebView != null) {
                            // While the API page is still LOADING, only the state is switched to
                            // UNLOADING. The pending onPageFinished sees UNLOADING and finishes
                            // the unload, so no extra load is started here.
                            if (getApiWebViewState() == WebViewState.LOADING) {
                                setApiWebViewState(WebViewState.UNLOADING);
                            } else if (getApiWebViewState() != WebViewState.UNLOADING && getApiWebViewState() != WebViewState.UNLOADED) {
                                LogHelper.d(TAG, "Unloading API WebView");
                                setApiWebViewState(WebViewState.UNLOADING);
                                // Loading about:blank makes onPageFinished run in the UNLOADING
                                // state. That handler sets UNLOADED, clears sIsInitialized and
                                // broadcasts once the preview view is also unloaded.
                                sApiWebView.loadUrl("about:blank");
                            }
                        }

                        if (sPreviewWebView != null) {
                            if (getPreviewWebViewState() == WebViewState.LOADING) {
                                setPreviewWebViewState(WebViewState.UNLOADING);
                            } else if (getPreviewWebViewState() != WebViewState.UNLOADING && getPreviewWebViewState() != WebViewState.UNLOADED) {
                                LogHelper.d(TAG, "Unloading Preview WebView");
                                setPreviewWebViewState(WebViewState.UNLOADING);
                                sPreviewWebView.loadUrl("about:blank");
                            }
                        }
                    }
                });
            }
        }
    }

    public static void setLoggingEnabled(boolean enabled) {
        LogHelper.setLoggingEnabled(enabled);
    }

    public static void setLoggingPrefix(String prefix) {
        LogHelper.setTagPrefix(prefix);
    }

    /**
     * Connection state.
     * If the SDK is not initialized or during initialization, it returns false.
     *
     * @return true if SDK initialized and not in a not connectable state, false otherwise.
     */
    public static boolean isConnectable() {
        boolean connectable;

        if (!sIsInitialized) {
            connectable = false;
            LogHelper.d(TAG, "isConnectable() returning false - SDK not initialized.");
        } else if (sConnectionState == ConnectionState.NOT_CONNECTABLE) {
            connectable = false;
            LogHelper.d(TAG, "Connection state is NOT_CONNECTABLE");
        } else {
            connectable = true;
        }

        return connectable;
    }

    public static boolean isDeinitialized() {
        // De-initialized means more than sIsInitialized being false. Both WebViews must also have
        // reached UNLOADED, which only happens after their blank pages finish loading.
        return !sIsInitialized && getApiWebViewState() == WebViewState.UNLOADED && getPreviewWebViewState() == WebViewState.UNLOADED;
    }

    /**
     * Used to launch an ad interstitial. Campaigns should be, typically, decided by the developer depending on the selected video activation style.
     *
     * @param activity Calling activity.
     * @param campaignId  The ID of the campaign to display.
     * @param adListener  Optional listener for a variety of dialog events.
     */
    public static synchronized void displayInterstitial(final Activity activity, final long campaignId, final VoxelAppDialog.AdListener adListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doDisplayInterstitial(activity, campaignId, adListener, null);
            }
        }).start();
    }

    /**
     * Used to launch an ad interstitial. Campaigns should be, typically, decided by the developer depending on the selected video activation style.
     *
     * @param activity Calling activity.
     * @param campaignId  The ID of the campaign to display.
     * @param adListener  Optional listener for a variety of dialog events.
     * @param campaignOverrides   Optional map of the campaign's overridable properties to overriding values. Pass null if no overrides used.
     */
    public static synchronized void displayInterstitial(final Activity activity, final long campaignId, final VoxelAppDialog.AdListener adListener, final Map<String, Object> campaignOverrides) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doDisplayInterstitial(activity, campaignId, adListener, campaignOverrides);
            }
        }).start();
    }

    /**
     * Does the actual request to display an ad interstitial on a separate thread.
     *
     * @param activity Calling activity.
     * @param campaignId  The ID of the campaign to display.
     * @param adListener  Optional listener for a variety of dialog events.
     * @param campaignOverrides   Optional map of the campaign's overridable properties to overriding values. Pass null if no overrides used.
     */
    private synchronized static void doDisplayInterstitial(final Activity activity, final long campaignId, final VoxelAppDialog.AdListener adListener, final Map<String, Object> campaignOverrides) {
        LogHelper.d(TAG, "request to display interstitial.");

        if (activity == null) {
            LogHelper.e(TAG, "ERROR. Activity not provided.");
            notifyDisplayFailedOnMainThread(adListener);
        } else if (sIsDisplayingAd) {
            LogHelper.w(TAG, "SDK is already displaying an ad");
            notifyDisplayFailedOnMainThread(adListener);
        } else if (!isConnectable()) {
            LogHelper.w(TAG, "SDK is not ready to display ad");
            notifyDisplayFailedOnMainThread(adListener);
        } else if (getPreviewWebViewState() != WebViewState.LOADED) {
            LogHelper.d(TAG, "Preview WebView is not loaded... calling again when finished loading.");
            setPendingDisplayAdRequest(activity, campaignId, adListener, campaignOverrides);

            // A load is started only from UNLOADED. In LOADING, the running load will pick up the
            // pending request. In UNLOADING, nothing restarts the load here.
            if (getPreviewWebViewState() == WebViewState.UNLOADED) {
                LogHelper.d(TAG, "Preview WebView is UNLOADED, loading now.");
                loadPreviewWebView();
            }
        } else {

            // Keep reference to activity to re-set original orientation on dismiss
            sActivity = activity;

            // Avoid display multiple interstitials at the same time
            sIsDisplayingAd = true;

            // Request preview mode campaign info
            LogHelper.d(TAG, "Request Preview Info for campaign: " + campaignId);
            // Stale preview info is cleared before the new request so onShow cannot present data
            // left over from an earlier campaign.
            sPreviewInfoData = null;

            // State to indicate the current campaign ID use for request preview info
            setCampaignWaitingPreviewInfo(campaignId);

            // Preview mode request to obtain campaign info overrides
            sJsBridge.getPreviewInfoForCampaign(campaignId, getPreviewInfoOverrideOpts());

            // Reset flag indicating which campaigns are waiting to call "presentAd"
            setWaitingToPresent(campaignId, false);

            // Create interstitial dialog and video surface
            sMainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Lock current activity rotation
                    lockOrientation();

                    sNativeViewDialog = new AdNativeViewDialog(activity);
                    // The native video dialog starts with zero size. It is shown first so the
                    // overlay dialog created next sits above it and holds a reference to it.
                    sNativeViewDialog.setSize(0, 0, 0, null, null);
                    if (sInternalTester != null) {
                        sNativeViewDialog.setInternalTester(sInternalTester);
                    }
                    sNativeViewDialog.show();
                    sJsBridge.overrideDeviceOrientation(getCurrentRotationForJS());

                    sWebViewOverlayDialog = new WebViewOverlayDialog(activity, campaignId, campaignOverrides, sPreviewWebView, sNativeViewDialog);
                    sWebViewOverlayDialog.setAdListener(adListener);
                    sWebViewOverlayDialog.setOnShowListener(sDialogShowListener);
                    sWebViewOverlayDialog.setOnDismissListener(sDialogDismissListener);
                    sWebViewOverlayDialog.show();
                }
            });
        }
    }

    /**
     * Fetch the campaign and cache its preroll video.
     * The result is notified asynchronously to the optional AdFetchListener.
     */
    public static void preloadCampaign(long campaignId) {
        preloadCampaign(campaignId, null);
    }

    public static void preloadCampaign(long campaignId, AdFetchListener listener) {
        // Each call replaces the fetch listener, so only the most recent caller is notified.
        // Passing null stops notifications for earlier preloads too.
        sAdFetchListener = listener;
        sJsBridge.preloadCampaignWithId(campaignId);
    }

    /**
     * Loads the api js file in a web view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void loadApiWebView() {
        if (getApiWebViewState() != WebViewState.UNLOADED) {
            LogHelper.d(TAG, "API WebView already loaded.");
        } else {
            // The listener is set before the page loads so events from the API page are not
            // missed.
            sJsBridge.setListener(sJsAPIListener);
            sApiWebView = new WebView(sContext);
            sApiWebView.getSettings().setJavaScriptEnabled(true);
            sApiWebView.addJavascriptInterface(sJsBridge, "VXLJSBridge");
            sApiWebView.setWebViewClient(sApiWebViewClient);
            sApiWebView.setWebChromeClient(sWebChromeClient);

            LogHelper.d(TAG, "Loading API WebView");
            setApiWebViewState(WebViewState.LOADING);
            // The API WebView moves UNLOADED to LOADING here. onPageFinished moves it to LOADED
            // and starts client registration.
            sApiWebView.loadUrl(sServerApiUrl);
        }
    }

    private static void registerClient() {
        JSONObject deviceInfo = DeviceInfo.getDeviceInfoJSON(sContext, true);
        JSONObject envInfo = DeviceInfo.getEnvInfoJSON(sContext);

        // Subscribe to API events
        sJsBridge.subscribeToAPIEvents();

        // Initialize SDK by registering client
        sJsBridge.registerClient(sToken, sSecretKey, deviceInfo, envInfo);
    }

    /**
     * Sets up a web view which is not visible, but which will keep running javascript
     * to interact with the video network.
     */
    private static void loadPreviewWebView() {
        if (getPreviewWebViewState() != WebViewState.UNLOADED) {
            LogHelper.d(TAG, "Preview Webview already loaded.");
        } else {
            setPreviewWebViewState(WebViewState.LOADING);

            if (sPreviewURL == null) {
                // The preview URL is fetched through JavaScript. onURLForPreview stores it and
                // resumes through continueLoadingPreviewWebview. A URL that is already known skips
                // that round trip.
                sJsBridge.getPreviewURL();
            } else {
                continueLoadingPreviewWebview();
            }
        }
    }


    private static void continueLoadingPreviewWebview() {
        if (sPreviewURL == null) {
            LogHelper.e(TAG, "ERROR. Could not retrieve Preview URL.");
            setPreviewWebViewState(WebViewState.UNLOADED);
        } else {
            // Prefetch preview page to speed up preview webview setup
            if (sPreviewPageData == null) {
                // The page HTML is downloaded once and kept in sPreviewPageData, so later preview
                // WebViews load from memory. Any HTTP status other than 200 leaves it null and
                // resets the state to UNLOADED, allowing a later retry.
                downloadPreviewPage();
                if (sPreviewPageData == null) {
                    LogHelper.e(TAG, "ERROR. Could not load preview page.");
                    setPreviewWebViewState(WebViewState.UNLOADED);
                    return;
                }
            }

            // Initialize webiview on the main UI thread
            sMainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancel outside timeout
                    sMainLoopHandler.removeCallbacks(sPreviewWebViewTimeoutTask);
                    // Begin loading preview webview, again with a timeout
                    sPreviewWebView = new WebView(sContext);
                    setupPreviewWebView();
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void setupPreviewWebView() {
        sPreviewWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices keep
            // the default gesture rule.
            sPreviewWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        sPreviewWebView.setBackgroundColor(0x000000);
        sPreviewWebView.addJavascriptInterface(sJsBridge, "VXLJSBridge");
        sPreviewWebView.setWebViewClient(sPreviewWebViewClient);
        sPreviewWebView.setWebChromeClient(sWebChromeClient);

        // Set preview webview timeout
        sMainLoopHandler.postDelayed(sPreviewWebViewTimeoutTask, LOAD_PREV_WEBVIEW_TIMEOUT);

        // this will load the preview url
        sPreviewWebView.loadDataWithBaseURL(sPreviewURL, sPreviewPageData, "text/html", "UTF-8", null);
    }


    private synchronized static void setPendingDisplayAdRequest(Activity activity, long campaignId, VoxelAppDialog.AdListener adListener, Map<String, Object> campaignOverrides) {
        sPendingDisplayAdRequest = new PendingDisplayAdRequestInfo();
        sPendingDisplayAdRequest.activity = activity;
        sPendingDisplayAdRequest.campaignId = campaignId;
        sPendingDisplayAdRequest.adListener = adListener;
        sPendingDisplayAdRequest.campaignOverrides = campaignOverrides;
    }

    private synchronized static void checkPendingDisplayAdRequest() {
        if (sPendingDisplayAdRequest != null) {
            // The pending request is read and cleared inside the class lock so it is re-issued
            // exactly once, even if onPageFinished fires again.
            final PendingDisplayAdRequestInfo pendingRequest = sPendingDisplayAdRequest;
            sPendingDisplayAdRequest = null;
            // Re-issue the pending request from the main loop
            sMainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "There is a pending display ad request, calling it now.");
                    // This goes back through the public entry point. A new thread runs every check
                    // again, including the already-displaying and connectable checks, so the
                    // request may still fail.
                    displayInterstitial(pendingRequest.activity, pendingRequest.campaignId,
                            pendingRequest.adListener, pendingRequest.campaignOverrides);
                }
            });
        }
    }

    // ------------------------------------------------------------------------

    /**
     * The listener for asynchronous latency testing. Upon completion the C++ bridge reports
     * the tested machine.
     */
    private static final JniBridge.LatencyTestListener sLatencyTestListener = new JniBridge.LatencyTestListener() {
        @Override
        public void onLatencyTestCompleted(TestMachine testMachine) {
            LogHelper.d(TAG, "Latency Test Completed");

            JSONArray result = new JSONArray();
            // When the test machine is null, nothing is reported back to JavaScript.
            if (testMachine == null) {
                LogHelper.w(TAG, "Test machine is null.");
            } else {
                try {
                    JSONObject test = new JSONObject();
                    test.put("datacenter", testMachine.getDatacenter());
                    test.put("host", testMachine.getHost());
                    test.put("port", testMachine.getPort());
                    test.put("latency", testMachine.getLatency());
                    result.put(test);
                } catch (JSONException e) {
                    LogHelper.e(TAG, "ERROR creating latency test result JSON.", e);
                    // If building the JSON fails, no result is sent to JavaScript.
                    return;
                }
                sJsBridge.notifyLatencyTestCompleted(result);
            }
        }
    };

    /**
     * Listener for Show event on the WebViewOverlayDialog.
     */
    private static final DialogInterface.OnShowListener sDialogShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            LogHelper.d(TAG, "WebViewOverlayDialog displayed.");

            long campaignId = sWebViewOverlayDialog.getCampaignId();
            JSONObject previewInfo = null;

            // Preview info is used only if it belongs to the campaign this dialog shows. Info for
            // a different campaign is treated as not received.
            if (sPreviewInfoData != null && sPreviewInfoData.campaignId == campaignId) {
                previewInfo = sPreviewInfoData.previewInfo;
            }

            // There are three outcomes. If the info is already here, present now. If the request
            // is still outstanding, mark the campaign and let onPreviewInfoForCampaign present it.
            // If the response came back empty (the waiting id was reset to -1), fail the display
            // and close the dialog.
            if (previewInfo != null) {
                LogHelper.d(TAG, "Preview info for campaign " + campaignId + " already received, calling present()");
                setWaitingToPresent(campaignId, false);
                sJsBridge.setPreviewInfo(previewInfo);
                Map<String, Object> campaignOverrides = sWebViewOverlayDialog.getCampaignOverrides();
                if (campaignOverrides != null) {
                    sJsBridge.overrideCampaignInfo(campaignOverrides);
                }

                JSONObject campaignInfoJson = getCampaignInfoFromPreview(previewInfo);
                PrerollMediaUrls mediaUrls = getPrerollMediaUrls(campaignInfoJson);
                int appOrientation = getAppOrientation(previewInfo);

                sWebViewOverlayDialog.presentAd(mediaUrls, appOrientation);
                sWebViewOverlayDialog.setCampaignInfo(new CampaignInfo(campaignInfoJson));
            } else if (isCampaignWaitingPreviewInfo(campaignId)) {
                LogHelper.d(TAG, "Preview info for campaign " + campaignId + " not recieved yet, will call present once it's received.");
                setWaitingToPresent(campaignId, true);
            } else {
                LogHelper.w(TAG, "Could not load campaing preview info.");

                // Caller should be notified that the campaign display failed
                notifyDisplayFailedOnMainThread(sWebViewOverlayDialog.getAdListener());

                sWebViewOverlayDialog.close();
                setWaitingToPresent(campaignId, false);
            }
        }
    };

    /**
     * Listener for Close event on the WebViewOverlayDialog.
     */
    private static final DialogInterface.OnDismissListener sDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            LogHelper.d(TAG, "WebViewDialog dismissed.");
            sWebViewOverlayDialog = null;
            sNativeViewDialog = null;

            sIsDisplayingAd = false;
            // The state is set to UNLOADED before loadPreviewWebView below so that call builds a
            // fresh WebView. The old instance is blanked only after the delay, and the
            // onPageFinished check against the current WebView ignores that blank load.
            setPreviewWebViewState(WebViewState.UNLOADED);
            // Unload preview webview in 5s
            scheduleToUnloadWebview(sPreviewWebView, UNLOAD_UNUSED_WEBVIEW_DELAY);
            // The static reference and the bridge's reference are dropped right away. From now on,
            // only the delayed unload task holds the old WebView.
            sPreviewWebView = null;
            sJsBridge.setPreviewWebView(null, null);
            unlockOrientation(sActivity);

            // Load a new preview webview
            loadPreviewWebView();
        }
    };

    /**
     * Listens to registered web view events after the page has loaded.
     */
    private static final WebViewClient sPreviewWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView webView, String url) {
            LogHelper.d(TAG, "Preview WebView - onPageFinished.");

            // Callbacks from a WebView that is no longer current are ignored. This covers WebViews
            // scheduled for delayed unload and those replaced after a timeout.
            if (sPreviewWebView == null || sPreviewWebView != webView) {
                // Ignore for old webviews (this case should never happen)
                LogHelper.d(TAG, "Old webview, ignoring.");
            } else {
                // The page finished, so the load timeout is cancelled whether this was a real load
                // or the blank page of an unload.
                sMainLoopHandler.removeCallbacks(sPreviewWebViewTimeoutTask);

                if (getPreviewWebViewState() == WebViewState.LOADING) {
                    LogHelper.d(TAG, "Preview WebView loaded.");

                    setPreviewWebViewState(WebViewState.LOADED);
                    // Pass preview webview instance to the js bridge
                    sJsBridge.setPreviewWebView(sPreviewWebView, sMainLoopHandler);
                    // Check if there were any interstitial requests waiting for preview webview
                    checkPendingDisplayAdRequest();

                } else if (getPreviewWebViewState() == WebViewState.UNLOADING) {
                    LogHelper.d(TAG, "Preview WebView unloaded.");
                    setPreviewWebViewState(WebViewState.UNLOADED);
                    sJsBridge.setPreviewWebView(null, null);

                    // Broadcasting de-initialization waits until both WebViews are unloaded.
                    // Whichever finishes second sends the notice.
                    if (!sIsInitialized) {
                        if (!url.equals("about:blank") && sPreviewWebView != null) {
                            sPreviewWebView.loadUrl("about:blank");
                        }
                        if (sApiWebView == null || getApiWebViewState() == WebViewState.UNLOADED) {
                            LogHelper.d(TAG, "SDK is de-initialized.");
                            notifyConnectivityChanged();
                        }
                    }
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    };

    /**
     * Listens to registered web view events after the page has loaded.
     */
    private static final WebViewClient sApiWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView webView, String url) {
            LogHelper.d(TAG, "API WebView - onPageFinished.");

            if (getApiWebViewState() == WebViewState.LOADING) {
                LogHelper.d(TAG, "API WebView loaded.");
                setApiWebViewState(WebViewState.LOADED);
                sJsBridge.setApiWebView(sApiWebView, sMainLoopHandler);

                // Registration runs on a new thread. It reads device info and calls the bridge off
                // the main thread.
                new Thread(new Runnable() {
                    public void run() {
                        registerClient();
                    }
                }).start();
            } else if (getApiWebViewState() == WebViewState.UNLOADING) {
                LogHelper.d(TAG, "API WebView unloaded.");
                setApiWebViewState(WebViewState.UNLOADED);
                sJsBridge.setApiWebView(null, null);
                sApiWebView = null;
                sIsInitialized = false;

                if (!url.equals("about:blank") && sApiWebView != null) {
                    sApiWebView.loadUrl("about:blank");
                }

                if (sPreviewWebView == null || getPreviewWebViewState() == WebViewState.UNLOADED) {
                    LogHelper.d(TAG, "SDK is de-initialized.");
                    notifyConnectivityChanged();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    };

    /**
     * Handle console.log messasges.
     */
    private static final WebChromeClient sWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            LogHelper.i("JSConsole", cm.message() + " -- Line " + cm.lineNumber() + " of " + cm.sourceId());
            // Returning true marks the console message as handled and routes it to the SDK log.
            return true;
        }
    };

    /**
     * Handle API events emitted from javascript.
     */
    private static JavascriptBridge.ApiWebViewEventListener sJsAPIListener = new JavascriptBridge.ApiWebViewEventListener() {
        @Override
        public void onClientRegistered() {
            LogHelper.d(TAG, "Client Registration Complete");
            // Registration is the point where the SDK counts as initialized. The preview WebView
            // starts loading only after this.
            sIsInitialized = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // After successfully registering the client, establish preview connection
                    loadPreviewWebView();
                    // Notify connectivity change
                    notifyConnectivityChanged();
                }
            }).start();
        }

        @Override
        public void onClientRegisterFailed() {
            LogHelper.d(TAG, "Client Registration Failed");
            notifyConnectivityChanged();
        }

        @Override
        public void onLatencyTestRequest(JSONArray testMachines) {
            LogHelper.d(TAG, "onLatencyTestRequest()");
            if (testMachines == null || testMachines.length() == 0) {
                LogHelper.w(TAG, "onLatencyTestRequest() -  No test machines provided.");
            } else {
                List<TestMachine> machinesList = new ArrayList<>();

                // An entry that fails to parse is logged and skipped, and the remaining machines
                // are still tested.
                for (int i = 0; i < testMachines.length(); i++) {
                    try {
                        JSONObject m = testMachines.getJSONObject(i);
                        machinesList.add(new TestMachine(
                                m.getString("datacenter"),
                                m.getString("host"),
                                m.getInt("port")));
                    } catch (JSONException e) {
                        LogHelper.e(TAG, "JSON error extracting test machines. ", e);
                    }
                }
                sJniBridge.runLatencyTest(machinesList, sLatencyTestListener);
            }
        }

        @Override
        public void onURLForPreview(String previewURL) {
            sPreviewURL = previewURL;
            // Continue loading preview webview
            continueLoadingPreviewWebview();
        }

        @Override
        public void onCampaignPreloadFailed(final long campaignId) {
            LogHelper.d(TAG, "onCampaignPreloadFailed() - ID: " + campaignId);
            final AdFetchListener listener = sAdFetchListener;
            if (listener != null) {
                sMainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFetchFailed(campaignId);
                    }
                });
            }
        }

        @Override
        public void onCampaignPreloaded(final long campaignId, final JSONObject campaignInfo) {
            LogHelper.d(TAG, "onCampaignPreloaded() - ID: " + campaignId);
            final AdFetchListener listener = sAdFetchListener;
            if (listener != null) {
                sMainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdFetched(new CampaignInfo(campaignInfo));
                    }
                });
            }

            // Cache preroll video
            if (campaignInfo != null) {
                PrerollMediaUrls prerollMediaUrls = getPrerollMediaUrls(campaignInfo);
                if (prerollMediaUrls != null) {
                    LogHelper.d(TAG, "Caching preroll video for campaign " + campaignId);
                    cachePrerollVideo(campaignId, prerollMediaUrls.prerollVideo);
                }
            }
        }

        @Override
        public void onPreviewInfoForCampaign(JSONObject previewInfo) {
            LogHelper.d(TAG, "onPreviewInfoForCampaign()");

            if (previewInfo == null) {
                LogHelper.w(TAG, "Received campaign preview info is NULL.");

                // -1 means no campaign is waiting for preview info. A null response only cancels a
                // display that onShow already marked as waiting to present.
                if (sCampaignWaitingPreviewInfo != -1L) {
                    long campaignId = sCampaignWaitingPreviewInfo;
                    setCampaignWaitingPreviewInfo(-1L);

                    if (isWaitingToPresent(campaignId) && sWebViewOverlayDialog != null) {
                        notifyDisplayFailedOnMainThread(sWebViewOverlayDialog.getAdListener());
                        sWebViewOverlayDialog.close();
                        setWaitingToPresent(campaignId, false);
                    }
                }
            } else {
                JSONObject campaignInfoJson;
                long campaignId;
                try {
                    campaignInfoJson = previewInfo.getJSONObject("campaign");
                    // The campaign id is read as an int and stored as a long. It must match the
                    // long id the dialog was created with.
                    campaignId = campaignInfoJson.getInt("campaign_id");
                    sPreviewInfoData = new PreviewInfoData(campaignId, previewInfo);
                    // The waiting id is cleared after parsing succeeds. On a JSON error it is
                    // also cleared and a display already waiting to present is failed.
                    setCampaignWaitingPreviewInfo(-1L);
                } catch (JSONException e) {
                    LogHelper.e(TAG, "ERROR parsing campaign info json.", e);
                    // handled as a missing response
                    onPreviewInfoForCampaign(null);
                    return;
                }

                PrerollMediaUrls prerollMediaUrls = getPrerollMediaUrls(campaignInfoJson);
                if (prerollMediaUrls != null) {
                    LogHelper.d(TAG, "Caching preroll video for campaign " + campaignId);
                    cachePrerollVideo(campaignId, prerollMediaUrls.prerollVideo);
                }

                // Check if there is an interstitial presentation waiting
                if (isWaitingToPresent(campaignId)) {
                    LogHelper.d(TAG, "Present Ad request for campaign " + campaignId +" waiting to be invoked, calling it now.");

                    // The ad is presented only if the open dialog is for this same campaign. Info
                    // that arrives for another campaign is stored but not shown.
                    if (sWebViewOverlayDialog != null && sWebViewOverlayDialog.getCampaignId() == campaignId) {
                        setWaitingToPresent(campaignId, false);

                        sJsBridge.setPreviewInfo(previewInfo);

                        Map<String, Object> campaignOverrides = sWebViewOverlayDialog.getCampaignOverrides();
                        if (campaignOverrides != null) {
                            sJsBridge.overrideCampaignInfo(campaignOverrides);
                        }

                        int appOrientation = getAppOrientation(previewInfo);
                        sWebViewOverlayDialog.presentAd(prerollMediaUrls, appOrientation);
                        sWebViewOverlayDialog.setCampaignInfo(new CampaignInfo(campaignInfoJson));
                    }
                }
            }
        }

        @Override
        public void onConnectable() {
            LogHelper.d(TAG, "Received ONLINE Event.");
            // A broadcast is sent only when the state moves from NOT_CONNECTABLE to CONNECTABLE.
            // The first move from UNDEFINED stays silent because onClientRegistered already
            // broadcasts after registration.
            boolean polarityChanged = sConnectionState == ConnectionState.NOT_CONNECTABLE;
            if (sConnectionState != ConnectionState.CONNECTABLE) {
                sConnectionState = ConnectionState.CONNECTABLE;
            }
            if (polarityChanged) {
                notifyConnectivityChanged();
            }
        }

        @Override
        public void onNotConnectable() {
            LogHelper.d(TAG, "Received OFFLINE Event.");

            // Repeated OFFLINE events do not broadcast again. Only a real change into
            // NOT_CONNECTABLE notifies.
            if (sConnectionState != ConnectionState.NOT_CONNECTABLE) {
                sConnectionState = ConnectionState.NOT_CONNECTABLE;
                notifyConnectivityChanged();
            }
        }
    };

    /**
     * Initialization timeout task. It's used in case loading the SDK API fails.
     */
    private static final Runnable sInitTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // If initialization is not finished after the timeout, notify outside
            if (!sIsInitialized) {
                LogHelper.w(TAG, "Initialization timed out, notify caller.");
                notifyConnectivityChanged();
            }
        }
    };

    /**
     * Preview webview loading timeout task. It's used in case loading the preview page fails.
     */
    private static final Runnable sPreviewWebViewTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (getPreviewWebViewState() == WebViewState.LOADING) {
                LogHelper.w(TAG, "Preview WebView loading timed out.");
                setPreviewWebViewState(WebViewState.UNLOADED);
                // The state is already UNLOADED when this blank load finishes, so onPageFinished
                // takes neither branch. A parked display request stays pending until the next
                // successful load.
                sPreviewWebView.loadUrl("about:blank");
            }
        }
    };

    // ------------------------------------------------------------------------
    // Utility functions
    // ------------------------------------------------------------------------

    private static void downloadPreviewPage() {
        LogHelper.d(TAG, "Download preview page.");
        StringBuilder response = new StringBuilder();
        int httpStatus = IOUtils.fetchURL(sPreviewURL, response);
        if (httpStatus == 200) {
            sPreviewPageData = response.toString();
        } else {
            sPreviewPageData = null;
            LogHelper.w(TAG, "Could not load URL. Http Status: " + httpStatus);
        }
        LogHelper.d(TAG, "Preview page download done.");
    }

    private static void notifyConnectivityChanged() {
        if (sContext != null) {
            Intent intent = new Intent(ACTION_CONNECTIVITY_CHANGED);
            sContext.sendBroadcast(intent);
            // Every connectivity broadcast also cancels the init timeout, so a caller gets at most
            // one timeout notice per initialize. Before doInitialize sets sContext, nothing is
            // sent and the handler is never touched.
            sMainLoopHandler.removeCallbacks(sInitTimeoutTask);
        }
    }

    private static void notifyDisplayFailedOnMainThread(final VoxelAppDialog.AdListener adListener) {
        if (adListener != null) {
            sMainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    adListener.onDisplayFailed();
                }
            });
        }
    }

    private static void lockOrientation() {
        if (sActivity != null) {
            Display display = ((WindowManager) sActivity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();
            int currentOrientation = sActivity.getResources().getConfiguration().orientation;
            // Zero is SCREEN_ORIENTATION_LANDSCAPE, so any orientation other than portrait or
            // landscape locks to landscape.
            int resultOrientation = 0;

            switch (currentOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    // ROTATION_270 in portrait is treated as normal portrait. Only ROTATION_90 and
                    // ROTATION_180 in portrait map to reverse portrait.
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                        resultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        resultOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    // In landscape, ROTATION_0 and ROTATION_90 count as normal landscape, while
                    // ROTATION_180 and ROTATION_270 count as reverse.
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        resultOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        resultOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;
            }

            sActivity.setRequestedOrientation(resultOrientation);
        }
    }

    private static void unlockOrientation(Activity activity) {
        if (sActivity != null) {
            // This restores user-controlled rotation on the activity saved when the display
            // started. The activity passed in is not used.
            sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * State accessors share the class lock so that the main thread and worker threads see each
     * other's updates.
     */
    private static synchronized WebViewState getApiWebViewState() {
        return sApiWebViewState;
    }

    private static synchronized WebViewState getPreviewWebViewState() {
        return sPreviewWebViewState;
    }

    private static synchronized void setApiWebViewState(WebViewState state) {
        LogHelper.d(TAG, "Setting ApiWebViewState = " + state.name());
        sApiWebViewState = state;
    }

    private static synchronized void setPreviewWebViewState(WebViewState state) {
        LogHelper.d(TAG, "Settign PreviewWebViewState = " + state.name());
        sPreviewWebViewState = state;
    }

    /**
     * This maps display rotation to degrees for JavaScript. ROTATION_90 gives 90 and ROTATION_270
     * gives -90, while ROTATION_0 and ROTATION_180 both give 0.
     */
    private static int getCurrentRotationForJS() {
        int result = 0;
        Display display = ((WindowManager) sActivity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();

        if (rotation == Surface.ROTATION_90) {
            result = 90;
        } else if (rotation == Surface.ROTATION_270) {
            result = -90;
        }

        return result;
    }

    private static synchronized void setWaitingToPresent(long campaignId, boolean value) {
        sWaitingToPresentMap.put(campaignId, value);
    }

    private static synchronized boolean isWaitingToPresent(long campaignId) {
        // The containsKey check keeps the unboxing from failing for campaigns that were never
        // recorded. Those count as not waiting.
        return sWaitingToPresentMap.containsKey(campaignId) && sWaitingToPresentMap.get(campaignId);
    }

    private static synchronized void setCampaignWaitingPreviewInfo(long id) {
        sCampaignWaitingPreviewInfo = id;
    }

    private static synchronized boolean isCampaignWaitingPreviewInfo(long id) {
        return sCampaignWaitingPreviewInfo == id;
    }

    /**
     * This returns null when previewInfo has no "campaign" object. Callers must handle null.
     */
    private static JSONObject getCampaignInfoFromPreview(JSONObject previewInfo) {
        JSONObject campaignInfo = null;
        try {
            campaignInfo = previewInfo.getJSONObject("campaign");
        } catch (Exception e) {
            LogHelper.e(TAG, "ERROR: Could not get campaign from preview info.", e);
        }
        return campaignInfo;
    }

    private static int getAppOrientation(JSONObject previewInfo) {
        // The orientation is 0 when the campaign, its "app" object or the "orientation" field is
        // missing.
        int orientation = 0;

        JSONObject campaignInfo = getCampaignInfoFromPreview(previewInfo);
        if (campaignInfo != null && campaignInfo.has("app")) {
            try {
                JSONObject appInfo = campaignInfo.getJSONObject("app");
                if (appInfo.has("orientation")) {
                    orientation = appInfo.getInt("orientation");
                } else {
                    LogHelper.w(TAG, "App orientation not present in received campaign info");
                }
            } catch (JSONException e) {
                LogHelper.e(TAG, "ERROR: Could not retrieve orientation from peview info.", e);
            }
        }

        return orientation;
    }

    private static PrerollMediaUrls getPrerollMediaUrls(JSONObject campaignInfo) {

        // This returns null only when there is no creatives object or the JSON fails to parse.
        // Otherwise an object is returned whose three URLs may each be null.
        if (campaignInfo == null) return null;

        try {
            if (campaignInfo.has("creatives")) {
                String videoUrl = null;
                String landscapeImageUrl = null;
                String portraitImageUrl = null;
                JSONObject creatives = campaignInfo.getJSONObject("creatives");
                JSONObject prerollData;

                if (creatives.has("video_preroll")) {
                    prerollData = creatives.getJSONObject("video_preroll");
                    // The video URL comes from "preview_url" under "video_preroll". Each image URL
                    // comes from "image_url" under its phone orientation.
                    if (prerollData.has("preview_url")) {
                        videoUrl = prerollData.getString("preview_url");
                    }
                }

                if (creatives.has("phone_portrait")) {
                    prerollData = creatives.getJSONObject("phone_portrait");
                    if (prerollData.has("image_url")) {
                        portraitImageUrl = prerollData.getString("image_url");
                    }
                }

                if (creatives.has("phone_landscape")) {
                    prerollData = creatives.getJSONObject("phone_landscape");
                    if (prerollData.has("image_url")) {
                        landscapeImageUrl = prerollData.getString("image_url");
                    }
                }

                PrerollMediaUrls prerollMediaUrls = new PrerollMediaUrls();
                prerollMediaUrls.prerollVideo = videoUrl;
                prerollMediaUrls.portraitImage = portraitImageUrl;
                prerollMediaUrls.landscapeImage = landscapeImageUrl;

                return prerollMediaUrls;
            } else {
                LogHelper.d(TAG, "No creatives element found in the campaign JSON.");
            }
        } catch (JSONException e) {
            LogHelper.e(TAG, "Error parsing campaign info JSON.", e);
        }

        return null;
    }

    private static void cachePrerollVideo(long campaignId, String videoUrl) {
        // The cache is keyed by campaign and URL, so a campaign whose video URL changed is cached
        // again.
        if (videoUrl != null) {
            PrerollVideoCache prerollCache = PrerollVideoCache.getInstance(sContext);
            String localPath = prerollCache.getFilePath(campaignId, videoUrl);
            if (localPath != null) {
                LogHelper.d(TAG, "Video preroll for campaign " + campaignId + " already cached.");
            } else {
                LogHelper.d(TAG, "Video preroll for campaign " + campaignId + " not cached yet, caching it now.");
                prerollCache.cacheFile(campaignId, videoUrl);
            }
        }
    }

    /**
     * Returns a JSON object specifying campaign info overrides.
     */
    private static JSONObject getPreviewInfoOverrideOpts() {
        // This returns null when neither override is set. For example, a datacenter of "eu" with
        // no machine id gives {"opt_session":{"datacenter":"eu"}}. Empty strings count as unset.
        JSONObject opts = null;
        JSONObject opt_session = null;
        try {
            if (sOverrideDatacenter != null && !sOverrideDatacenter.isEmpty()) {
                opt_session = new JSONObject();
                opt_session.put("datacenter", sOverrideDatacenter);
            }

            if (sOverrideMachineId != null && !sOverrideMachineId.isEmpty()) {
                if (opt_session == null) opt_session = new JSONObject();
                opt_session.put("machine_id", sOverrideMachineId);
            }

            if (opt_session != null) {
                opts = new JSONObject();
                opts.put("opt_session", opt_session);
            }
        } catch (JSONException err) {
            // Ignore
        }
        return opts;
    }

    private static void scheduleToUnloadWebview(final WebView webViewToUnload, long delay) {
        // The WebView is passed in and captured so it can be blanked later, after the static field
        // has moved on to a new instance.
        if (sMainLoopHandler != null && webViewToUnload != null) {
            Runnable unloadTask = new Runnable() {
                @Override
                public void run() {
                    if (webViewToUnload != null) {
                        webViewToUnload.loadUrl("about:blank");
                    }
                }
            };

            sMainLoopHandler.postDelayed(unloadTask, delay);
        }
    }

    public static boolean isDeviceSupported() {
        // The device must report armeabi-v7a as its first or second ABI and run API 14 or newer.
        return (REQUIRED_ABI.equals(Build.CPU_ABI) || REQUIRED_ABI.equals(Build.CPU_ABI2))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * !! ONLY FOR INTERNAL TESTS !!
     * <p/>
     * Sets an instance of InternalTester with override values for testing purposes.
     *
     * @param tester The instance with the override values.
     */
    public static void setInternalTester(InternalTester tester) {
        sInternalTester = tester;
        if (sNativeViewDialog != null) {
            // An ad dialog already on screen receives the tester at once. Later dialogs pick it up
            // in doDisplayInterstitial.
            sNativeViewDialog.setInternalTester(tester);
        }
    }

    /**
     * Holds overridable parameters used for testing.
     */
    public static final class InternalTester {
        private boolean authenticated = false;
        private long overrideFirstFrameLatency;

        /**
         * Constructor that takes internal test credentials to enable the usage of the test instance.
         * <p>!! ONLY FOR INTERNAL TESTS !!</p>
         *
         * @param testToken     Internal test token
         * @param testSecretKey Internal test secret key
         */
        public InternalTester(String testToken, String testSecretKey) {
            // A rejected credential pair throws, so a constructed tester is always authenticated.
            // Every override below still checks the flag.
            if (!validateTestCredentials(testToken, testSecretKey)) {
                throw new IllegalArgumentException("Invalid internal tests credential");
            }

            authenticated = true;
        }

        /**
         * Checks if this internal tester is currently registered.
         * <p>!! ONLY FOR INTERNAL TESTS !!</p>
         */
        public boolean isRegistered() {
            // This is true only while the SDK itself is initialized. Overrides can be set
            // beforehand.
            return authenticated && VoxelSDK.sIsInitialized;
        }

        /**
         * Sets an unique machine id for the device.
         * <p>!! ONLY FOR INTERNAL TESTS !!</p>
         */
        public void overrideMachineId(String machineId) {
            // A null machine id or the current value is ignored. A null cannot clear the override;
            // use resetOverrides for that.
            if (authenticated && machineId != null
                    && !machineId.equals(sOverrideMachineId)) {
                LogHelper.d(TAG, "Overriding machine id: " + machineId);
                sOverrideMachineId = machineId;
            }
        }

        /**
         * Overrides the datacenter i.e. video server used for the pre-roll video.
         * <p>!! ONLY FOR INTERNAL TESTS !!</p>
         */
        public void overrideDatacenter(String datacenter) {
            if (authenticated && datacenter != null
                    && !datacenter.equals(sOverrideDatacenter)) {
                LogHelper.d(TAG, "Overriding datacenter: " + datacenter);
                sOverrideDatacenter = datacenter;
            }
        }

        /**
         * Used for testing in localhost environments.
         * <p>!! ONLY FOR INTERNAL TESTS !!</p>
         *
         * @param serverUrl The base server url; the api path is appended to it.
         */
        public void overrideServer(String serverUrl) {
            if (authenticated) {
                // By default the api /sdk3 is used, so allow for testing url to set only the base
                sServerApiUrl = serverUrl + "/sdk3";
            }
        }

        /**
         * Used for testing the init timeout.
         * <p>!! ONLY FOR INTERNAL TESTS !!</p>
         */
        public void overrideInitTimeout(long timeout) {
            if (authenticated) {
                // The new timeout applies only to the next initialize. A timeout already posted
                // keeps its old delay.
                sInitTimeout = timeout;
            }
        }

        /**
         * Sets a first frame latency value to be used in tests.
         * <p>!! ONLY FOR INTERNAL TESTS !!</p>
         */
        public void overrideFirstFrameLatency(long latency) {
            if (authenticated) {
                overrideFirstFrameLatency = latency;
            }
        }

        public long getOverrideFirstFrameLatency() {
            // An unauthenticated tester always reports 0.
            return authenticated? overrideFirstFrameLatency : 0;
        }

        /**
         * Resets ALL overrideable parameters back to their default values.
         * <p>!! ONLY FOR INTERNAL TESTS !!</p>
         */
        public void resetOverrides() {
            if (authenticated) {
                sOverrideDatacenter = null;
                sOverrideMachineId = null;
                // The defaults restored here match the ones deInitialize sets for the server URL
                // and init timeout.
                sServerApiUrl = SERVER_URL + "/sdk3";
                sInitTimeout = INIT_TIMEOUT;
            }
        }

        /**
         * Used for hiding the drawn webview.
         * <p>!! ONLY FOR INTERNAL TESTS !!</p>
         */
        public void hideWebViewLayer() {
            if (authenticated && sMainLoopHandler != null) {
                sMainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sWebViewOverlayDialog != null) {
                            sWebViewOverlayDialog.hide();
                        }
                    }
                });
            }
        }

        /**
         * Used for showing the drawn webview.
         * <p>!! ONLY FOR INTERNAL TESTS !!</p>
         */
        public void showWebViewLayer() {
            if (authenticated && sMainLoopHandler != null) {
                sMainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sWebViewOverlayDialog != null) {
                            sWebViewOverlayDialog.show();
                        }
                    }
                });
            }
        }

        /**
         * Validates the internal tests credential at initialization before returning a valid instance.
         */
        private boolean validateTestCredentials(String testToken, String testSecretKey) {
            return testToken != null && testSecretKey != null
                    && ((testToken.startsWith("TEST_TOKEN_PREFIX_1") && testSecretKey.startsWith("TEST_SECRET_PREFIX_1")) ||
                        (testToken.startsWith("TEST_TOKEN_PREFIX_2") && testSecretKey.startsWith("TEST_SECRET_PREFIX_2")));
        }
    }
}
