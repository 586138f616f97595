/*
 * Stores the Play Services check switch as a boolean in its own SharedPreferences file, separate
 * from the private settings. The check reads as disabled until setPlayServicesCheckEnabled(true)
 * has been committed.
 */
package com.manage.managesdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * Default public settings manager
 * 
 */
class DefaultPublicSettingsManager extends AbstractAndroidPrefSettingsManager implements PublicSettingsManager {

	private static final String APS_PREFENCE_NAME = "com.appsponsor.appsponsorsdk.public";
	private static final String APS_GOOGLE_PLAY_SERVICES_CHECK = "googleServicesCheck";

	public DefaultPublicSettingsManager(Context context) {
		super(context, APS_PREFENCE_NAME);
	}

	@Override
	public void setPlayServicesCheckEnabled(boolean enabled) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(APS_GOOGLE_PLAY_SERVICES_CHECK, enabled);
		editor.commit();
	}

	@Override
	public boolean isPlayServicesCheckEnabled() {
		return getPreferences().getBoolean(APS_GOOGLE_PLAY_SERVICES_CHECK, false);
	}
}
