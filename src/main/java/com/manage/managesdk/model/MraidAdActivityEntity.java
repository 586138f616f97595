/*
 * Carries what is needed to rebuild an MraidInterstitial inside its activity: the creative, its
 * base URL, the native features it may use, and the orientation at build time. It is a plain bean
 * with no checks.
 */
package com.manage.managesdk.model;

/**
 * What MraidAdActivity needs to show an MRAID ad; passed as a Serializable intent extra.
 */
public class MraidAdActivityEntity extends AdActivityEntity {

	/**
	 * Configuration orientation of the app when the ad was built (1 portrait, 2 landscape).
	 */
	private int orientation;
	/**
	 * Base URL that relative URLs in the content resolve against.
	 */
	private String baseUrl;
	/**
	 * Names from MraidNativeFeature that the creative may use.
	 */
	private String[] supportedNativeFeatures;
	/**
	 * The MRAID creative (HTML).
	 */
	private String content;

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String[] getSupportedNativeFeatures() {
		return supportedNativeFeatures;
	}

	/**
	 * The array reference itself is stored, not copied, so later changes to the caller's array
	 * change what this entity holds.
	 */
	public void setSupportedNativeFeatures(String[] supportedNativeFeatures) {
		this.supportedNativeFeatures = supportedNativeFeatures;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
