/*
 * Hosts SFLStatsScreen as the whole content of an activity and fills it with a games group from
 * Statistics. When the progression UI is enabled, it also adds a progression group and the title
 * rows. The screen's listener ties its dismissal to finishing the activity and its reset button to
 * a confirmation dialog; choosing Reset clears the statistics and fills the screen again. Back is
 * passed to the screen's dismiss, so that path also ends in finish.
 */
package com.cyreno.freecell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.cyreno.sfl.common.SFLStatsScreen;
import com.cyreno.sfl.progression.SFLProgressionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the statistics screen (SFLStatsScreen in its full-screen design) as its own activity:
 * the game statistics of Statistics and, when goals are on, the progression level and the titles
 * earned. Opened from the settings and from the play menu.
 */
public class StatisticsActivity extends Activity {

	private SFLStatsScreen statsScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The statistics belong to the game's settings; without the game there is nothing to show.
		if (FreeCell.settings == null) {
			finish();
			return;
		}

		// A static setting, made before the screen is constructed so that this instance uses the
		// full-screen design.
		SFLStatsScreen.setFullScreenLayout(true);
		statsScreen = new SFLStatsScreen(this, new SFLStatsScreen.SFLStatsScreenListener() {
			@Override
			public void onDismissed() {
				finish();
			}

			@Override
			public void onResetClicked() {
				askResetStatistics();
			}
		});
		setContentView(statsScreen);

		// Filled after the screen is set as content; fillStats runs again after a reset to show
		// the zeroed values.
		fillStats();
	}

	private void fillStats() {
		List<SFLStatsScreen.StatGroup> groups = new ArrayList<SFLStatsScreen.StatGroup>();
		groups.add(new SFLStatsScreen.StatGroup(getString(R.string.statsGroupGames), Statistics.instance().getStatRows(this)));

		SFLProgressionManager progression = SFLProgressionManager.instance();
		boolean showProgression = progression.isUiEnabled();
		if (showProgression) {
			groups.add(new SFLStatsScreen.StatGroup(getString(R.string.statsGroupProgression), progression.getStatRows()));
		}
		statsScreen.setStatGroups(groups);
		// Null is passed when progression is off, so no titles are given.
		statsScreen.setTitleRows(showProgression ? progression.getTitleRows() : null);
	}

	private void askResetStatistics() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.statsResetTitle));
		builder.setMessage(getString(R.string.statsResetMessage));
		builder.setPositiveButton(getString(R.string.reset), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Statistics.instance().reset();
				FreeCell.logEvent("StatisticsReset");
				fillStats();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setCancelable(true);
		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		// statsScreen is null only when onCreate ended early for lack of settings, and Back then
		// behaves as usual.
		if (statsScreen != null)
			statsScreen.dismiss();
		else
			super.onBackPressed();
	}
}
