/*
 * Reads the advertising ID through Google Play services on a new thread, because that call blocks.
 * It then switches to the UI thread to store the ID on the controller and to pass the production
 * MWX id, if one exists, to MWActivity. The MWX id comes from RequestData and is looked up by ad
 * server host.
 */
package com.cyreno.advertising;

import android.app.Activity;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.RequestData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the device's advertising ID for the controller (off the UI thread) and tells the host
 * the device id the MWX2 ad server gave this device.
 */
public class MWIDController {

	// the ad server whose device id counts as "the" MWX id (the default MWX2 host)
	private static final String PROD_MWX_HOST = "api.ads-host.example";

	private final MWActivity mwActivity;
	private final MWAdNetController controller;

	public MWIDController(MWActivity mwActivity, MWAdNetController controller) {
		this.mwActivity = mwActivity;
		this.controller = controller;
	}

	/**
	 * The MWX id the production ad server handed out, null before it has answered once.
	 */
	public static String getProdMWXID() {
		return RequestData.getMWXID(PROD_MWX_HOST);
	}

	public void requestDeviceAdvertisingID() {
		final Activity activity = mwActivity.getActivity();
		if (activity == null)
			return;
		// Gives MWXSettings a context only when none is set; an existing context is kept.
		if (MWXSettings.context == null)
			MWXSettings.context = activity;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				String id = null;
				try {
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
					if (info != null)
						id = info.getId();
				} catch (Throwable t) {
					controller.log("advertising id not available: " + t.getMessage());
				}
				final String advertisingID = id;
				final String mwid = getProdMWXID();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (advertisingID != null)
							controller.deviceAdvertisingID = advertisingID;
						if (mwid != null)
							mwActivity.onMWIDReceived(mwid);
					}
				});
			}
		});
		thread.start();
	}
}
