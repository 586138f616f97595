package com.manage.voxel.sdk.ad;

/**
 * The facts about a campaign that an app may read, from VoxelAppDialog.getCampaignInfo() or
 * VoxelSDK.AdFetchListener.onAdFetched.
 */
public interface CampaignBasicInfo {

    /**
     * @return the campaign id
     */
    long getCampaignId();

    /**
     * @return the length of the playable session
     */
    int getDuration();

    /**
     * @return the store the advertised app is in, e.g. "google_play"
     */
    String getStore();

    /**
     * @return the id of the advertised app in that store
     */
    String getStoreId();

    /**
     * @return whether finishing the session earns the user a reward
     */
    boolean isRewarded();
}
