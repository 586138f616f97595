/*
 * Presents a campaign's JSON as typed settings for prerolls, postrolls, close buttons and store
 * links, returning fixed defaults when a key is absent. Every getter reads through the shared JSON
 * wrapper, so a map passed to setOverrides changes later reads of matching keys. Creatives are
 * parsed once, on first request, from the "creatives" object and cached with asset keys built from
 * the campaign ID. Nested app data is wrapped afresh on each getAppInfo call. Equality and hashing
 * depend only on the campaign ID.
 */
package com.manage.voxel.sdk.info;

import com.manage.voxel.sdk.ad.CampaignBasicInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CampaignInfo implements CampaignBasicInfo {
    protected Map<String, Object> mOverrides;
    protected final JSONWrapper mData;
    /**
     * Null until loadCreatives first runs, then reused, so later override or data changes no
     * longer affect it.
     */
    private List<Creative> mCreatives;

    /**
     * One entry of the campaign's creatives object; its asset key is filled in by loadCreatives,
     * not by fromJSON.
     */
    public static class Creative {
        public static final String TYPE_VIDEO_PREROLL = "video_preroll";
        private String assetKey;
        private int height;
        private String imageURL;
        private String type;
        private int width;

        /**
         * Returns null for null input; a missing width or height becomes 0, and a missing type or
         * image URL stays null.
         */
        private static Creative fromJSON(JSONWrapper data) {
            Creative creative;
            if (data == null) {
                creative = null;
            } else {
                creative = new Creative();
                creative.type = data.getString("creative_type");
                creative.width = data.getInt("width", 0);
                creative.height = data.getInt("height", 0);
                creative.imageURL = data.getString("image_url");
            }
            return creative;
        }

        private Creative() {
        }

        public String getType() {
            return this.type;
        }

        public String getAssetKey() {
            return this.assetKey;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public String getImageURL() {
            return this.imageURL;
        }

        /**
         * True only for the four device_orientation type strings, the same form
         * getCreativeByOrientation builds; a video preroll type gives false.
         */
        public boolean isForStaticPreroll() {
            if (getType() == null) {
                return false;
            }
            return "phone_portrait".equals(getType()) || "phone_landscape".equals(getType())
                    || "tablet_portrait".equals(getType()) || "tablet_landscape".equals(getType());
        }
    }

    /**
     * Order matters: getPrerollType maps the integer in preroll_type to the constant with that
     * ordinal.
     */
    public enum PrerollType {
        NONE,
        STATIC,
        BLURRED_APP
    }

    /**
     * Matched by ordinal from postroll_type, so reordering these constants changes how existing
     * data is read.
     */
    public enum PostrollType {
        NONE,
        TIMER,
        BUTTON
    }

    /**
     * Each position carries the two-letter code used in the close-position fields.
     */
    public enum ClosePosition {
        TOP_LEFT("tl"),
        TOP_RIGHT("tr"),
        BOTTOM_LEFT("bl"),
        BOTTOM_RIGHT("br");
        
        String value;

        private ClosePosition(String val) {
            this.value = val;
        }

        /**
         * Returns null for an unknown or null code, which lets callers choose the default; for
         * example "tr" gives TOP_RIGHT.
         */
        static ClosePosition getByValue(String val) {
            for (ClosePosition pos : values()) {
                if (pos.value.equals(val)) {
                    return pos;
                }
            }
            return null;
        }

        public boolean isTop() {
            return this == TOP_LEFT || this == TOP_RIGHT;
        }

        public boolean isLeft() {
            return this == TOP_LEFT || this == BOTTOM_LEFT;
        }
    }

    /**
     * A null JSONObject gives an empty wrapper, so every getter returns its default and isValid is
     * false.
     */
    public CampaignInfo(JSONObject campaign) {
        this(new JSONWrapper(campaign));
    }

    public CampaignInfo(JSONWrapper data) {
        this.mData = data;
    }

    /**
     * The map is passed to the wrapper by reference, so later changes to it show up in reads; a
     * null map switches overrides off.
     */
    public void setOverrides(Map<String, Object> overrides) {
        this.mOverrides = overrides;
        if (this.mData != null) {
            this.mData.setOverrides(overrides);
        }
    }

    public Map<String, Object> getOverrides() {
        return this.mOverrides;
    }

    /**
     * A campaign with no campaign_id, or with one that cannot be read as a long, is invalid
     * because the default is 0.
     */
    public boolean isValid() {
        return getCampaignId() != 0;
    }

    public long getCampaignId() {
        return this.mData.getLong("campaign_id", 0);
    }

    public int getDuration() {
        return this.mData.getInt("duration", 0);
    }

    public String getStore() {
        return this.mData.getString("store");
    }

    public String getStoreId() {
        return this.mData.getString("store_id");
    }

    public String getSuccessURL() {
        return this.mData.getString("success_url");
    }

    /**
     * Tappable by default, unlike the postroll, which is off unless tappable_creative_postroll is
     * true.
     */
    public boolean isTappableCreative() {
        return this.mData.getBoolean("tappable_creative", true);
    }

    public boolean isTappablePostroll() {
        return this.mData.getBoolean("tappable_creative_postroll", false);
    }

    public int getCloseDelay() {
        return this.mData.getInt("close_delay", 0);
    }

    /**
     * Rewarded campaigns get null, meaning no session close position; others use
     * session_close_pos, with TOP_RIGHT when it is missing or unknown.
     */
    public ClosePosition getSessionClosePosition() {
        ClosePosition pos = null;
        if (!isRewarded()) {
            pos = ClosePosition.getByValue(this.mData.getString("session_close_pos"));
            if (pos == null) {
                return ClosePosition.TOP_RIGHT;
            }
        }
        return pos;
    }

    public String getDownloadButtonText() {
        String buttonText = this.mData.getString("download_button");
        if (buttonText == null) {
            return "Download";
        }
        return buttonText;
    }

    public String getDismissButtonText() {
        String dismissText = this.mData.getString("dismiss_button");
        if (dismissText == null) {
            return "Not Now";
        }
        return dismissText;
    }

    public boolean shouldDimBackground() {
        return this.mData.getBoolean("dim_background", true);
    }

    public String getPlayButtonColor() {
        return this.mData.getString("play_button_color");
    }

    /**
     * Example: preroll_type 1 gives STATIC; a missing key gives 0 and so NONE, and an out-of-range
     * value such as 5 also falls back to NONE.
     */
    public PrerollType getPrerollType() {
        int type = this.mData.getInt("preroll_type", 0);
        for (PrerollType prerollType : PrerollType.values()) {
            if (prerollType.ordinal() == type) {
                return prerollType;
            }
        }
        return PrerollType.NONE;
    }

    public boolean isRewarded() {
        // The three-state Boolean lets a missing rewarded key fall back to large_screen; if both
        // are missing, the campaign is not rewarded.
        Boolean rewarded = this.mData.getBoolean("rewarded");
        if (rewarded == null) {
            rewarded = this.mData.getBoolean("large_screen");
        }
        if (rewarded == null) {
            return false;
        }
        return rewarded.booleanValue();
    }

    public boolean isEnabled() {
        Boolean enabled = this.mData.getBoolean("enabled_for_client");
        if (enabled == null) {
            return false;
        }
        return enabled.booleanValue();
    }

    public boolean hasPreroll() {
        return getPrerollType() != PrerollType.NONE;
    }

    /**
     * Unlike the session close position, this applies to rewarded campaigns too, defaulting to
     * TOP_RIGHT.
     */
    public ClosePosition getPrerollClosePosition() {
        ClosePosition pos = ClosePosition.getByValue(this.mData.getString("preroll_close_pos"));
        if (pos == null) {
            return ClosePosition.TOP_RIGHT;
        }
        return pos;
    }

    public int getPrerollCloseDelay() {
        return this.mData.getInt("preroll_close_delay", 0);
    }

    public String getPrerollButtonText() {
        return this.mData.getString("preroll_button");
    }

    public String getPrerollDescription() {
        return this.mData.getString("preroll_description");
    }

    public boolean getPrerollAudioEnabled() {
        return this.mData.getBoolean("preroll_audio_enabled", false);
    }

    public boolean getGameplayAudioEnabled() {
        return this.mData.getBoolean("gameplay_audio_enabled", true);
    }

    public PostrollType getPostrollType() {
        int type = this.mData.getInt("postroll_type", 0);
        for (PostrollType postrollType : PostrollType.values()) {
            if (type == postrollType.ordinal()) {
                return postrollType;
            }
        }
        return PostrollType.NONE;
    }

    public boolean hasPostroll() {
        return getPostrollType() != PostrollType.NONE;
    }

    public String getPostrollButtonText() {
        return this.mData.getString("postroll_overlay_text");
    }

    public String getPostrollTitle() {
        String title = this.mData.getString("postroll_overlay_title");
        if (title == null) {
            return "Thanks for Playing!";
        }
        return title;
    }

    /**
     * Falls back to the postroll title, which itself falls back to "Thanks for Playing!", so this
     * never returns null.
     */
    public String getPostrollErrorTitle() {
        String errorTitle = this.mData.getString("postroll_error_title");
        if (errorTitle == null) {
            return getPostrollTitle();
        }
        return errorTitle;
    }

    public boolean hasHotspot() {
        return this.mData.getBoolean("hotspot", false);
    }

    public boolean shouldDisplayStoreButton() {
        return this.mData.getBoolean("display_store_button", true);
    }

    /**
     * Builds a new AppInfo on each call from the nested app object; the nested wrapper does not
     * carry this campaign's overrides.
     */
    public AppInfo getAppInfo() {
        JSONWrapper json = this.mData.getObject("app");
        return json == null ? null : new AppInfo(json);
    }

    public String getBundleId() {
        AppInfo info = getAppInfo();
        return info == null ? null : info.getBundleId();
    }

    public List<Creative> getCreatives() {
        loadCreatives();
        return this.mCreatives;
    }

    /**
     * type must be non-null because equals is called on it; returns the first creative in key
     * order whose type matches, or null.
     */
    public Creative getCreativeByType(String type) {
        for (Creative c : getCreatives()) {
            if (type.equals(c.getType())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Builds the lower-case type from the device type and orientation, e.g. PHONE and LANDSCAPE
     * give "phone_landscape", then returns the first cached creative of that type or null.
     */
    public Creative getCreativeByOrientation(Config.Orientation orientation) {
        loadCreatives();
        String type = new StringBuilder(String.valueOf(Config.getDeviceType().toString())).append("_").append(orientation.toString()).toString();
        type = type.toLowerCase(Locale.ENGLISH);
        for (Creative c : this.mCreatives) {
            if (type.equals(c.getType())) {
                return c;
            }
        }
        return null;
    }

    protected void loadCreatives() {
        // The null check makes loading happen once; the list is created before reading, so an
        // absent creatives object leaves it empty rather than null.
        if (this.mCreatives == null) {
            this.mCreatives = new ArrayList<>();
            JSONWrapper creatives = this.mData.getObject("creatives");
            if (creatives != null) {
                Iterator<String> keys = creatives.keys();
                while (keys.hasNext()) {
                    Creative creative = Creative.fromJSON(creatives.getObject(keys.next()));
                    // Example: campaign 42 with type phone_portrait gives
                    // "campaign_42_phone_portrait_img"; the ID is read at load time, after any
                    // overrides then set.
                    creative.assetKey = String.format("campaign_%d_%s_img", new Object[]{Long.valueOf(getCampaignId()), creative.getType()});
                    this.mCreatives.add(creative);
                }
            }
        }
    }

    /**
     * Mixes the high and low halves of the 64-bit ID the way Long.hashCode does, then adds 31; an
     * ID of 0 hashes to 31.
     */
    public int hashCode() {
        return ((int) (getCampaignId() ^ (getCampaignId() >>> 32))) + 31;
    }

    /**
     * Equal when it is the same instance, or the exact same class with the same campaign ID; a
     * subclass instance never equals a base CampaignInfo.
     */
    public boolean equals(Object obj) {
        boolean z = false;
        if (this != obj) {
            if (obj != null) {
                if (getClass() == obj.getClass()) {
                    if (getCampaignId() == ((CampaignInfo) obj).getCampaignId()) {
                        z = true;
                    }
                    return z;
                }
            }
        } else {
            return true;
        }
        return false;
    }
}
