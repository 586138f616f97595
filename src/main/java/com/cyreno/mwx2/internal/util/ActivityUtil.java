/*
 * Reads the default display's real pixel size and current rotation, works out whether the device's
 * natural orientation is portrait, and maps the rotation to the matching ActivityInfo
 * screen-orientation constant.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class ActivityUtil {
	
	public static int getScreenOrientation(final Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics are the full panel size, including areas taken by system bars.
		display.getRealMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int rotation = display.getRotation();

		boolean isPortrait;
		// if the device's natural orientation is portrait:
		if (   (height >= width && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
				|| (width >= height && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}

		if (isPortrait) {
			switch(rotation) {
				// Any rotation value outside the four cases is treated like ROTATION_0.
				default:				
				case Surface.ROTATION_0:
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				case Surface.ROTATION_90:
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				case Surface.ROTATION_180:
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				case Surface.ROTATION_270:
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		} else {
			// On a landscape-natural device the mapping shifts one step. For example, rotation 90
			// on a 1920x1080 tablet yields REVERSE_PORTRAIT.
			switch(rotation) {
				default:
				case Surface.ROTATION_0:
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				case Surface.ROTATION_90:
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				case Surface.ROTATION_180:
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				case Surface.ROTATION_270:
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
	}
}
