/*
 * Carries a plain HTML ad from the code that builds it to its activity as a bean. It holds no
 * logic, and every field stays 0 or null until its setter runs.
 */
package com.manage.managesdk.model;

/**
 * What InterstitialAdActivity needs to show an HTML ad; passed as a Serializable intent extra.
 */
public class InterstitialAdActivityEntity extends AdActivityEntity {

	/**
	 * Configuration orientation of the app when the ad was built (1 portrait, 2 landscape).
	 */
	private int orientation;
	/**
	 * Ad size in dp, as given by the bid answer.
	 */
	private int width;
	private int height;
	/**
	 * The full ad markup. Nothing here checks for null, so an unset value reaches the activity as
	 * null.
	 */
	private String html;
	/**
	 * The raw external_args JSON string of the bid answer; "" when there is none.
	 */
	private String externalArguments;

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getExternalArguments() {
		return externalArguments;
	}

	public void setExternalArguments(String externalArguments) {
		this.externalArguments = externalArguments;
	}
}
