/*
 * Wraps android.util.Log behind one static on/off switch and a tag prefix that all callers share.
 * Each level method forwards to the matching Log call only while logging is enabled, and it puts
 * the prefix in front of the tag. For example, prefix "Voxel" and tag "IOUtils" give
 * "VoxelIOUtils".
 */
package com.manage.voxel.sdk.utils;

import android.util.Log;

/**
 * Simple class for logging purposes.  
 * By default, logging is disabled but you can turn it on/off 
 * with the setLoggingEnabled method.
 * 
 */
public class LogHelper {

	/**
	 * Logging is off by default. The flag is static, so one call turns logging on or off for every
	 * class in the process.
	 */
	private static boolean isEnabled = false;
	private static String tagPrefix = "Voxel";
	
	public static void setLoggingEnabled(boolean enabled) {
		isEnabled = enabled;
	}
	
	public static void setTagPrefix(String aTagPrefix) {
		// A null prefix is stored as an empty string, so tags are never prefixed with the literal
		// text "null".
		tagPrefix = aTagPrefix == null ? "" : aTagPrefix;
	}

	public static void v(String tag, String text) {
		if (isEnabled)
			Log.v(tagPrefix + tag, text);
	}

	public static void v(String tag, String text, Throwable err) {
		if (isEnabled)
			Log.v(tagPrefix + tag, text, err);
	}

	public static void d(String tag, String text) {
		if (isEnabled)
			Log.d(tagPrefix + tag, text);
	}
	
	public static void d(String tag, String text, Throwable err) {
		if (isEnabled)
			Log.d(tagPrefix + tag, text, err);
	}
	
	public static void i(String tag, String text) {
		if (isEnabled)
			Log.i(tagPrefix + tag, text);
	}
	
	public static void i(String tag, String text, Throwable err) {
		if (isEnabled)
			Log.i(tagPrefix + tag, text, err);
	}
	
	public static void w(String tag, String text) {
		if (isEnabled)
			Log.w(tagPrefix + tag, text);
	}
	
	public static void w(String tag, String text, Throwable err) {
		if (isEnabled)
			Log.w(tagPrefix + tag, text, err);
	}
	
	public static void e(String tag, String text) {
		if (isEnabled)
			Log.e(tagPrefix + tag, text);
	}
	
	public static void e(String tag, String text, Throwable err) {
		if (isEnabled)
			Log.e(tagPrefix + tag, text, err);
	}
}
