/*
 * Sends one request to the first given URL on a background thread to report ad progress, ignoring
 * the response. Calling getResponseCode makes the request complete; URLs that fail the validity
 * check are skipped and every failure is only logged.
 */
package com.manage.managesdk.net;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import java.net.HttpURLConnection;
import java.net.URL;

public class ReportAdProgressTask extends AsyncTask<String, Integer, Void> {

	private static final String TAG = "MANAGE." + ReportAdProgressTask.class.getSimpleName();

	@Override
	protected Void doInBackground(String... impressionUrl) {

		// Expects at least one argument; this read sits outside the try block.
		String url = impressionUrl[0];
		HttpURLConnection huc = null;

		try {
			if(!URLUtil.isValidUrl(url)){
				return null;
			}

			URL impurl = new URL(url);
			huc = (HttpURLConnection) impurl.openConnection();
			huc.connect();
			huc.getResponseCode();
		} catch (Exception e) {
			Log.e(TAG, "Unexpected error ocurred: ", e);
		} finally {
			if (huc != null) {
				huc.disconnect();
			}
		}

		return null;
	}
}
