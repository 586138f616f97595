/*
 * Builds its whole layout in code from intent extras: either a demographic question with one
 * button per answer, or a full-screen image creative from assets with a close button. A tap on the
 * image tells MWAdNetController, fires the kochava tracker, opens clickurl or else altclickurl,
 * and finishes. The impression URL fires once per new launch. The controller hears of the
 * dismissal from onDestroy only when the activity is really finishing. fire is static and is also
 * used by MWInternalVideoActivity.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The house ad: a full screen creative from the app's assets (named in mwinternalads.json), a
 * close button, and a tap that opens the ad's link. With the extra "demoad" 1 or 2 it asks the
 * player's gender or age range instead, and stores the answer for ad targeting.
 */
public class MWInternalAdActivity extends Activity {

	private static final String[] GENDERS = { "male", "female", "other" };
	private static final String[] AGE_RANGES = { "13-17", "18-24", "25-34", "35-44", "45-54", "55-64", "65+" };

	private String clickURL;
	private String altClickURL;
	private String kochavaURL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing extra gives 0. Any value other than 1 or 2 shows the normal creative.
		int demoAd = intent.getIntExtra("demoad", 0);

		// Question screens return early: no impression is fired, and the click URL fields stay
		// null.
		if (demoAd == 1 || demoAd == 2) {
			setContentView(buildQuestion(demoAd));
			return;
		}

		clickURL = intent.getStringExtra("clickurl");
		altClickURL = intent.getStringExtra("altclickurl");
		kochavaURL = intent.getStringExtra("kochavaurl");

		// The creative is chosen by the current orientation. A rotation recreates the activity and
		// chooses again; in landscape, lcreative is used, and creative is the fallback when
		// lcreative is absent or empty.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		String creative = landscape ? intent.getStringExtra("lcreative") : intent.getStringExtra("creative");
		if (creative == null || creative.length() == 0)
			creative = intent.getStringExtra("creative");

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);

		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A failed asset open is only logged. The screen stays black but keeps its close button
		// and tap handler.
		try {
			InputStream in = getAssets().open(creative);
			image.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adClicked();
			}
		});
		root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(closeButton(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(root);

		// A saved state means the activity was recreated, for example after rotation, not shown
		// anew, so the impression is not counted twice.
		if (savedInstanceState == null)
			fire(intent.getStringExtra("impurl"));
	}

	private Button closeButton() {
		Button close = new Button(this);
		close.setText("X");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		return close;
	}

	/**
	 * The click is reported and tracked before any link opens. The ad closes whether or not a link
	 * could be opened.
	 */
	private void adClicked() {
		MWAdNetController.internalAdClicked();
		fire(kochavaURL);
		if (!open(clickURL))
			open(altClickURL);
		finish();
	}

	/**
	 * Returns false for an empty URL or when starting the intent throws, so adClicked can fall
	 * back to the alternate link.
	 */
	private boolean open(String url) {
		if (url == null || url.length() == 0)
			return false;
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	// the demographic question: 1 = gender, 2 = age range
	private View buildQuestion(final int demoAd) {
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER);
		column.setBackgroundColor(Color.BLACK);

		TextView question = new TextView(this);
		question.setTextColor(Color.WHITE);
		question.setTextSize(20);
		question.setGravity(Gravity.CENTER);
		question.setText(demoAd == 1 ? "Help us show you better ads: what is your gender?"
				: "Help us show you better ads: how old are you?");
		column.addView(question);

		// Each button captures its own answer text, which becomes the stored value: tapping
		// "25-34" stores MWAgeRange = "25-34". Skip stores nothing.
		final String[] answers = demoAd == 1 ? GENDERS : AGE_RANGES;
		for (final String answer : answers) {
			Button button = new Button(this);
			button.setText(answer);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveAnswer(demoAd, answer);
					finish();
				}
			});
			column.addView(button);
		}

		Button skip = new Button(this);
		skip.setText("No thanks");
		skip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		column.addView(skip);
		return column;
	}

	/**
	 * Writes the preference with commit, then updates the running controller if there is one, so
	 * targeting changes without a restart. Without a controller, only the preference holds the
	 * answer.
	 */
	private void saveAnswer(int demoAd, String answer) {
		SharedPreferences.Editor editor = getSharedPreferences("MWAds", MODE_PRIVATE).edit();
		editor.putString(demoAd == 1 ? "MWGender" : "MWAgeRange", answer);
		editor.commit();
		MWAdNetController controller = MWAdNetController._instance;
		if (controller != null) {
			if (demoAd == 1)
				controller.mwGender = answer;
			else
				controller.mwAgeRange = answer;
		}
	}

	// calls a tracking url in the background
	static void fire(final String url) {
		// A null or empty URL does nothing. Each call gets its own thread. The response code is
		// read only to make the request happen; the body is ignored.
		if (url == null || url.length() == 0)
			return;
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.getResponseCode();
				} catch (Throwable t) {
					// tracking is best effort
				} finally {
					if (connection != null)
						connection.disconnect();
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing leaves out a destroy caused by rotation, so the controller is told only when
		// the screen really goes away. This also runs for the question screens.
		if (isFinishing())
			MWAdNetController.internalDismissed();
	}
}
