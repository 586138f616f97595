/*
 * Opens a full-screen web view on the address passed in the intent, and closes at once if none is
 * given. onCreate loads the page, or restores the saved page history after the activity is
 * re-created. onSaveInstanceState stores that history, onBackPressed steps back through it before
 * leaving, and onDestroy stops and frees the view.
 */
package com.cyreno.freecell;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Shows the web page named by the String extra "website" (the privacy policy or the maker's
 * site, from the settings). Links open in the same view; Back goes back through the pages
 * visited, then closes the screen.
 */
public class MobilityWeb extends Activity {

	public static final String EXTRA_WEBSITE = "website";

	private WebView webView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		String website = getIntent().getStringExtra(EXTRA_WEBSITE);
		if (website == null || website.length() == 0) {
			finish();
			return;
		}

		setContentView(R.layout.mobility_web);

		webView = (WebView) findViewById(R.id.mobilityWebView);
		// A plain WebViewClient keeps followed links inside this view instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());

		// restoreState returns null when the bundle holds no saved web state, and the page is then
		// loaded fresh.
		if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
			webView.loadUrl(website);

		Button done = (Button) findViewById(R.id.mobilityWebDone);
		done.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
			// Set to null after destroying; the null checks in the other callbacks also cover the
			// early finish in onCreate, when the view was never found.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}
