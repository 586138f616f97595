// Stand-in for the MRAID renderer of the Manage SDK (ad renderer, not rebuilt): a WebView that
// loads the creative with a small window.mraid object, and turns its calls and its links into
// MraidViewListener and MraidNativeFeatureListener callbacks.
package com.manage.managesdk.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.manage.managesdk.view.AdWebView;

import java.util.Arrays;
import java.util.List;

/**
 * A WebView that runs one MRAID creative. buildPage puts a window.mraid script ahead of the
 * content, the page calls the Java Bridge, and each call becomes a listener callback on the main
 * thread.
 */
public class MraidView extends AdWebView {
    private static final String TAG = "MANAGE." + MraidView.class.getSimpleName();

    /**
     * Name of the Java object the script below calls.
     */
    private static final String BRIDGE_NAME = "mngMraidBridge";

    /**
     * window.mraid for the creative: state, viewability and events are kept in the page; actions
     * go to the bridge object.
     */
    private static final String MRAID_SCRIPT = "<script>(function(){"
            + "if(window.mraid){return;}"
            + "var b=window." + BRIDGE_NAME + ",state='loading',viewable=false,listeners={},"
            + "expandProps={width:-1,height:-1,useCustomClose:false,isModal:true},"
            + "orientProps={allowOrientationChange:true,forceOrientation:'none'},resizeProps={};"
            + "function fire(e,args){var l=listeners[e]||[];for(var i=0;i<l.length;i++){"
            + "try{l[i].apply(null,args||[]);}catch(x){}}}"
            + "var features=" + "%FEATURES%" + ";"
            + "window.mraid={"
            + "getVersion:function(){return '2.0';},"
            + "getState:function(){return state;},"
            + "isViewable:function(){return viewable;},"
            + "getPlacementType:function(){return 'interstitial';},"
            + "supports:function(f){return features.indexOf(f)>=0;},"
            + "addEventListener:function(e,f){(listeners[e]=listeners[e]||[]).push(f);},"
            + "removeEventListener:function(e,f){var l=listeners[e]||[];"
            + "if(!f){listeners[e]=[];return;}var i=l.indexOf(f);if(i>=0){l.splice(i,1);}},"
            + "open:function(u){b.open(String(u));},"
            + "close:function(){b.close();},"
            + "expand:function(){b.expand();},"
            + "resize:function(){b.resize(resizeProps.width|0,resizeProps.height|0,"
            + "resizeProps.offsetX|0,resizeProps.offsetY|0);},"
            + "useCustomClose:function(c){expandProps.useCustomClose=!!c;},"
            + "getExpandProperties:function(){return expandProps;},"
            + "setExpandProperties:function(p){for(var k in p){expandProps[k]=p[k];}},"
            + "getOrientationProperties:function(){return orientProps;},"
            + "setOrientationProperties:function(p){for(var k in p){orientProps[k]=p[k];}},"
            + "getResizeProperties:function(){return resizeProps;},"
            + "setResizeProperties:function(p){resizeProps=p;},"
            + "getScreenSize:function(){return {width:screen.width,height:screen.height};},"
            + "getMaxSize:function(){return {width:window.innerWidth,height:window.innerHeight};},"
            + "getCurrentPosition:function(){return {x:0,y:0,width:window.innerWidth,height:window.innerHeight};},"
            + "getDefaultPosition:function(){return {x:0,y:0,width:window.innerWidth,height:window.innerHeight};},"
            + "playVideo:function(u){b.playVideo(String(u));},"
            + "storePicture:function(u){b.storePicture(String(u));},"
            + "createCalendarEvent:function(p){b.createCalendarEvent(JSON.stringify(p));},"
            + "_setState:function(s){if(s!==state){state=s;fire('stateChange',[s]);}},"
            + "_setViewable:function(v){if(v!==viewable){viewable=v;fire('viewableChange',[v]);}},"
            + "_error:function(m,a){fire('error',[m,a]);},"
            + "_ready:function(){state='default';fire('ready');}"
            + "};})();</script>";

    /**
     * These values are fixed at construction. The constructor replaces null content and null
     * features with empty ones, so neither field is ever null.
     */
    private final String baseUrl;
    private final String content;
    private final List<String> supportedNativeFeatures;
    private final MraidViewListener listener;
    private final MraidNativeFeatureListener nativeFeatureListener;
    /**
     * Bridge calls are posted here because the page calls the bridge on a WebView thread, while
     * the listeners and the WebView expect the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * isLoaded turns true at the first page finish; from then on every navigation counts as a
     * click. isClosed turns true in setClosed and silences later close calls from the page.
     */
    private boolean isLoaded;
    private boolean isClosed;

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    public MraidView(Context context, String baseUrl, String content, String[] supportedNativeFeatures,
            MraidViewListener listener, MraidNativeFeatureListener nativeFeatureListener) {
        super(context);
        this.baseUrl = baseUrl;
        this.content = content == null ? "" : content;
        this.supportedNativeFeatures = supportedNativeFeatures == null
                ? Arrays.<String>asList() : Arrays.asList(supportedNativeFeatures);
        this.listener = listener;
        this.nativeFeatureListener = nativeFeatureListener;

        // The script reads this object into its local b once, when it runs at page load, and sends
        // every action through it.
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        setWebViewClient(new MraidWebViewClient());
    }

    /**
     * Loads the creative with window.mraid put in front of it. mraidViewLoaded follows once the
     * page has finished loading.
     */
    public void load() {
        // The base URL resolves the creative's relative links. No history URL is given.
        loadDataWithBaseURL(baseUrl, buildPage(), "text/html", "UTF-8", null);
    }

    /**
     * Tells the creative it is now on screen.
     */
    public void setShown() {
        // The script fires viewableChange only when the value actually changes, so calling this
        // again sends no second event.
        runScript("mraid._setViewable(true);");
    }

    /**
     * Tells the creative it is gone; later close calls are ignored.
     */
    public void setClosed() {
        // The flag is set before the script runs, so a close the creative sends in reply to the
        // hidden state is dropped in close().
        isClosed = true;
        runScript("mraid._setViewable(false);mraid._setState('hidden');");
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean supportsNativeFeature(String feature) {
        return supportedNativeFeatures.contains(feature);
    }

    /**
     * Turns the feature names into a JavaScript array literal that replaces %FEATURES% in the
     * script. The script then goes right after the first <head> tag, or in front of everything
     * when there is none. Example: features tel and sms give ['tel','sms'].
     */
    String buildPage() {
        StringBuilder features = new StringBuilder("[");
        for (String feature : supportedNativeFeatures) {
            // A length above 1 means an item already follows the opening bracket, so commas appear
            // only between items.
            if (features.length() > 1) {
                features.append(',');
            }
            // Single quotes are removed from a name so that it cannot end its quoted string early;
            // a'b becomes 'ab'.
            features.append('\'').append(feature.replace("'", "")).append('\'');
        }
        features.append(']');
        String script = MRAID_SCRIPT.replace("%FEATURES%", features.toString());

        // The creative may itself load "mraid.js"; the object above makes that a no-op.
        int head = content.toLowerCase().indexOf("<head>");
        if (head >= 0) {
            // Example: for "<html><head>x", head is 6 and insertAt is 12, so the script lands
            // between <head> and x.
            int insertAt = head + "<head>".length();
            return content.substring(0, insertAt) + script + content.substring(insertAt);
        }
        // With the script first, window.mraid already exists when any script of the creative
        // placed after it runs.
        return script + content;
    }

    private void runScript(String script) {
        // Runs the script through a javascript: URL, guarded by a check that window.mraid exists,
        // so on a page where the script never ran it is skipped instead of throwing.
        loadUrl("javascript:if(window.mraid&&mraid._ready){" + script + "}");
    }

    private void onPageLoaded() {
        // Only the first page finish counts. Later ones return here, so the creative is made
        // ready, and the listener told it loaded, exactly once.
        if (isLoaded) {
            return;
        }
        isLoaded = true;
        // Sets the creative's state to default without a stateChange event and fires its ready
        // event, before the native side hears that the ad has loaded.
        runScript("mraid._ready();");
        if (listener != null) {
            listener.mraidViewLoaded(this);
        }
    }

    private void close() {
        // After setClosed, a close from the page is dropped, so the listener never hears a second
        // close.
        if (isClosed) {
            return;
        }
        if (listener != null) {
            listener.mraidViewClose(this);
        }
    }

    /**
     * Opens a URL asked for by the creative: tel: and sms: go to their native features when
     * supported, anything else is opened as a click.
     */
    private void open(String url) {
        // A missing feature listener or an empty URL ends the call quietly; the page gets no error
        // event.
        if (nativeFeatureListener == null || url == null || url.isEmpty()) {
            return;
        }
        // Schemes are compared ignoring case, so "TEL:123" takes the tel route. A URL without a
        // scheme has a null scheme and falls through to the browser branch.
        String scheme = Uri.parse(url).getScheme();
        if ("tel".equalsIgnoreCase(scheme)) {
            // A tel: link is dropped, not opened in a browser, when TEL is not supported. The same
            // holds for sms and smsto when SMS is not supported.
            if (supportsNativeFeature(MraidNativeFeature.TEL)) {
                nativeFeatureListener.mraidNativeFeatureCallTel(url);
            }
        } else if ("sms".equalsIgnoreCase(scheme) || "smsto".equalsIgnoreCase(scheme)) {
            if (supportsNativeFeature(MraidNativeFeature.SMS)) {
                nativeFeatureListener.mraidNativeFeatureSendSms(url);
            }
        } else {
            nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
        }
    }

    private class MraidWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onPageLoaded();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any navigation of a loaded creative is a user click; it leaves the WebView.
            if (isLoaded) {
                open(url);
                // Returning true keeps the WebView on the creative and hands the URL to open
                // instead.
                return true;
            }
            // Before the first page finish, navigations load in the WebView as usual, which covers
            // the creative's own initial loading.
            return false;
        }
    }

    /**
     * Called by the page on the WebView's own thread; every call is moved to the main thread.
     */
    private class Bridge {
        /**
         * Each bridge method only posts. The work and every listener call run later on the main
         * thread, in the order the page made the calls.
         */
        @JavascriptInterface
        public void open(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    MraidView.this.open(url);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            post(new Runnable() {
                @Override
                public void run() {
                    MraidView.this.close();
                }
            });
        }

        @JavascriptInterface
        public void expand() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.mraidViewExpand(MraidView.this);
                    }
                }
            });
        }

        @JavascriptInterface
        public void resize(final int width, final int height, final int offsetX, final int offsetY) {
            post(new Runnable() {
                @Override
                public void run() {
                    // With no listener, or with a listener that answers false (as
                    // MraidInterstitial always does), the resize counts as refused.
                    boolean resized = listener != null
                            && listener.mraidViewResize(MraidView.this, width, height, offsetX, offsetY);
                    if (!resized) {
                        Log.d(TAG, "resize refused: " + width + "x" + height);
                        // Fires the creative's error event with a message and the name of the
                        // refused action.
                        runScript("mraid._error('resize is not allowed','resize');");
                    }
                }
            });
        }

        @JavascriptInterface
        public void playVideo(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Example: with INLINE_VIDEO among the features, the URL goes to the video
                    // callback. Without it, the URL opens as a browser link, and with no listener
                    // nothing happens.
                    if (nativeFeatureListener != null && supportsNativeFeature(MraidNativeFeature.INLINE_VIDEO)) {
                        nativeFeatureListener.mraidNativeFeaturePlayVideo(url);
                    } else if (nativeFeatureListener != null) {
                        // Without inline video the video opens like any other link.
                        nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
                    }
                }
            });
        }

        @JavascriptInterface
        public void storePicture(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    // An unsupported feature is dropped without any error event to the page.
                    if (nativeFeatureListener != null && supportsNativeFeature(MraidNativeFeature.STORE_PICTURE)) {
                        nativeFeatureListener.mraidNativeFeatureStorePicture(url);
                    }
                }
            });
        }

        @JavascriptInterface
        public void createCalendarEvent(final String eventJson) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (nativeFeatureListener != null && supportsNativeFeature(MraidNativeFeature.CALENDAR)) {
                        // The event arrives as the JSON text the page made with JSON.stringify and
                        // is passed on without being parsed.
                        nativeFeatureListener.mraidNativeFeatureCreateCalendarEvent(eventJson);
                    }
                }
            });
        }

        private void post(Runnable runnable) {
            mainHandler.post(runnable);
        }
    }
}
