package com.manage.managesdk.json;

import org.json.JSONObject;

/**
 * External arguments object interface
 */
public interface ExternalArgsObject {

    /**
    * @return voxel start track url
    */
    String getVoxelStartTrackUrl();

    /**
     * @return voxel track url
     */
    String getVoxelTrackUrl();

    /**
     * @return voxel campaign id
     */
    int getVoxelCampaignId();

    /**
     * @return voxel interstitial enabled
     */
    int getVoxelInterstitialEnabled();

    /**
     * @return vast duration
     */
    int getVastDuration();

    /**
     * @return VAST max latency
     */
    int getVastMaxLatency();

    /**
     * @return VAST media file url
     */
    String getVastMediaFile();

    /**
     * @return vast noSkippable
     */
    int getVastNoSkippable();

    /**
     * @return indicates if ad click must be defered
     */
    int getDeferAdClick();

    /**
     * @return VAST end track url
     */
    String getVastTrackUrlEnd();

    /**
     * @return VAST track urls
     */
    JSONObject getTrackUrls() throws ParseException;

    /**
     * @return VAST end card html
     */
    String getVastEndCardHtml();
}
