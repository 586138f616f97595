/*
 * A plain mutable bean holding one ad's win URL, click URL, rewarded flag and controller id;
 * setters store values unchecked, so strings stay null and the id 0 until set.
 */
package com.manage.managesdk.model;

import java.io.Serializable;

/**
 * Serializable is inherited by the video subclass, so any new field here or there must be
 * serializable or marked transient.
 */
public class AdActivityEntity implements Serializable{
	private  String winUrl;
	private  String clickUrl;
	private  boolean isRewardedAd;
	private  int controllerId;

	public String getWinUrl() {
		return winUrl;
	}

	public void setWinUrl(String winUrl) {
		this.winUrl = winUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUr) {
		this.clickUrl = clickUr;
	}

	public boolean isRewardedAd() {
		return isRewardedAd;
	}

	public void setRewardedAd(boolean isRewardedAd) {
		this.isRewardedAd = isRewardedAd;
	}

	public int getControllerId() {
		return controllerId;
	}

	public void setControllerId(int controllerId) {
		this.controllerId = controllerId;
	}
	
	
}
