package com.manage.managesdk.settings;

/**
 * 
 * This class is used to get and set private SDK settings
 * 
 */
public interface PrivateSettingsManager {	

	public void setCheckTime(long checkTime);
	public long getCheckTime() ;
	public void setLatency(long latency);
	public long getLatency();
	public int getSessionDepthCount(String zoneId);
	public int increaseSessionDepthCount(String zoneId);

}
