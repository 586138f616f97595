/*
 * Handles an ad click on a background thread. It shows a blocking progress dialog, resolves the
 * click URL to its first redirect target unless it is already a market link, then opens the result
 * with a view intent and finishes the hosting activity. The resolved URL passes from the worker
 * thread to the UI thread through the adUrl field, which doInBackground sets and onPostExecute
 * reads.
 */
package com.manage.managesdk.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReportAdClickedTask extends AsyncTask<String, Integer, String> {

	private static final String TAG = "MANAGE." + ReportAdClickedTask.class.getSimpleName();
	
	/**
	 * A URL starting with the web store prefix has it swapped for the market scheme, turning a
	 * store web link into a market deep link.
	 */
	private static final String GOOGLE_PLAY_STRING = "https://play.google.com/store/apps/";
	private static final String GOOGLE_MARKET_STRING = "market://";
	
	/**
	 * Written on the worker thread by postData and read on the UI thread in onPostExecute;
	 * AsyncTask runs these in that order.
	 */
	private String adUrl;
	private ProgressDialog adProgress;
	
	private Activity activity;

	public ReportAdClickedTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		adProgress = setupAdProgressDialog();
		adProgress.show() ;
	}

	private ProgressDialog setupAdProgressDialog(){
		ProgressDialog adProgress = new ProgressDialog(activity,0);
		// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
		adProgress.setCancelable(false);
		adProgress.setMessage("Loading...");
	    return adProgress;
	}
	
	@Override
	protected String doInBackground(String... addata) {
		// Only the first URL is used; any further arguments are ignored.
		if (addata.length > 0) {
			postData(addata[0]);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The intent is launched before the dialog is dismissed and the activity finished; the new
		// task flag lets the target run in its own task after this activity is gone.
		startActivity(adUrl);
		adProgress.dismiss();
		activity.finish();
	}
	
	private void startActivity(String link){
		String cleanLink = convertLinkForMarket(link);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cleanLink));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
	}
	
	private String convertLinkForMarket(String clickUrl){
		String converted = clickUrl;
		if(converted.startsWith(GOOGLE_PLAY_STRING)){
			converted = converted.replace(GOOGLE_PLAY_STRING, GOOGLE_MARKET_STRING);
		}
		return converted;
	}
	
	
	private void postData(String addata){
		String returl = addata;
		
		// if it is not a market deep link, resolve a possible redirect
		if (!returl.startsWith(GOOGLE_MARKET_STRING)) {
			returl = requestUrlString(addata);
		}
		
		adUrl = returl;
	}
	
	private String requestUrlString(String urlString) {
		String url = urlString;
		HttpURLConnection urlConnection = null;

		try {
			URL requestUrl = new URL(url);
			urlConnection = (HttpURLConnection) requestUrl.openConnection();
			// Redirects are not followed automatically, so the Location of the first response can
			// be read; only one hop is resolved.
			urlConnection.setInstanceFollowRedirects(false);
			int statusCode = urlConnection.getResponseCode();

			// Only 302, 301 and 303 count; any other status keeps the original URL.
			boolean isDirect = (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| statusCode == HttpURLConnection.HTTP_MOVED_PERM
					|| statusCode == HttpURLConnection.HTTP_SEE_OTHER);

			if (isDirect) {
				// With no Location header the original URL is kept; a relative one is resolved
				// against it.
				String location = urlConnection.getHeaderField("Location");
				if (location != null) {
					url = requestUrl.toURI().resolve(location).toString();
				}
			}

		} catch (IOException e) {
			// On any failure the input URL is returned, because the reassignment of url is the
			// last step in the try block.
			Log.e(TAG, "Network or server problem occured during ad click: ", e);
		} catch (Exception e) {
			Log.e(TAG, "Unexpected error occurred occured during ad click: ", e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return url;
	}
}
