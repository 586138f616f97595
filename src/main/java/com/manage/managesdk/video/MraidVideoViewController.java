/*
 * Builds a full-screen black layout around a video view and plays a video URL in it, with a
 * loading dialog shown while it loads. The constructor creates the dialog once.
 * loadAndShowVideoUrl shows the dialog, replaces the activity's content with the new views and
 * looks the video view up again by its fixed id. It then attaches listeners. Either listener hides
 * the dialog. The prepared listener also switches to landscape and starts playback.
 */
package com.manage.managesdk.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.VideoView;

import com.manage.managesdk.view.VideoAdView;

public class MraidVideoViewController {
	/**
	 * Id given to the view built in setupContainer, so loadAndShowVideoUrl can find it again with
	 * findViewById.
	 */
	private static final int VIDEO_VIEW_ID = 17;
	
	private ProgressDialog adProgress;
	private Activity activity;

	public MraidVideoViewController(Activity activty) {
		this.activity = activty;
		this.adProgress = setupAdProgressDialog();
	}

	public void loadAndShowVideoUrl(String videoUrl) {
		adProgress.show();
		// The views must be in place before the lookup below, or findViewById would return null
		// and the cast view would be unusable.
		addViewComponents();
		
        Uri video = Uri.parse(videoUrl);
        final VideoView videoView = (VideoView) activity.findViewById(VIDEO_VIEW_ID);
        videoView.setVideoURI(video);
        videoView.setOnPreparedListener(setupOnPreparedListener());
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                adProgress.hide();
                // Returning false marks the error as unhandled, so the player's default error
                // handling still runs after the dialog is hidden.
                return false;
            }
        });
	}

	private void addViewComponents() {
		FrameLayout container = new FrameLayout(activity);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		container.setLayoutParams(layoutParams);
		container.setBackgroundColor(Color.BLACK);
		
		setupContainer(container);
		
		// setContentView drops whatever layout the activity showed before, so the video takes over
		// the whole screen.
		activity.setContentView(container);				
	}

	private void setupContainer(FrameLayout container) {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		VideoAdView videoAdView = new VideoAdView(activity);
		videoAdView.setId(VIDEO_VIEW_ID);
		layoutParams.gravity = Gravity.CENTER;
		videoAdView.setLayoutParams(layoutParams);
		
		container.addView(videoAdView);
	}
	
	// configuring the loading bar
	private ProgressDialog setupAdProgressDialog() {
		ProgressDialog adProgress = new ProgressDialog(activity, 0);
		// Not cancelable, so the dialog stays up until onPrepared or an error hides it.
		adProgress.setCancelable(false);
		adProgress.setMessage("Loading...");
		return adProgress;
	}
	
	// play video on loading completed
	private OnPreparedListener setupOnPreparedListener() {
		return new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				adProgress.hide();
				// Orientation is requested before start, so playback begins in landscape.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				mediaPlayer.start();
			}
		};
	}
}
