/*
 * Extends the ad bean with video values: the source URL, duration, tracking URLs, end-card HTML
 * and flags for skipping, deferred clicks, latency and caching. Being Strings and primitives, all
 * these fields are serialized with the object through the parent's Serializable. Setters store
 * values unchecked; booleans start false and the duration 0 until set.
 */
package com.manage.managesdk.model;

public class VideoAdActivityEntity extends AdActivityEntity{
	
	private String videoSrcUrl;
	/**
	 * The unit is not fixed by this class, so writers and readers must agree on it.
	 */
	private int videoDuration;
	private String trackEndUrl;
	private boolean isVideoLatencyCheckOkay;
	/**
	 * Negative form: the false default means an unset entity reads as skippable.
	 */
	private boolean isNotSkippable;
	private boolean isDeferClick;
	private String trackUrlString;
	private boolean isCacheRequired;
	/**
	 * Raw HTML kept exactly as given, with no escaping or checks.
	 */
	private String endCardHtml;
	
	
	public String getTrackEndUrl() {
		return trackEndUrl;
	}
	public void setTrackEndUrl(String trackEndUrl) {
		this.trackEndUrl = trackEndUrl;
	}
	public String getVideoSrcUrl() {
		return videoSrcUrl;
	}
	public void setVideoSrcUrl(String videoSrcUrl){
		this.videoSrcUrl = videoSrcUrl;
	}
	public int getVideoDuration() {
		return videoDuration;
	}
	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}
	public boolean isVideoLatencyCheckOkay() {
		return isVideoLatencyCheckOkay;
	}
	public void setVideoLatencyCheckOkay(boolean isVideoLatencyCheckOkay) {
		this.isVideoLatencyCheckOkay = isVideoLatencyCheckOkay;
	}
	public boolean isNotSkippable() {
		return isNotSkippable;
	}
	public void setNotSkippable(boolean isNotSkippable) {
		this.isNotSkippable = isNotSkippable;
	}
	public boolean isDeferClick() {
		return isDeferClick;
	}
	public void setDeferClick(boolean isDeferClick) {
		this.isDeferClick = isDeferClick;
	}
	public String getTrackUrlString() {
		return trackUrlString;
	}
	public void setTrackUrlString(String trackUrlString) {
		this.trackUrlString = trackUrlString;
	}
	public boolean isCacheRequired() {
		return isCacheRequired;
	}
	public void setCacheRequired(boolean isCacheRequired) {
		this.isCacheRequired = isCacheRequired;
	}
	public String getEndCardHtml() {
		return endCardHtml;
	}
	public void setEndCardHtml(String endCardHtml) {
		this.endCardHtml = endCardHtml;
	}
	
}
