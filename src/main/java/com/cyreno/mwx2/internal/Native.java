/*
 * Loads one native ad at a time. loadAd clears the previous ad, requests JSON from the ad server
 * and parses it into the assets. It then downloads the icon and privacy images on a worker thread
 * and reports the outcome on the main thread. The host afterwards reads text and images, calls
 * impression when the ad is seen, click or privacyClick on taps, and displayFinished when done;
 * that call fires the final tracker and forgets the ad. The assets object is the shared state, and
 * every reading or tracking method does nothing useful while it is null.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A native ad from the MWX2 ad server. The server answers with a JSON object of text assets and
 * urls, e.g. {"Title":"..","Text":"..","CallToActionText":"..","IconImageUrl":"..",
 * "PrivacyInformationIconImageUrl":"..","ClickUrl":"..","PrivacyClickUrl":"..",
 * "ImpressionTrackers":[".."]}; the icon and privacy images are downloaded before the ad counts
 * as loaded.
 */
public class Native {

    public interface NativeAdListener {
        void nativeAdLoaded();

        void nativeAdError();
    }

    private final Activity activity;
    private final String adUnitId;
    private final NativeAdListener listener;
    /**
     * Main-looper handler that carries the image download results back to the thread that calls
     * the listener.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String hostname;
    private String keywords;
    private JSONObject assets;
    private AdResponse adResponse;
    private byte[] iconImage;
    private byte[] privacyImage;
    private boolean impressionSent;

    public Native(Activity activity, String adUnitId, NativeAdListener listener) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    // host and path of the ad server ("host.domain/ads/adserver")
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void loadAd() {
        // The previous ad is forgotten first, so getters return empty values during the load and
        // impression can fire again for the new ad.
        assets = null;
        iconImage = null;
        privacyImage = null;
        impressionSent = false;
        // The url is the hostname value followed by /m/native over https; with no hostname a null
        // url is handed to the builder.
        String url = (hostname == null || hostname.length() == 0) ? null
                : String.format(Locale.US, "https://%s/m/native", hostname);
        AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(activity, url, adUnitId, keywords);
        DefaultRequestHandler requestHandler = new DefaultRequestHandler(urlBuilder, new AdResponseHandler() {
            public void processResponse(AdResponse response) {
                adResponse = response;
                try {
                    // A body that is not a JSON object reports an error and skips the image
                    // downloads.
                    assets = new JSONObject(response.getResponse());
                } catch (Throwable e) {
                    listener.nativeAdError();
                    return;
                }
                downloadImages();
            }

            public void processError(AdResponse response) {
                listener.nativeAdError();
            }
        }, MWXContextualParamsUtil.AdType.MWX_NATIVE);
        requestHandler.execute(RequestData.getInstance(activity));
    }

    private void downloadImages() {
        final String iconUrl = assets.optString("IconImageUrl", null);
        final String privacyUrl = assets.optString("PrivacyInformationIconImageUrl", null);
        final String agent = RequestData.getInstance(activity).getUserAgent();
        // Both downloads run one after the other on a fresh thread, so the caller is never blocked
        // on network input.
        new Thread(new Runnable() {
            public void run() {
                final byte[] icon = download(iconUrl, agent);
                final byte[] privacy = download(privacyUrl, agent);
                handler.post(new Runnable() {
                    public void run() {
                        iconImage = icon;
                        privacyImage = privacy;
                        // Only the icon is required: a missing or failed privacy image still gives
                        // nativeAdLoaded, and getPrivacyImage then returns null.
                        if (icon == null) {
                            listener.nativeAdError();
                        } else {
                            listener.nativeAdLoaded();
                        }
                    }
                });
            }
        }).start();
    }

    private static byte[] download(String url, String agent) {
        if (url == null || url.length() == 0) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = HttpUtil.getHttpUrlConnection(url, agent);
            // Any status but 200 yields null, e.g. a 204 or 404. Exceptions also yield null, and
            // the connection is disconnected in every case.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Throwable e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // a text asset or url of the loaded ad, "" when it has none
    public String getAttribute(String name) {
        if (assets == null || name == null) {
            return "";
        }
        // Names match keys ignoring case, so getAttribute("clickurl") finds "ClickUrl". The scan
        // is linear over the keys, and the first match in iteration order wins.
        Iterator<String> keys = assets.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(name)) {
                return assets.optString(key, "");
            }
        }
        return "";
    }

    public byte[] getIconImage() {
        return iconImage;
    }

    public byte[] getPrivacyImage() {
        return privacyImage;
    }

    // the ad went on screen: its impression trackers fire once
    public void impression() {
        // Fires at most once per loaded ad, because loadAd resets the flag. Nothing fires before a
        // load or after displayFinished, since the assets are null then.
        if (impressionSent || assets == null) {
            return;
        }
        impressionSent = true;
        String agent = RequestData.getInstance(activity).getUserAgent();
        JSONArray trackers = assets.optJSONArray("ImpressionTrackers");
        if (trackers != null) {
            for (int i = 0; i < trackers.length(); i++) {
                // Each array entry is fired as its own request; track skips empty entries.
                TrackerRequestHandler.track(trackers.optString(i), agent, null);
            }
        }
        if (adResponse != null) {
            TrackerRequestHandler.track(adResponse.getImpressionTrackingUrl(), agent, null);
        }
        // Raises the native impression depth by one once the trackers are queued.
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE,
                MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE) + 1);
    }

    public void click() {
        // Unlike impression, every call counts a click and fires the click tracker again.
        MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_NATIVE);
        if (adResponse != null) {
            TrackerRequestHandler.track(adResponse.getClickTrackingUrl(), RequestData.getInstance(activity).getUserAgent(), null);
        }
        open(getAttribute("ClickUrl"));
    }

    public void privacyClick() {
        open(getAttribute("PrivacyClickUrl"));
    }

    /**
     * Empty urls, including those read from missing assets, open nothing. A failure to start a
     * viewer, such as no app handling the url, is only printed.
     */
    private void open(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // the host stopped showing the ad
    public void displayFinished() {
        if (adResponse != null && adResponse.getMWX2TrackerUrl() != null) {
            TrackerRequestHandler.track(adResponse.getMWX2TrackerUrl(), RequestData.getInstance(activity).getUserAgent(), null);
        }
        // Clearing these makes later impression, click and getAttribute calls no-ops; the
        // downloaded images stay until the next loadAd.
        assets = null;
        adResponse = null;
    }
}
