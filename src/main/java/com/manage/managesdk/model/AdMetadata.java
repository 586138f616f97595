package com.manage.managesdk.model;

/**
 * Plain mutable holder with no validation. Unset strings stay null and unset ints stay 0, so
 * readers must check before use.
 */
public class AdMetadata {

	private String		adResponse;
	/**
	 * Stored exactly as given; nothing here converts or checks the value.
	 */
	private int			requestUsedTime;
	private String		vastMediaFile;
	private int 		voxelCampaignID;
	private String 		voxelStartTrackUrl;
	private String 		voxelTrackUrl;

	/**
	 * @return track url
	 */
	public String getVoxelTrackUrl() {
		return voxelTrackUrl;
	}

	/**
	 * @param voxelTrackUrl track url
	 */
	public void setVoxelTrackUrl(String voxelTrackUrl) {
		this.voxelTrackUrl = voxelTrackUrl;
	}

	/**
	 * @return track url for the 'start' event
	 */
	public String getVoxelStartTrackUrl() {
		return voxelStartTrackUrl;
	}

	/**
	 * @param voxelStartTrackUrl track url for the 'start' event
	 */
	public void setVoxelStartTrackUrl(String voxelStartTrackUrl) {
		this.voxelStartTrackUrl = voxelStartTrackUrl;
	}

	/**
	 * @return campaign id
	 */
	public int getVoxelCampaignID() {
		return voxelCampaignID;
	}

	/**
	 * @param voxelCampaignID campaign id
	 */
	public void setVoxelCampaignID(int voxelCampaignID) {
		this.voxelCampaignID = voxelCampaignID;
	}

	/**
	 * @return cached ad response
	 */
	public String getAdResponse() {
		return adResponse;
	}

	/**
	 * @param cachedResponse cached ad response
	 */
	public void setAdResponse(String cachedResponse) {
		// The parameter name differs, but getAdResponse returns exactly this value.
		this.adResponse = cachedResponse;
	}

	/**
	 * @return time used for request
	 */
	public int getRequestUsedTime() {
		return requestUsedTime;
	}

	/**
	 * @param requestUsedTime time used for request
	 */
	public void setRequestUsedTime(int requestUsedTime) {
		this.requestUsedTime = requestUsedTime;
	}

	/**
	 * @return vast media file
	 */
	public String getVastMediaFile() {
		return vastMediaFile;
	}

	/**
	 * @param vastMediaFile vast media file
	 */
	public void setVastMediaFile(String vastMediaFile) {
		this.vastMediaFile = vastMediaFile;
	}

}
