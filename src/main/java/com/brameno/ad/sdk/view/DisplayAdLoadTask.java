/*
 * Loads a display ad from the JSON string in displayAdData. It marks loading as started and
 * replaces the session's tracking URLs for each of nine event names present in the JSON. It then
 * stores the onLoad and onDisplay scripts and the parsed tracking events on the ad. Finally it
 * loads either the "url" or, if that is empty, the "html" content into the ad's web view. Any JSON
 * error is printed and skips the remaining steps.
 */
package com.brameno.ad.sdk.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brameno.ad.sdk.events.TrackingEvent;
import com.brameno.ad.sdk.media.MediaAdSession;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.DeviceUtil;

final class DisplayAdLoadTask implements Runnable {

    DisplayAdLoadTask(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    public final void run() {
        try {
            // This is set before parsing, so it stays true even when the JSON turns out to be
            // malformed.
            owner.displayDataLoading = true;
            JSONObject jsonobject = new JSONObject(owner.displayAdData);
            String as[] = {
                    "Impression", "ClickTracking", "Error", "start", "pause", "resume", "creativeView", "close", "skip"
            };
            MediaAdSession mediaadsession = (MediaAdSession)owner.videoSession.getMediaAd();
            if (mediaadsession != null) {
                // The bound 9 is the length of the names array, so the array and the bound must
                // change together.
                for (int i = 0; i < 9; i++) {
                    String s3 = as[i];
                    if (jsonobject.has(s3)) {
                        HashMap<String, List<String>> hashtable = mediaadsession.trackingUrls.get(s3);
                        // The existing URLs for this name are cleared first, so the JSON list
                        // replaces them rather than extending them. Names absent from the JSON
                        // keep their old URLs.
                        hashtable.clear();
                        JSONArray jsonarray = jsonobject.getJSONArray(s3);
                        hashtable.put(s3, new ArrayList<String>());
                        // Each array entry, whether a string or not, is stored in its trimmed
                        // toString form.
                        for (int j = 0; j < jsonarray.length(); j++)
                            hashtable.get(s3).add(jsonarray.get(j).toString().trim());

                        (new StringBuilder("==============================tracking event and  url for display => ")).append(s3).append(", ").append(hashtable);
                    }
                }

            }
            // getString throws if "url", "html" or either script key is missing, so all four keys
            // must be present even when their values are empty.
            String s = jsonobject.getString("url");
            String s1 = jsonobject.getString("html");
            owner.javascriptOnLoad = jsonobject.getString("javascriptOnLoad");
            owner.javascriptOnDisplay = jsonobject.getString("javascriptOnDisplay");
            TrackingEvent trackingevent = new TrackingEvent();
            owner.trackingEvents = trackingevent.parse(jsonobject.getJSONArray("trackingEvents"));
            // A non-empty url takes priority over html; when both are empty, nothing is loaded.
            if (!DeviceUtil.isEmpty(s))
                owner.webView.loadUrl(s);
            else
            if (!DeviceUtil.isEmpty(s1)) {
                Object obj1 = AdSettings.getSettingsMap().get("loadDisplayHtmlBaseUrl");
                // A missing settings entry gives an empty base URL.
                String s2 = obj1 == null ? "" : obj1.toString();
                owner.webView.loadDataWithBaseURL(s2, s1, "text/html", "UTF-8", null);
            }
        }
        catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
    }

    final RhythmVideoAdInternal owner;
}
