package com.manage.managesdk.json;

import org.json.JSONObject;

/**
 * The class holds right response details including ad type
 */
public class JsonAdMetadataObject implements AdMetadataObject {

    /**
     * The actual response json response object
     */
    private final JSONObject jsonObject;

    /**
     * Constructor
     *
     * @param jsonObject response json object
     */
    public JsonAdMetadataObject(final JSONObject jsonObject) {
        // The object is kept as given, not copied, so later edits to it show through every getter.
        this.jsonObject = jsonObject;
    }

    @Override
    public int getAdType() {
        // A missing or non-numeric ad_type falls back to APS_DISPLAY_AD_TYPE, so an unknown
        // response is treated as a display ad.
        return this.jsonObject.optInt(APS_RESPONSE_AD_TYPE_KEY, APS_DISPLAY_AD_TYPE);

    }

    @Override
    public String getCustomFrame() {
        // optString returns an empty string, never null, when the key is absent.
        return this.jsonObject.optString(APS_RESPONSE_CUSTOM_FRAME_KEY);
    }

    @Override
    public String getClickUrl() {
        return this.jsonObject.optString(APS_RESPONSE_CLICK_URL_KEY);
    }

    @Override
    public String getWinUrl() {
        return this.jsonObject.optString(APS_RESPONSE_WIN_URL_KEY);
    }

    @Override
    public int getHeight() {
        // Missing or non-numeric height falls back to 200; width does the same, so a bare response
        // yields a 200 by 200 ad.
        return this.jsonObject.optInt(APS_RESPONSE_HEIGHT_KEY, APS_DEFAULT_AD_HEIGHT_VALUE);
    }

    @Override
    public int getWidth() {
        return this.jsonObject.optInt(APS_RESPONSE_WIDTH_KEY, APS_DEFAULT_AD_WIDTH_VALUE);
    }

    @Override
    public String getHtml() {
        return this.jsonObject.optString(APS_RESPONSE_HTML_KEY);
    }

    @Override
    public String getOrientation() {
        // Without an orientation key the ad allows both orientations.
        return this.jsonObject.optString(APS_RESPONSE_ORIENTATION_KEY, APS_RESPONSE_ORIENTATION_BOTH_VALUE);
    }

    @Override
    public String getExternalArgs() {
        // External args come back as a raw string and must go through parseExternalArgs before
        // use; absent gives an empty string.
        return this.jsonObject.optString(APS_RESPONSE_EXTERNAL_ARGS_KEY);
    }

    @Override
    public String getMraidBaseUrl() {
        return this.jsonObject.optString(APS_RESPONSE_MRAID_BASE_URL_KEY);
    }

    @Override
    public String getMraidContent() {
        // Like the other string getters, an absent key yields an empty string rather than null.
        return this.jsonObject.optString(APS_RESPONSE_MRAID_CONTENT_KEY);
    }

    /**
     * Response display ad type
     */
    public static final int APS_DISPLAY_AD_TYPE = 1;

    /**
     * Response video ad type
     */
    public static final int APS_VAST_AD_TYPE = 2;

    /**
     * Response video ad type
     */
    public static final int APS_VOXEL_AD_TYPE = 3;

    /**
     * Response MRAID video ad type
     */
    public static final int APS_MRAID_AD_TYPE = 4;

    /**
     * Response rich media ad type
     */
    public static final int APS_RICH_MEDIA_AD_TYPE = 6;

    /**
     * Response key for ad type
     */
    private static final String APS_RESPONSE_AD_TYPE_KEY = "ad_type";

    /**
     * Response key for custom frame
     */
    private static final String APS_RESPONSE_CUSTOM_FRAME_KEY = "custom_frame";

    /**
     * Response key for click url
     */
    private static final String APS_RESPONSE_CLICK_URL_KEY = "click_url";

    /**
     * Response key for win url
     */
    private static final String APS_RESPONSE_WIN_URL_KEY = "win_url";

    /**
     * Response key for height
     */
    private static final String APS_RESPONSE_HEIGHT_KEY = "height";

    /**
     * Response key for width
     */
    private static final String APS_RESPONSE_WIDTH_KEY = "width";

    /**
     * Response key for html
     */
    private static final String APS_RESPONSE_HTML_KEY = "html";

    /**
     * Response key for orientation
     */
    private static final String APS_RESPONSE_ORIENTATION_KEY = "orientation";

    /**
     * Response key for external args
     */
    private static final String APS_RESPONSE_EXTERNAL_ARGS_KEY = "external_args";

    /**
     * Response key for MRAID base URL
     */
    private static final String APS_RESPONSE_MRAID_BASE_URL_KEY = "mraidBaseUrl";

    /**
     * Response key for MRAID contents
     */
    private static final String APS_RESPONSE_MRAID_CONTENT_KEY = "mraidContent";

    /**
     * Response orientation both value
     */
    public static final String APS_RESPONSE_ORIENTATION_BOTH_VALUE = "both";

    /**
     * Response orientation landscape value
     */
    public static final String APS_RESPONSE_ORIENTATION_LANDSCAPE_VALUE = "landscape";

    /**
     * Response orientation portrait value
     */
    public static final String APS_RESPONSE_ORIENTATION_PORTRAIT_VALUE = "portrait";

    /**
     * Default ad height value
     */
    private static final int APS_DEFAULT_AD_HEIGHT_VALUE = 200;

    /**
     * Default ad width value
     */
    private static final int APS_DEFAULT_AD_WIDTH_VALUE = 200;

}
