/*
 * Connects native code with script running in two WebViews: an API view for client registration,
 * latency tests and preloading, and a preview view that presents an ad session. Outbound methods
 * build a JavaScript call as text and post it to the matching Handler, which runs it with loadUrl
 * and a javascript: URL. Inbound @JavascriptInterface methods receive JSON text from the script,
 * parse it and route each event to whichever listener interface it belongs to. One shared instance
 * holds the views, handlers and listeners, so the setters must run before commands are sent or
 * events can be delivered; a missing view drops the command with a warning, and a missing listener
 * drops the event. Callback function literals embedded in some commands call back into this same
 * object under JS_BRIDGE_LABEL, closing the round trip.
 */
package com.manage.voxel.sdk.bridge;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.manage.voxel.sdk.info.SessionConfig;
import com.manage.voxel.sdk.utils.AnimationUtils;
import com.manage.voxel.sdk.utils.LogHelper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JavaScript bridge object interface that allows JS on web view
 * to communicate with native (Java) environment. This is the actual interface
 * provided to the JS environment via addJavascriptInterface method of the
 * WebView class.
 */
public class JavascriptBridge {

    // Java methods of this class are invoked from JS runtime running on a worker thread.
    // Therefore, while we receive a callback, we need to inform the main (UI) thread to
    // take over. For this, we keep references to two things:
    //
    // (1) Webview, so we can run JS code via its method loadUrl.
    // (2) Handler, to queue up the actual execution of JS code as a runnable
    // posted to the handler's message queue.
    private WebView mApiWebView;
    private Handler mApiWebViewHandler;
    /**
     * Second view and handler pair, used by the session and presentation commands; it is set
     * separately from the API pair, so either view can be absent while the other works.
     */
    private WebView mPreviewWebView;
    private Handler mPreviewWebViewHandler;

    /**
     * Receives the API view's results: onSystemEvent maps client, connectivity, latency-test and
     * preload events onto these methods, while onURLForPreview and onPreviewInfoForCampaign are
     * fed by the callback literals sent with getPreviewURL and getPreviewInfoForCampaign.
     */
    public interface ApiWebViewEventListener {
        public void onClientRegistered();
        public void onClientRegisterFailed();
        public void onURLForPreview(String url);
        public void onPreviewInfoForCampaign(JSONObject info);
        public void onConnectable();
        public void onNotConnectable();
        public void onLatencyTestRequest(JSONArray testMachines);
        /**
         * campaignId is read from the event with getInt and widened to long on the way in.
         */
        public void onCampaignPreloaded(long campaignId, JSONObject campaign);
        public void onCampaignPreloadFailed(long campaignId);
    }

    /**
     * Stored per request by getBestLatencyTestResult; onBestLatencyResult hands the machine id to
     * whichever listener was stored last.
     */
    public interface BestLatencyResultListener {
        public void onBestLatencyResult(long machineId);
    }

    /**
     * Receives the preview view's events: session and interface lifecycle from onSystemEvent,
     * layout and color animations from onInterfaceEvent, and load failure from
     * onCampaignLoadFailed.
     */
    public interface PreviewWebViewEventListener {
        public void onInstallRequested();
        public void onAdClosed();
        public void onCampaignLoadFailed();
        public void onSessionFinished(String finishReason);
        public void onSessionStarted(SessionConfig sconfig, SessionConfig.ProtocolInfo protocolInfo);
        public void onSessionStarting();
        public void onSessionStartFailed();
        /**
         * Both values come from the timer event's data object as longs; neither is range-checked
         * here.
         */
        public void onTimerElapsed(long ticks, long limit);
        /**
         * A null width or height means the event carried no such key; duration is already
         * converted to milliseconds by onInterfaceEvent.
         */
        public void onSizeChanged(Integer width,
                                  Integer height,
                                  long duration,
                                  AnimationUtils.EasingInfo easingInfo,
                                  String label);
        public void onPositionChanged(Integer x,
                                      Integer y,
                                      long duration,
                                      AnimationUtils.EasingInfo easingInfo,
                                      String label);
        public void onBlurStateChanged(boolean isEnabled);
        /**
         * Channels are passed as read from the event with no range check, and alpha is narrowed
         * from the JSON double to float.
         */
        public void onWashChanged(int red,
                                  int green,
                                  int blue,
                                  float alpha,
                                  long duration,
                                  AnimationUtils.EasingInfo easingInfo,
                                  String label);
        public void onBackgroundColorChanged(int red,
                                             int green,
                                             int blue,
                                             float alpha,
                                             long duration,
                                             AnimationUtils.EasingInfo easingInfo,
                                             String label);
        public void onInterstitialDisplayOverride(JSONObject data);
        public void onPrerollStarting();
        public void onPrerollDisplayed();
        public void onPostrollDisplayed();
    }

    /**
     * Only one listener of each kind is kept; a later setListener call replaces the earlier one,
     * and a null listener turns the matching events into no-ops.
     */
    private PreviewWebViewEventListener mPreviewListener;
    private ApiWebViewEventListener mApiListener;
    private BestLatencyResultListener mBestLatencyResultListener;

    // JS callback functions passed along with the JS calls made from Java
    //
    private static final String JS_BEST_LATENCY_TEST_RESULT_CALLBACK =
            "function(result) {VXLJSBridge.onBestLatencyResult(result)}";
    /**
     * Passed as the callback argument of URLforPreview, so the result reaches onURLForPreview
     * without going through JSON.
     */
    private static final String JS_URL_FOR_PREVIEW_CALLBACK =
            "function(previewURL) {VXLJSBridge.onURLForPreview(previewURL)}";
    /**
     * The data-carrying callbacks stringify their argument because the receiving bridge methods
     * take a String and parse it back into a JSONObject.
     */
    private static final String JS_PREVIEW_INFO_FOR_CAMPAIGN_CALLBACK =
            "function(data) {VXLJSBridge.onPreviewInfoForCampaign(JSON.stringify(data))}";
    private static final String JS_ON_SYSTEM_EVENT_CALLBACK =
            "function(data) {VXLJSBridge.onSystemEvent(JSON.stringify(data))}";
    private static final String JS_ON_INTERFACE_EVENT_CALLBACK =
            "function(data) {VXLJSBridge.onInterfaceEvent(JSON.stringify(data))}";

    // JS bridge label when it's injected into the JS runtime of the Web View
    public static final String JS_BRIDGE_LABEL = "VXLJSBridge";

    /**
     * Following are relevant events dispatched from the JS runtime.
     */

    // Client events
    public static final String JS_EVENT_CLIENT_REGISTERED = "VXLClient.didRegisterClient";
    /**
     * These names are compared exactly with the message's event field in onSystemEvent, and each
     * is routed to mApiListener.
     */
    public static final String JS_EVENT_CLIENT_REGISTER_FAILED = "VXLClient.didFailToRegisterClient";
    public static final String JS_EVENT_OFFLINE = "VXLClient.didGoOffline";
    public static final String JS_EVENT_ONLINE = "VXLClient.didComeOnline";
    public static final String JS_EVENT_LATENCY_TEST_REQUEST = "VXLClient.latencyTestRequest";
    public static final String JS_EVENT_CAMPAIGN_PRELOADED = "VXLClient.didPreloadCampaign";
    public static final String JS_EVENT_CAMPAIGN_PRELOAD_FAIL = "VXLClient.didFailToPreloadCampaign";

    // Interface and session events
    public static final String JS_EVENT_INTERSTITIAL_DISPLAY_OVERRIDE = "Interface.displayInterstitialOverride";
    /**
     * Also matched in onSystemEvent but routed to mPreviewListener; the session-started, finished
     * and timer-tick events additionally need a data object.
     */
    public static final String JS_EVENT_PREROLL_STARTING = "Interface.willShowPreroll";
    public static final String JS_EVENT_PREROLL_DISPLAYED = "Interface.didShowPreroll";
    public static final String JS_EVENT_SESSION_STARTING = "Interface.willPlay";
    public static final String JS_EVENT_SESSION_STARTED = "Session.sessionDidStart";
    public static final String JS_EVENT_SESSION_FINISHED = "Interface.didPlay";
    public static final String JS_EVENT_SESSION_FAILED_TO_START = "Session.sessionDidFailStart";
    public static final String JS_EVENT_TIMER_TICK = "Session.timerDidTick";
    public static final String JS_EVENT_AD_CLOSE = "Interface.didClose";
    public static final String JS_EVENT_INSTALL_REQUEST = "Interface.willInstall";
    public static final String JS_EVENT_POSTROLL_DISPLAYED = "Interface.didShowPostroll";

    private static final String TAG = JavascriptBridge.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call and never replaced, so every caller shares the
     * same views, handlers and listeners.
     */
    private static JavascriptBridge sInstance = null;

    /**
     * Returns the singleton instance for this class.
     * @return singleton instance.
     */
    public static synchronized JavascriptBridge getInstance() {
        // The method is synchronized, so two threads calling it together cannot both see null and
        // create two instances.
        if (sInstance == null) {
            sInstance = new JavascriptBridge();
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain the bridge.
     */
    private JavascriptBridge() {
    }

    /**
     * Must be called before any API-view command; loadUrl later runs on whatever thread this
     * handler's looper belongs to.
     */
    public void setApiWebView(WebView webView, Handler handler) {
        mApiWebView = webView;
        mApiWebViewHandler = handler;
    }

    public void setPreviewWebView(WebView webView, Handler handler) {
        mPreviewWebView = webView;
        mPreviewWebViewHandler = handler;
    }

    /**
     * Overloaded by parameter type; an object implementing both listener interfaces would need a
     * cast to pick one overload.
     */
    public void setListener(ApiWebViewEventListener listener) {
        mApiListener = listener;
    }

    public void setListener(PreviewWebViewEventListener listener) {
        mPreviewListener = listener;
    }

    /**
     * Injects the JS code to the script runtime of the webview that will be
     * used to subscribe to system events from the SDK.
     */
    public void subscribeToAPIEvents() {
        // Only the system-event callback is passed, so the API view delivers its events to
        // onSystemEvent and never to onInterfaceEvent.
        String injectScript = "vxl.bridge.subscribeToEvents(" + JS_ON_SYSTEM_EVENT_CALLBACK + ")";
        executeJavascriptStatement(mApiWebView, injectScript, mApiWebViewHandler);
    }

    public void registerClient(final String token,
                               final String secretKey,
                               final JSONObject deviceInfo,
                               final JSONObject envInfo) {
        // Token and key are wrapped in single quotes while the two JSON objects are inserted as
        // object literals, e.g. token abc gives vxl.bridge.registerClient('abc', ...); deviceInfo
        // and envInfo must be non-null since toString is called on them.
        String registrationScript = "vxl.bridge.registerClient('" + token + "', '" + secretKey + "', " +
                deviceInfo.toString() + ", " + envInfo.toString() + ")";
        // The outcome returns later as a didRegisterClient or didFailToRegisterClient system
        // event.
        executeJavascriptStatement(mApiWebView, registrationScript, mApiWebViewHandler);
    }

    public void getPreviewURL() {
        // No value is returned here; the URL arrives asynchronously through onURLForPreview.
        String previewCommand = "vxl.bridge.URLforPreview(" + JS_URL_FOR_PREVIEW_CALLBACK + ")";
        executeJavascriptStatement(mApiWebView, previewCommand, mApiWebViewHandler);
    }

    public void preloadCampaignWithId(final long campaignId) {
        // The id is spliced in as a decimal number literal; the result comes back as a
        // didPreloadCampaign or didFailToPreloadCampaign system event.
        String preloadScript = "vxl.bridge.preloadCampaignWithId(" + campaignId + ")";
        executeJavascriptStatement(mApiWebView, preloadScript, mApiWebViewHandler);
    }

    public void getPreviewInfoForCampaign(long campaignId, JSONObject opts) {
        LogHelper.d(TAG, "getPreviewInfoForCampaign - opts: " + (opts == null ? "null" : opts.toString()));
        // With opts null, the two-argument previewInfoForCampaign is called; otherwise
        // previewInfoForCampaignOpts receives the options between id and callback, e.g. id 42 with
        // {"a":1} gives previewInfoForCampaignOpts(42,{"a":1},function(data) {...}).
        String command = opts == null ?
                "vxl.bridge.previewInfoForCampaign(" + campaignId + ", " + JS_PREVIEW_INFO_FOR_CAMPAIGN_CALLBACK + ")" :
                "vxl.bridge.previewInfoForCampaignOpts(" + campaignId + "," + opts.toString() + "," +
                JS_PREVIEW_INFO_FOR_CAMPAIGN_CALLBACK + ")";
        executeJavascriptStatement(mApiWebView, command, mApiWebViewHandler);
    }

    public void notifyLatencyTestCompleted(JSONArray latencies) {
        // A null list is replaced by an empty array literal, so the script always receives an
        // array, e.g. notifyLatencyTestCompleted([]).
        String command = "vxl.bridge.notifyLatencyTestCompleted(" +
                ((latencies != null) ? latencies.toString() : new JSONArray().toString()) + ")";
        executeJavascriptStatement(mApiWebView, command, mApiWebViewHandler);
    }

    public void getBestLatencyTestResult(BestLatencyResultListener listener) {
        // Stored before the command is posted, so the callback, which can only follow the posted
        // script, finds it; a second request before the first answer replaces the earlier
        // listener.
        mBestLatencyResultListener = listener;
        String command = "vxl.bridge.getBestLatency(" + JS_BEST_LATENCY_TEST_RESULT_CALLBACK + ")";
        executeJavascriptStatement(mApiWebView, command, mApiWebViewHandler);
    }

    public void subscribeToAdEventsAndShowAd() {
        // Two statements in one URL: both the system and interface callbacks are subscribed before
        // present runs, so events raised while presenting already have a receiver.
        String command = "vxl.bridge.subscribeToEvents(" + JS_ON_SYSTEM_EVENT_CALLBACK +
                "," + JS_ON_INTERFACE_EVENT_CALLBACK + ");vxl.bridge.present()";
        executeJavascriptStatement(mPreviewWebView, command, mPreviewWebViewHandler);
    }

    public void setCampaignInfo(JSONObject campaignInfo) {
        // campaignInfo must be non-null, as its toString is spliced into the command.
        String command = "vxl.bridge.setCampaignJSON(" + campaignInfo.toString() + ")";
        executeJavascriptStatement(mPreviewWebView, command, mPreviewWebViewHandler);
    }

    public void setPreviewInfo(JSONObject info) {
        String command = "vxl.bridge.setPreviewInfo(" + info.toString() + ")";
        executeJavascriptStatement(mPreviewWebView, command, mPreviewWebViewHandler);
    }

    public void overrideCampaignInfo(Map<String, Object> newValues) {
        // A null or empty map, or one that cannot be converted, yields null and no command is
        // sent.
        String overrideJsonStr = createCampaignOverrideJsonStr(newValues);
        if (overrideJsonStr != null) {
            String command = "vxl.bridge.overrideCampaignData(" + overrideJsonStr + ")";
            executeJavascriptStatement(mPreviewWebView, command, mPreviewWebViewHandler);
        }
    }

    public void overrideDeviceOrientation(int deviceOrientation) {
        // The orientation value is passed through as an integer literal without mapping.
        String command = "vxl.bridge.overrideDeviceOrientation(" + deviceOrientation + ")";
        executeJavascriptStatement(mPreviewWebView, command, mPreviewWebViewHandler);
    }

    public void notifyFirstFrameReceived() {
        String command = "vxl.bridge.didReceiveFirstFrame()";
        executeJavascriptStatement(mPreviewWebView, command, mPreviewWebViewHandler);
    }

    /**
     * Same notification as the no-argument overload, with the delay passed as a number literal,
     * e.g. 120 gives didReceiveFirstFrame(120).
     */
    public void notifyFirstFrameReceived(long delayMillis) {
        String command = "vxl.bridge.didReceiveFirstFrame(" + delayMillis + ")";
        executeJavascriptStatement(mPreviewWebView, command, mPreviewWebViewHandler);
    }

    public void notifyStartingAnim(String animLabel) {
        // A null label sends nothing; JSONObject.quote turns the label into a quoted, escaped JS
        // string, e.g. fade becomes "fade".
        if (animLabel != null) {
            LogHelper.d(TAG, "Notifying JS of animation start: " + animLabel);
            String command = "vxl.bridge.willStartAnimation(" + JSONObject.quote(animLabel) + ")";
            executeJavascriptStatement(mPreviewWebView, command, mPreviewWebViewHandler);
        }
    }

    public void notifyAnimFinished(String animLabel) {
        // Mirrors notifyStartingAnim: a null label sends nothing and the label is quoted the same
        // way.
        if (animLabel != null) {
            LogHelper.d(TAG, "Notifying JS of animation finished: " + animLabel);
            String command = "vxl.bridge.animationFinished(" + JSONObject.quote(animLabel) + ")";
            executeJavascriptStatement(mPreviewWebView, command, mPreviewWebViewHandler);
        }
    }

    public void stopSessionPlay() {
        String command = "vxl.bridge.advanceFromGameplay()";
        executeJavascriptStatement(mPreviewWebView, command, mPreviewWebViewHandler);
    }

    public void dismissInterstitial() {
        String command = "vxl.bridge.dismissInterstitial()";
        executeJavascriptStatement(mPreviewWebView, command, mPreviewWebViewHandler);
    }

    public void reportSessionMetrics(JSONObject sessionTimes) {
        // A null metrics object sends nothing.
        if (sessionTimes != null) {
            String command = "vxl.bridge.reportSessionStats(" + sessionTimes.toString() + ")";
            executeJavascriptStatement(mPreviewWebView, command, mApiWebViewHandler);
        }
    }

    /**
     * Method executes the given script by using the <code>loadUrl</code> method of the webview
     * passed, posting the execution through the given handler. Currently,
     * any invocation of the methods annotated with {@link android.webkit.JavascriptInterface} happens on
     * a worker thread. Therefore, when the callback method of this class is called by JS, if we need
     * to dispatch certain intent to the SDK (such as client registration, preview request, etc.), we
     * would need to inject these commands to the script runtime of the web view. The execution is
     * diverted through the {@link android.os.Handler} object kept as part of this object.
     *
     * @param webView the webview whose script runtime we'd like to execute JS code.
     * @param jsStatement the javascript code we'd like to run on the given web view.
     * @param handler the handler object the execution is posted to.
     */
    private void executeJavascriptStatement(final WebView webView,
                                            final String jsStatement,
                                            Handler handler) {
        // There is no queue: a statement issued before the relevant view is set is logged and
        // lost.
        if (webView == null) {
            LogHelper.w(TAG, "WebView is not set. Cannot execute JS statement.");
        } else {
            // The runnable captures the view and statement passed at call time, so replacing the
            // view with a setter afterwards does not redirect an already posted statement.
            final Runnable executionRunnable = new Runnable() {
                @Override
                public void run() {
                    // The javascript: scheme makes loadUrl evaluate the text in the current page
                    // instead of navigating, e.g. vxl.bridge.present() is loaded as
                    // javascript:vxl.bridge.present().
                    webView.loadUrl("javascript:" + jsStatement);
                }
            };
            // post returns at once; statements posted to the same handler run in the order they
            // were posted.
            handler.post(executionRunnable);
        }
    }

    /**
     * Given the new values for the specific keys in campaign data,
     * builds a JSON message to be consumed by the caller. The JSON data is
     * in the format {key:value,...}
     *
     * @param newValues the map that contains the new values for keys in the campaign data.
     * @return the string representation of the JSON message containing the keys and their new values.
     */
    private String createCampaignOverrideJsonStr(Map<String, Object> newValues) {
        // Stays null for a null or empty map, which tells overrideCampaignInfo to skip sending.
        String overrideJsonStr = null;
        if (newValues != null && newValues.size() != 0) {
            JSONObject dataJson = new JSONObject();
            try {
                for (Map.Entry<String, Object> pair : newValues.entrySet()) {
                    // If put throws, the partly built object is discarded and null is returned, so
                    // no partial override reaches the script.
                    dataJson.put(pair.getKey(), pair.getValue());
                }
            } catch (JSONException exp) {
                LogHelper.e(TAG, "Error creating override campaign json.", exp);
                return null;
            }
            // toString produces the compact form, e.g. a map of speed to 2 gives {"speed":2}.
            overrideJsonStr = dataJson.toString();
        }
        return overrideJsonStr;
    }

    // JS bridge - execution time callback functions
    //
    @JavascriptInterface
    public void onURLForPreview(String preview) {
        // Reached through the callback literal sent by getPreviewURL; it runs on the thread that
        // delivers JavascriptInterface calls, so the listener itself must switch threads if it
        // touches UI.
        if (mApiListener != null) {
            mApiListener.onURLForPreview(preview);
        }
    }

    @JavascriptInterface
    public void onPreviewInfoForCampaign(String info) {
        if (mApiListener != null) {
            // Empty text and the strings null and undefined are all reported to the listener as a
            // null info, e.g. a script value of null stringifies to the text null.
            if (info == null || info.isEmpty() || info.equals("null") || info.equals("undefined")) {
                mApiListener.onPreviewInfoForCampaign(null);
            } else {
                try {
                    JSONObject msgObj = new JSONObject(info);
                    mApiListener.onPreviewInfoForCampaign(msgObj);
                } catch (JSONException exp) {
                    // Malformed JSON is only logged; unlike the null case, the listener is not
                    // called at all.
                    LogHelper.e(TAG, "Invalid JSON format received from JS: " + info);
                }
            }
        }
    }

    @JavascriptInterface
    public void onSystemEvent(String event) {
        // Null or undefined events are warned about and ignored; any other unparsable text is
        // caught below.
        if (event == null || event.equals("undefined")) {
            LogHelper.w(TAG, "Undefined system event received from JS");
        } else {
            try {
                JSONObject msgObj = new JSONObject(event);
                // Messages without an event key are logged and dropped.
                if (!msgObj.has("event")) {
                    LogHelper.e(TAG, "System event received from JS doesn't have 'event' field.");
                } else {
                    String eventType = msgObj.getString("event");
                    LogHelper.d(TAG, "[JS] System Event received: " + eventType);
                    // Events are matched by exact string equality in this chain; any unmatched
                    // name falls through to the unknown-event warning at the end.
                    if (eventType.equals(JS_EVENT_CLIENT_REGISTERED)) {
                        if (mApiListener != null) {
                            mApiListener.onClientRegistered();
                        }
                    } else if (eventType.equals(JS_EVENT_CLIENT_REGISTER_FAILED)) {
                        if (mApiListener != null) {
                            mApiListener.onClientRegisterFailed();
                        }
                    } else if (eventType.equals(JS_EVENT_ONLINE)) {
                        if (mApiListener != null) {
                            mApiListener.onConnectable();
                        }
                    } else if (eventType.equals(JS_EVENT_OFFLINE)) {
                        if (mApiListener != null) {
                            mApiListener.onNotConnectable();
                        }
                    } else if (eventType.equals(JS_EVENT_LATENCY_TEST_REQUEST)) {
                        // A latency request without data is silently ignored; with data,
                        // testMachines must be present or the exception handler below drops the
                        // event.
                        if (msgObj.has("data")) {
                            JSONObject data = msgObj.getJSONObject("data");
                            if (mApiListener != null) {
                                mApiListener.onLatencyTestRequest(data.getJSONArray("testMachines"));
                            }
                        }
                    } else if (eventType.equals(JS_EVENT_CAMPAIGN_PRELOADED)) {
                        // Unlike the latency branch, data is required here and is read before the
                        // listener check, so a missing field is logged even when no listener is
                        // set.
                        JSONObject data = msgObj.getJSONObject("data");
                        if (mApiListener != null) {
                            mApiListener.onCampaignPreloaded(data.getInt("campaignId"), data.getJSONObject("campaign"));
                        }
                    } else if (eventType.equals(JS_EVENT_CAMPAIGN_PRELOAD_FAIL)) {
                        JSONObject data = msgObj.getJSONObject("data");
                        if (mApiListener != null) {
                            mApiListener.onCampaignPreloadFailed(data.getInt("campaignId"));
                        }
                    } else if (eventType.equals(JS_EVENT_INTERSTITIAL_DISPLAY_OVERRIDE)) {
                        if (mPreviewListener != null) {
                            mPreviewListener.onInterstitialDisplayOverride(msgObj.getJSONObject("data"));
                        }
                    } else if (eventType.equals(JS_EVENT_PREROLL_STARTING)) {
                        if (mPreviewListener != null) {
                            mPreviewListener.onPrerollStarting();
                        }
                    } else if (eventType.equals(JS_EVENT_PREROLL_DISPLAYED)) {
                        if (mPreviewListener != null) {
                            mPreviewListener.onPrerollDisplayed();
                        }
                    } else if (eventType.equals(JS_EVENT_SESSION_STARTING)) {
                        if (mPreviewListener != null) {
                            mPreviewListener.onSessionStarting();
                        }
                    } else if (eventType.equals(JS_EVENT_SESSION_STARTED)) {
                        // A missing data object is logged here explicitly instead of through the
                        // exception handler.
                        if (!msgObj.has("data")) {
                            LogHelper.e(TAG, "Event missing data field");
                        } else {
                            JSONObject data = msgObj.getJSONObject("data");
                            if (mPreviewListener != null) {
                                // SessionConfig is built only when a listener exists, so no
                                // parsing work is done otherwise.
                                SessionConfig sessionConfig = new SessionConfig(data);
                                SessionConfig.ProtocolInfo protocolInfo;
                                // Without protocolOptions a ProtocolInfo is still built from null,
                                // so the listener always receives a non-null ProtocolInfo object.
                                if (data.has("protocolOptions")) {
                                    protocolInfo = new SessionConfig.ProtocolInfo(data.getJSONObject("protocolOptions"));
                                } else {
                                    protocolInfo = new SessionConfig.ProtocolInfo(null);
                                }
                                mPreviewListener.onSessionStarted(sessionConfig, protocolInfo);
                            }
                        }
                    } else if (eventType.equals(JS_EVENT_SESSION_FINISHED)) {
                        if (mPreviewListener != null) {
                            JSONObject data = msgObj.getJSONObject("data");
                            // finishReason is required; if it is absent, getString throws and the
                            // event is dropped by the handler below.
                            mPreviewListener.onSessionFinished(data.getString("finishReason"));
                        }
                    } else if (eventType.equals(JS_EVENT_SESSION_FAILED_TO_START)) {
                        if (mPreviewListener != null) {
                            mPreviewListener.onSessionStartFailed();
                        }
                    } else if (eventType.equals(JS_EVENT_POSTROLL_DISPLAYED)) {
                        if (mPreviewListener != null) {
                            mPreviewListener.onPostrollDisplayed();
                        }
                    } else if (eventType.equals(JS_EVENT_TIMER_TICK)) {
                        if (mPreviewListener != null) {
                            JSONObject data = msgObj.getJSONObject("data");
                            mPreviewListener.onTimerElapsed(data.getLong("ticks"), data.getLong("limit"));
                        }

                    } else if (eventType.equals(JS_EVENT_INSTALL_REQUEST)) {
                        if (mPreviewListener != null) {
                            mPreviewListener.onInstallRequested();
                        }
                    } else if (eventType.equals(JS_EVENT_AD_CLOSE)) {
                        if (mPreviewListener != null) {
                            mPreviewListener.onAdClosed();
                        }
                    } else {
                        LogHelper.w(TAG, "Unknown event received from JS: " + eventType);
                    }
                }
            } catch (JSONException exp) {
                // Any JSONException in the chain, including a missing required field, ends up here
                // and the whole event is dropped.
                LogHelper.e(TAG, "Invalid JSON format received from JS: " + event);
            }
        }
    }

    @JavascriptInterface
    public void onBestLatencyResult(long machineID) {
        // The stored listener is not cleared after use; with none stored, the result is discarded.
        if (mBestLatencyResultListener != null) {
            mBestLatencyResultListener.onBestLatencyResult(machineID);
        }
    }

    @JavascriptInterface
    public void onCampaignLoadFailed() {
        // Takes no data from the script; it is forwarded only when a preview listener is set.
        if (mPreviewListener != null) {
            mPreviewListener.onCampaignLoadFailed();
        }
    }

    @JavascriptInterface
    public void onInterfaceEvent(String event) {
        // The type field is required; if it is missing, getString throws and the event is only
        // logged.
        try {
            JSONObject msgObj = new JSONObject(event);
            String type = msgObj.getString("type");
            LogHelper.d(TAG, "[JS] Interface Event received: " + type);
            if (type.equals("position")) {
                if (mPreviewListener != null) {
                    // Boxed so that an absent key becomes null rather than 0 when passed to the
                    // listener.
                    Integer x = null, y = null;
                    if (msgObj.has("x")) {
                        x = msgObj.getInt("x");
                    }
                    if (msgObj.has("y")) {
                        y = msgObj.getInt("y");
                    }
                    // The script's duration is multiplied by 1000 and truncated below, e.g. 0.25
                    // becomes 250 and 1.2345 becomes 1234; without the key it stays 0.
                    double duration = 0;
                    if (msgObj.has("duration")) {
                        duration = msgObj.getDouble("duration");
                    }
                    AnimationUtils.EasingInfo easingInfo = null;
                    if (msgObj.has("easing")) {
                        // easing must be an object when present; otherwise getJSONObject throws
                        // and the whole event is dropped.
                        easingInfo = getEasingInfo(msgObj.getJSONObject("easing"));
                    }
                    String label = null;
                    if (msgObj.has("label")) {
                        label = msgObj.getString("label");
                    }
                    mPreviewListener.onPositionChanged(x, y, (long)(duration*1000), easingInfo, label);
                }
            } else if (type.equals("size")) {
                if (mPreviewListener != null) {
                    // Same parsing as the position branch, with width and height in place of x and
                    // y.
                    Integer width = null, height = null;
                    if (msgObj.has("width")) {
                        width = msgObj.getInt("width");
                    }
                    if (msgObj.has("height")) {
                        height = msgObj.getInt("height");
                    }
                    double duration = 0;
                    if (msgObj.has("duration")) {
                        duration = msgObj.getDouble("duration");
                    }
                    AnimationUtils.EasingInfo easingInfo = null;
                    if (msgObj.has("easing")) {
                        easingInfo = getEasingInfo(msgObj.getJSONObject("easing"));
                    }
                    String label = null;
                    if (msgObj.has("label")) {
                        label = msgObj.getString("label");
                    }
                    mPreviewListener.onSizeChanged(width, height, (long)(duration*1000), easingInfo, label);
                }
            } else if (type.equals("blur")) {
                if (mPreviewListener != null) {
                    // A missing enabled key counts as disabled.
                    boolean blurEnabled = (msgObj.has("enabled") && msgObj.getBoolean("enabled"));
                    mPreviewListener.onBlurStateChanged(blurEnabled);
                }
            } else if (type.equals("wash") || type.equals("backgroundColor")) {
                if (mPreviewListener != null) {
                    // Unlike the other branches, the color channels and alpha are required; a
                    // missing one throws and the event is dropped.
                    int red = msgObj.getInt("red");
                    int green = msgObj.getInt("green");
                    int blue = msgObj.getInt("blue");
                    double alpha = msgObj.getDouble("alpha");
                    double duration = 0;
                    if (msgObj.has("duration")) {
                        duration = msgObj.getDouble("duration");
                    }
                    AnimationUtils.EasingInfo easingInfo = null;
                    if (msgObj.has("easing")) {
                        easingInfo = getEasingInfo(msgObj.getJSONObject("easing"));
                    }
                    String label = null;
                    if (msgObj.has("label")) {
                        label = msgObj.getString("label");
                    }
                    // Both event types share one parsing path; only the listener method differs.
                    if (type.equals("wash")) {
                        mPreviewListener.onWashChanged(red, green, blue, (float) alpha, (long)(duration*1000), easingInfo, label);
                    } else {
                        mPreviewListener.onBackgroundColorChanged(red, green, blue, (float) alpha, (long)(duration*1000), easingInfo, label);
                    }
                }
            } else {
                // Unknown interface types are warned about and otherwise ignored.
                LogHelper.w(TAG, "Interface event type not handled: " + type);
            }
        } catch (JSONException exp) {
            LogHelper.e(TAG, "Invalid JSON format received from JS: " + event);
        }

    }

    /**
     * type is required, while factor and tension are optional and otherwise keep whatever
     * EasingInfo sets; any parse failure returns null, so the caller still sends its event, just
     * without easing.
     */
    private AnimationUtils.EasingInfo getEasingInfo(JSONObject easingJson) {
        if (easingJson == null) {
            return null;
        }
        AnimationUtils.EasingInfo easingInfo;
        try {
            String type = easingJson.getString("type");
            easingInfo = new AnimationUtils.EasingInfo(type);
            if (easingJson.has("factor")) {
                // Both optional values are read as doubles and narrowed to float.
                easingInfo.factor = (float) easingJson.getDouble("factor");
            }
            if (easingJson.has("tension")) {
                easingInfo.tension = (float) easingJson.getDouble("tension");
            }
        } catch (JSONException e) {
            LogHelper.e(TAG, "Could not parse easing JSON structure.", e);
            easingInfo = null;
        }
        return easingInfo;
    }
}
