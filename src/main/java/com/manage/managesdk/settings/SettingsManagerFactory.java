/*
 * Static entry point for the settings managers: each call builds a new manager over the given
 * context, and callers see only the interface type.
 */
package com.manage.managesdk.settings;

import android.content.Context;

/**
 * Hands out the settings managers; the implementations stay package-private behind their
 * interfaces. The managers hold no state of their own (it is all in SharedPreferences), so a new
 * one per call sees the same values.
 */
public final class SettingsManagerFactory {

	/**
	 * Private, so the factory is used only through its static methods.
	 */
	private SettingsManagerFactory() {
	}

	/**
	 * @return the SDK's internal settings (latency probe, session depth per zone)
	 */
	public static PrivateSettingsManager getPrivateSettingsManager(Context context) {
		return new DefaultPrivateSettingsManager(context);
	}

	/**
	 * @return the settings an app may change (Google Play services check)
	 */
	public static PublicSettingsManager getPublicSettingsManager(Context context) {
		return new DefaultPublicSettingsManager(context);
	}
}
