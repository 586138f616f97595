/*
 * Gives settings managers one shared way to reach their preferences file: the constructor keeps a
 * long-lived context and the file name, and subclasses call getPreferences whenever they read or
 * write a value.
 */
package com.manage.managesdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the settings managers that keep their values in one private SharedPreferences file.
 */
abstract class AbstractAndroidPrefSettingsManager {

	private final Context context;
	private final String preferenceName;

	/**
	 * @param context any context; its application context is kept, so an Activity is not leaked
	 * @param preferenceName name of the preferences file
	 */
	protected AbstractAndroidPrefSettingsManager(Context context, String preferenceName) {
		Context applicationContext = context.getApplicationContext();
		// Falls back to the given context when it has no application context.
		this.context = applicationContext != null ? applicationContext : context;
		this.preferenceName = preferenceName;
	}

	/**
	 * @return the preferences file of this manager, private to the app
	 */
	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
	}
}
