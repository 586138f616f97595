/*
 * The constructor builds a container holding a background image and a single text line. showNow
 * puts the toast on screen and schedules it to dismiss itself; dismiss cancels that pending timer
 * and removes the view. Each layout pass places the container from the in-game layout, then places
 * the children relative to the container.
 */
package com.cyreno.sfl.common;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A short text message dropped over the game (no dim, touches pass through except on the toast
 * itself, which dismisses it). Placed by the in-game XML layout's toast layers; shown through
 * SFLPopupToastQueue so toasts do not overlap.
 */
public class SFLPopupToast extends SFLPopupView implements SFLPopupToastQueue.SFLPopupToastQueueable {

	/**
	 * The time the toast stays up without a tap, in milliseconds (3 s).
	 */
	private static final int DEFAULT_DURATION_MILLIS = 3000;

	private SFLXmlLayout inGameLayout;
	private AbsoluteLayout contentLayout;
	private ImageView backgroundView;
	private TextView textView;
	private Handler handler;
	/**
	 * One instance is kept so that removeCallbacks in dismiss can find the same Runnable the timer
	 * was given.
	 */
	private Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	public SFLPopupToast(Context context, SFLXmlLayout inGameLayout, String text) {
		super(context);
		this.inGameLayout = inGameLayout;

		contentLayout = new AbsoluteLayout(context);
		addView(contentLayout);

		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		backgroundView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the down event dismisses; returning true for every event keeps the whole
				// gesture from reaching the game underneath.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					dismiss();
				}
				return true;
			}
		});
		contentLayout.addView(backgroundView);

		textView = new TextView(context);
		textView.setSingleLine();
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		contentLayout.addView(textView);

		// The full-screen root stays non-clickable, so touches outside the background pass through
		// to the game.
		setClickable(false);
	}

	@Override
	public void showNow() {
		SFLPopupViewManager.instance().addPopupView(this);
		// The handler is stored so that an early dismiss by tap cancels the timer instead of
		// leaving it to fire later.
		handler = Shared.postDelayed(dismissRunnable, DEFAULT_DURATION_MILLIS);
	}

	public void showViaQueue() {
		SFLPopupToastQueue.inst().queueNewToast(this);
	}

	public void dismiss() {
		// handler is still null if dismiss is called before showNow.
		if (handler != null) {
			handler.removeCallbacks(dismissRunnable);
		}
		SFLPopupViewManager.instance().removePopupView(this);
	}

	@Override
	protected void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged) {
		// Without a layout the children are never placed.
		if (inGameLayout == null) {
			return;
		}
		inGameLayout.setViewParams(contentLayout, "container_toast_");
		// Child layers are positioned relative to the container; the origin is put back to 0,0
		// afterwards so later placements with the same layout object are not offset.
		inGameLayout.setRootOrigin(contentLayout);
		inGameLayout.setImageViewParams(backgroundView, "img_ingame_toast_bg_");
		inGameLayout.setTextViewParams(textView, "text_toast_copy_", true);
		inGameLayout.setRootOrigin(0, 0);
	}

	@Override
	protected TimeInterpolator getShowAnimationAlphaInterpolator() {
		return new AccelerateInterpolator(1.0f);
	}

	@Override
	protected TimeInterpolator getHideAnimationAlphaInterpolator() {
		return new DecelerateInterpolator(2.0f);
	}

	@Override
	protected boolean useStandardBackgroundDim() {
		// With this false there is no darkening behind the toast, so the game stays fully visible
		// while it is up.
		return false;
	}
}
