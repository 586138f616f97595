/*
 * Chooses an image or video player by the creative's file extension and layers a countdown and a
 * hidden close button over it. finished() reveals the close button when the video completes or
 * fails, or when the image countdown reaches zero. The countdown works by a Handler posting tick
 * once a second on the UI thread. Back is ignored until the close button shows. The impression
 * fires on first creation, and onDestroy tells the controller of the dismissal only when the
 * activity is really finishing.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The house rewarded video: plays the creative from the app's assets (named in
 * mwinternalvideo.json), then offers close and a link. A creative that is an image is shown for
 * IMAGE_SECONDS instead, with a countdown. Closing always earns the reward (the controller grants
 * it when this screen goes away).
 */
public class MWInternalVideoActivity extends Activity {

	private static final int IMAGE_SECONDS = 5;

	private String clickURL;
	private String kochavaURL;
	private Button close;
	private TextView countdown;
	private final Handler handler = new Handler();
	/**
	 * Holds the number the countdown shows. It stays 0 while a video plays, so the countdown text
	 * is empty.
	 */
	private int secondsLeft;

	/**
	 * With IMAGE_SECONDS at 5, the screen shows 5, then 4, 3, 2 and 1 at one-second steps. The
	 * fifth tick reaches 0 and calls finished instead of posting again.
	 */
	private final Runnable tick = new Runnable() {
		public void run() {
			secondsLeft--;
			if (secondsLeft <= 0) {
				finished();
			} else {
				countdown.setText(String.valueOf(secondsLeft));
				handler.postDelayed(tick, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String creative = intent.getStringExtra("creative");
		clickURL = intent.getStringExtra("clickurl");
		kochavaURL = intent.getStringExtra("kochavaurl");

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		FrameLayout.LayoutParams full = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		View.OnClickListener clicked = new View.OnClickListener() {
			public void onClick(View v) {
				adClicked();
			}
		};

		// The extension test ignores case, so "Promo.JPG" counts as an image. A null name takes
		// the video branch and fails in copyAsset.
		String lower = creative == null ? "" : creative.toLowerCase();
		if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp")) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			try {
				InputStream in = getAssets().open(creative);
				image.setImageBitmap(BitmapFactory.decodeStream(in));
				in.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			image.setOnClickListener(clicked);
			root.addView(image, full);
			secondsLeft = IMAGE_SECONDS;
			handler.postDelayed(tick, 1000);
		} else {
			VideoView video = new VideoView(this);
			video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					finished();
				}
			});
			video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					finished();
					return true;
				}
			});
			video.setOnClickListener(clicked);
			root.addView(video, full);
			try {
				video.setVideoPath(copyAsset(creative).getPath());
				video.start();
			} catch (Throwable t) {
				t.printStackTrace();
				// If the copy or the player setup throws, a one-second countdown runs instead, so
				// the close button still appears.
				secondsLeft = 1;
				handler.postDelayed(tick, 1000);
			}
		}

		countdown = new TextView(this);
		countdown.setTextColor(Color.WHITE);
		countdown.setTextSize(18);
		// Set up after the branch so the starting number is known. Posted ticks and player
		// callbacks run only after onCreate returns, by which time countdown and close exist.
		countdown.setText(secondsLeft > 0 ? String.valueOf(secondsLeft) : "");
		root.addView(countdown, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

		close = new Button(this);
		close.setText("X");
		// Stays hidden until finished(). onBackPressed checks this visibility to decide whether
		// leaving is allowed.
		close.setVisibility(View.GONE);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		setContentView(root);

		// Fires only on first creation, so a recreation after rotation does not count a second
		// impression.
		if (savedInstanceState == null)
			MWInternalAdActivity.fire(intent.getStringExtra("impurl"));
	}

	// VideoView cannot read assets, so the video is copied to the cache first
	private File copyAsset(String name) throws java.io.IOException {
		// The cache file is named after the last path part of the asset. An existing non-empty
		// file is reused, so later showings skip the copy.
		File out = new File(getCacheDir(), new File(name).getName());
		if (out.exists() && out.length() > 0)
			return out;
		InputStream in = getAssets().open(name);
		FileOutputStream os = new FileOutputStream(out);
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			os.write(buffer, 0, read);
		os.close();
		in.close();
		return out;
	}

	// the video is over: the player may close it now
	private void finished() {
		// Removing tick first keeps a pending tick from running after the close button is shown. A
		// second call only repeats the same settings.
		handler.removeCallbacks(tick);
		countdown.setText("");
		close.setVisibility(View.VISIBLE);
	}

	/**
	 * A click leaves this screen open, because only the close button or back ends it. A failed
	 * link is only logged.
	 */
	private void adClicked() {
		MWAdNetController.internalAdClicked();
		MWInternalAdActivity.fire(kochavaURL);
		if (clickURL != null && clickURL.length() > 0) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickURL)));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// leaving before the end is allowed only once the close button is up
		if (close != null && close.getVisibility() == View.VISIBLE)
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending ticks so that none run after the screen is gone. isFinishing keeps a
		// rotation from counting as a dismissal.
		handler.removeCallbacks(tick);
		if (isFinishing())
			MWAdNetController.internalVideoDismissed();
	}
}
