/*
 * Requests the win URL given as the first argument on a background thread and returns its response
 * body, which onPostExecute logs on the UI thread. The placeholder message is returned instead for
 * a null or empty URL, a status other than 200, or any exception.
 */
package com.manage.managesdk.net;

import android.os.AsyncTask;
import android.util.Log;

import com.manage.managesdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WinURLPageTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "MANAGE." + WinURLPageTask.class.getSimpleName();
	
	@Override
	protected String doInBackground(String... winUrl) {
		String bodyResponse = "Win url response body not found";
		HttpURLConnection huc = null;
		InputStream is = null;
		
		if (null == winUrl[0] || winUrl[0].isEmpty()) {
			return bodyResponse;
		}
		
		try {
			URL url = new URL(winUrl[0]);
			huc = (HttpURLConnection) url.openConnection();
			huc.connect();
			
			// The body is read only for a 200 response; any other status leaves the placeholder in
			// place.
			if (huc.getResponseCode() == 200) {
				is = huc.getInputStream();
				String returned = IOUtils.toString(is);
				bodyResponse = returned;
				
			} 
			Log.i(TAG, "win url RESPONSE: " + bodyResponse);
			
		} catch (IOException e) {
			Log.e(TAG, String.format("IOException ocurred while executing request with url '%s'", winUrl[0]), e);
		} catch (Exception e) {
			Log.e(TAG, "Unexpected error ocurred while executing request with url: ", e);
		} finally {
			// The stream is closed before the connection is dropped; is stays null when the status
			// was not 200.
			IOUtils.closeQuietly(is);
			if (huc != null){
				huc.disconnect();
			}
		}
		
		return bodyResponse;
	}
	
	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, "Win_url sent result: " + result);
	}

}
