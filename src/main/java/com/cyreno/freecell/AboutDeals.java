/*
 * Shows a fixed info page through the shared info_page layout, fills its title and text from
 * string resources, and closes when Done is tapped.
 */
package com.cyreno.freecell;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * About the deals: numbered, random and winning deals, and replays. Opened from the settings.
 */
public class AboutDeals extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or the platform throws; here it
		// runs even before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_page);

		((TextView) findViewById(R.id.infoPageTitle)).setText(R.string.prefAbout);
		((TextView) findViewById(R.id.infoPageText)).setText(R.string.aboutDealsText);

		Button done = (Button) findViewById(R.id.infoPageDone);
		done.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
	}
}
