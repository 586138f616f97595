/*
 * Activity hooks: a start/stop switch, a market-origin flag and an ad-skip handler.
 */
package com.cyreno.freecell;

import android.view.View;

public interface MWActivity {
	
	void setNoStartStop();
	boolean getFromAndroidMarket();
	void internalAdSkipAction(View view);

}
