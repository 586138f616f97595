/*
 * Persists private SDK values in one SharedPreferences file: a check time and a latency as longs
 * and, for each zone id, a session record stored as the string "seconds,count" under the zone id
 * itself. increaseSessionDepthCount writes the record that getSessionDepthCount later reads, and
 * each setter commits synchronously.
 */
package com.manage.managesdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * Default private settings manager
 */
class DefaultPrivateSettingsManager extends AbstractAndroidPrefSettingsManager implements PrivateSettingsManager {

	private static final String APS_PREFENCE_NAME = "com.appsponsor.appsponsorsdk.private";
	private static final String APS_KEY_CHECK_TIME = "check_time";
	private static final String APS_KEY_LATENCY = "latency";

	public DefaultPrivateSettingsManager(Context context) {
		super(context, APS_PREFENCE_NAME);
	}

	@Override
	public void setCheckTime(long checkTime) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(APS_KEY_CHECK_TIME, checkTime);
		editor.commit();
	}

	@Override
	public long getCheckTime() {
		return getPreferences().getLong(APS_KEY_CHECK_TIME, 0);
	}

	@Override
	public void setLatency(long latency) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(APS_KEY_LATENCY, latency);
		editor.commit();
	}

	@Override
	public long getLatency() {
		return getPreferences().getLong(APS_KEY_LATENCY, 0);
	}
	
	public void setZoneData(String key, String data) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(key, data);
		editor.commit();
	}

	public String getZoneData(String key) {
		// Returns "" when the key is absent; the session methods test for that with isEmpty or
		// length.
		return getPreferences().getString(key, "");
	}
	
	@Override
	public int getSessionDepthCount(String zoneId) {
		int count = 1;
		String sessionDataString = getZoneData(zoneId);
		// A missing record, or one without exactly two comma-separated parts, gives 1; a
		// non-numeric count makes parseInt throw NumberFormatException.
		if (! sessionDataString.isEmpty()) {
			String sessionData[] = sessionDataString.split(",");
			if (sessionData.length == 2) {
				count = Integer.parseInt(sessionData[1]);
			}
		}
		return count;
	}

	@Override
	public int increaseSessionDepthCount(String zoneId) {
		int sessionDepthCount = 1;
		// The session window is 1200 seconds, measured from the last call rather than the first.
		int maxSessionTime = 1200;
		long currentTime = System.currentTimeMillis() / 1000;
		String sessionDataString = getZoneData(zoneId);
		
		if (sessionDataString.length() > 0) {
			String sessionData[] = sessionDataString.split(",");
			if (sessionData.length == 2){
				int lastSessionTime = Integer.parseInt(sessionData[0]);
				int lastSessionCount = Integer.parseInt(sessionData[1]);
				// For example, stored "1000,3" at time 1500 gives 500 < 1200, so the count becomes
				// 4; at time 2800 the gap is 1300, so it restarts at 1.
				if (currentTime - lastSessionTime < maxSessionTime) {
					sessionDepthCount = lastSessionCount + 1;
	            }
			}
		}
		// The time is rewritten on every call, so each call within the window extends it.
		setZoneData(zoneId, currentTime + "," + sessionDepthCount);
		
		return sessionDepthCount;
	}
}
