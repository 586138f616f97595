package com.manage.managesdk.json;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class holds external arguments details
 */
public class JsonExternalArgsObject implements ExternalArgsObject {

    /**
     * Any key starting with this prefix is treated as a video state tracking url by getTrackUrls.
     */
    public static final String TRACK_KEY_PATTERN = "vast_track_url_videoStateTrack";
    /**
     * The actual external arguments json object
     */
    private final JSONObject jsonObject;

    /**
     * Constructor
     *
     * @param jsonObject external arguments json object
     */
    public JsonExternalArgsObject(final JSONObject jsonObject) {
        // Held as given; every getter reads it live on each call.
        this.jsonObject = jsonObject;
    }

    @Override
    public String getVoxelStartTrackUrl() {
        return this.jsonObject.optString(APS_RESPONSE_VOXEL_START_TRACK_URL_KEY);
    }

    @Override
    public String getVoxelTrackUrl() {
        return this.jsonObject.optString(APS_RESPONSE_VOXEL_TRACK_URL_KEY);
    }

    @Override
    public int getVoxelCampaignId() {
        // optInt gives 0 when the key is missing, so 0 cannot tell "absent" from a real zero here
        // and in the other int getters below.
        return this.jsonObject.optInt(APS_RESPONSE_VOXEL_CAMPAIGN_ID_KEY);
    }

    @Override
    public String getVastMediaFile() {
        return this.jsonObject.optString(APS_RESPONSE_VAST_MEDIA_FILE_KEY);
    }

    @Override
    public int getVoxelInterstitialEnabled() {
        return this.jsonObject.optInt(APS_RESPONSE_VOXEL_INTERSTITIAL_ENABLED_KEY);
    }

    @Override
    public int getVastDuration() {
        return this.jsonObject.optInt(APS_RESPONSE_VAST_DURATION_KEY);
    }

    @Override
    public int getVastNoSkippable() {
        return this.jsonObject.optInt(APS_RESPONSE_VAST_NO_SKIPPABLE_KEY);
    }

    @Override
    public int getDeferAdClick() {
        return this.jsonObject.optInt(APS_RESPONSE_DEFER_AD_CLICK_KEY);
    }

    @Override
    public int getVastMaxLatency() {
        // Defaults to 500 milliseconds when the response sets no latency limit.
        int vastMaxLatency = this.jsonObject.optInt(APS_RESPONSE_VAST_MAX_LATENCY_KEY, APS_MAX_NETWORK_LATENCY);
        return vastMaxLatency;
    }

    @Override
    public String getVastTrackUrlEnd() {
        return this.jsonObject.optString(APS_RESPONSE_TRACK_END_KEY);
    }

    @Override
    public String getVastEndCardHtml() {
        return this.jsonObject.optString(APS_RESPONSE_VAST_END_CARD_KEY);
    }

    /**
     * Copies every entry whose key begins with TRACK_KEY_PATTERN into a new object; the result is
     * empty, not null, when none match.
     */
    @Override
    public JSONObject getTrackUrls() throws ParseException {
        Iterator<?> keys = this.jsonObject.keys();
        JSONObject trackUrls = new JSONObject();
        while(keys.hasNext() )
        {
            String key = (String)keys.next();
            // A prefix match, so "vast_track_url_videoStateTrack25" and similar suffixed keys are
            // all taken.
            if (!key.startsWith(TRACK_KEY_PATTERN)) {
                continue;
            }
            try {
                // The value is copied as stored, whatever its JSON type.
                trackUrls.put(key, this.jsonObject.get(key));
            } catch (JSONException e) {
                // JSONException is wrapped so callers deal with a single parse exception type.
                throw new ParseException(e);
            }
        }
        return trackUrls;
    }

    /**
     * Response key for start track url
     */
    private static final String APS_RESPONSE_VOXEL_START_TRACK_URL_KEY = "voxel_start_track_url";

    /**
     * Response key for track url
     */
    private static final String APS_RESPONSE_VOXEL_TRACK_URL_KEY = "voxel_track_url";

    /**
     * Response key for campaign id
     */
    private static final String APS_RESPONSE_VOXEL_CAMPAIGN_ID_KEY = "VXLClientConnectionOptionCampaignId";

    /**
     * Response key for interstitial enabled
     */
    private static final String APS_RESPONSE_VOXEL_INTERSTITIAL_ENABLED_KEY = "VXLInterstitialEnabled";

    /**
     * Response key for VAST end track url
     */
    private static final String APS_RESPONSE_TRACK_END_KEY = "vast_track_url_end";

    /**
     * Response key for endcard html
     */
    private static final String APS_RESPONSE_VAST_END_CARD_KEY = "end_card_html";

    /**
     * Response key for VAST media file
     */
    private static final String APS_RESPONSE_VAST_MEDIA_FILE_KEY = "vast_media_file";

    /**
     * Response key for VAST video duration
     */
    private static final String APS_RESPONSE_VAST_DURATION_KEY = "vast_duration";

    /**
     * Response key for VAST max latency in millis
     */
    private static final String APS_RESPONSE_VAST_MAX_LATENCY_KEY = "vast_max_latency";

    /**
     * Response key for vast no skip
     */
    private static final String APS_RESPONSE_VAST_NO_SKIPPABLE_KEY = "vastNoSkippable";

    /**
     * Response key for defer ad click
     */
    private static final String APS_RESPONSE_DEFER_AD_CLICK_KEY = "deferAdClick";

    /**
    * Max accepted video latency in millis
    */
    private static final int APS_MAX_NETWORK_LATENCY = 500;
}
