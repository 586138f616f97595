package com.manage.managesdk.settings;

/**
 * 
 * This class is used to get and set public SDK settings
 * 
 */
public interface PublicSettingsManager {
	public boolean isPlayServicesCheckEnabled();
	public void setPlayServicesCheckEnabled(boolean enabled);
}
