/*
 * Checks a trimmed nickname of 2 to 20 characters and writes it, together with a UUID created only
 * once, to FreeCell.settings, then logs whether it was created or changed. The opener must set the
 * static fromSettings flag before starting this screen, because the flag decides both the logged
 * source and whether MWView is told directly. Save returns RESULT_OK and Cancel returns
 * RESULT_CANCELED; back sets no result here.
 */
package com.cyreno.freecell;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

/**
 * Creates or changes the player's nickname, the "Alias" setting shown with the player's results
 * on the winning deal leaderboards. Saving also gives the nickname an id ("Alias_UUID", made once
 * and kept when the nickname changes) under which the results are reported.
 *
 * Opened from the settings (fromSettings true) or from the winning deal screen through
 * FreeCell.displayAliasConfig() (fromSettings false), which refreshes the game and the
 * leaderboards itself when this screen returns.
 */
public class AliasConfig extends Activity {

	/**
	 * Static, so it keeps its last value until an opener sets it again.
	 */
	public static boolean fromSettings = false;

	private static final int MIN_LENGTH = 2;
	private static final int MAX_LENGTH = 20;

	private EditText aliasText;
	private TextView errorText;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The nickname is one of the game's settings; without the game there is nothing to edit.
		if (FreeCell.settings == null) {
			finish();
			return;
		}

		setContentView(R.layout.alias_config);

		String alias = FreeCell.settings.getString("Alias", null);

		TextView title = (TextView) findViewById(R.id.aliasTitle);
		title.setText(alias != null ? R.string.updateAlias : R.string.createalias);

		errorText = (TextView) findViewById(R.id.aliasError);

		aliasText = (EditText) findViewById(R.id.aliasText);
		aliasText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGTH) });
		// Prefills only on a fresh start. After a rotation, the EditText restores what the player
		// had typed.
		if (alias != null && savedInstanceState == null) {
			aliasText.setText(alias);
			aliasText.setSelection(aliasText.getText().length());
		}

		// Button click sounds follow the game's Sounds setting, which is on by default.
		boolean sounds = FreeCell.settings.getBoolean("Sounds", true);

		Button save = (Button) findViewById(R.id.aliasSave);
		save.setSoundEffectsEnabled(sounds);
		save.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) { saveAlias(); }
		});

		Button cancel = (Button) findViewById(R.id.aliasCancel);
		cancel.setSoundEffectsEnabled(sounds);
		cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Length is checked after trimming, so "  a " is too short. The 20-character limit is applied
	 * while typing, before trimming.
	 */
	private void saveAlias() {
		String alias = aliasText.getText().toString().trim();

		// "." stands for "no nickname" on the leaderboards, so a nickname has at least two
		// characters.
		if (alias.length() < MIN_LENGTH) {
			errorText.setText(R.string.aliasConfigTooShort);
			errorText.setVisibility(View.VISIBLE);
			return;
		}

		// Read before the edit is committed, so it tells a first nickname apart from a change.
		boolean created = FreeCell.settings.getString("Alias", null) == null;

		SharedPreferences.Editor editor = FreeCell.settings.edit();
		editor.putString("Alias", alias);
		// The nickname and its id go into one commit, so the nickname is never saved without an
		// id.
		if (FreeCell.settings.getString("Alias_UUID", null) == null)
			editor.putString("Alias_UUID", UUID.randomUUID().toString());
		editor.commit();

		// Logs "Yes" or "No" according to the static flag set by whoever opened the screen.
		FreeCell.logEvent(created ? "Nickname_Created" : "Nickname_Changed", "fromSettings", fromSettings ? "Yes" : "No");

		// From the settings the game learns of the change here; from the winning deal screen
		// FreeCell.onActivityResult does it.
		if (fromSettings && FreeCell.mwview != null)
			FreeCell.mwview.aliasChanged();

		setResult(RESULT_OK);
		finish();
	}
}
