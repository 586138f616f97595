/*
 * Checks whether Google Play Services is usable on the device. When the problem is one the user
 * can fix, it shows the library's error dialog over the given activity; otherwise it only logs.
 * Every exception is caught and logged, so callers never see a failure.
 */
package com.manage.managesdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesChecker {
	
	private static final String TAG = "MANAGE." + GooglePlayServicesChecker.class.getSimpleName();

	/**
	 * The request code passed to the error dialog; the outcome of the resolution comes back to the
	 * activity's onActivityResult with this value.
	 */
	public static final int APS_PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
	public static void checkPlayServices(Activity activity) {
		try {
			
			boolean isSupported = false;
			
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			if(resultCode == ConnectionResult.SUCCESS) {
				isSupported = true;
			}
			
			if(!isSupported) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
							APS_PLAY_SERVICES_RESOLUTION_REQUEST);
					// The dialog cannot be dismissed by an outside touch or back, so the user must
					// act on it.
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
				} else {
					Log.i(TAG, "This device is not supported with google play services.");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Unexpected error occured during google play services check: ", e);
		}
	}
}
