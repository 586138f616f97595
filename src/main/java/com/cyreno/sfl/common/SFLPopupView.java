/*
 * The manager adds the popup, calls updateOrientation and then layoutViews with the root size, and
 * uses lastLayoutWidth/Height to decide sizeChanged. The dim view is made and wired here, but it
 * is not a child; the manager places it behind the popup. Taps on the dim reach onDimViewTouched
 * and Back reaches onBackPressed, and both do nothing unless a subclass overrides them.
 */
package com.cyreno.sfl.common;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;

/**
 * Base of the library's in-activity popups. A popup is a full-screen AbsoluteLayout laid over the
 * app's main view group by SFLPopupViewManager; subclasses create their child views and place them in
 * layoutViews(). Behind the popup (as a sibling, not a child) sits a dim view that darkens the game
 * and takes the touches meant for it; the standard show and hide animations fade the dim and
 * pop/fade the popup. Subclasses switch any of these off through the use...() hooks.
 */
public abstract class SFLPopupView extends AbsoluteLayout {

	protected Context context;
	/**
	 * Defaults until the first updateOrientation call.
	 */
	protected boolean isPortrait = true;
	protected boolean isLandscape = false;
	/** The dim behind the popup; only put on screen when useStandardBackgroundDim(). */
	protected View dimView;

	/** Last size given to layoutViews, used by the manager to tell whether the size changed. */
	int lastLayoutWidth = -1;
	/**
	 * Starting at -1 means no real size matches, so the first layout always gets sizeChanged true.
	 */
	int lastLayoutHeight = -1;
	boolean removing = false;

	public SFLPopupView(Context context) {
		super(context);
		this.context = context;

		dimView = new View(context);
		// Black at alpha 160 of 255, about 63% opaque.
		dimView.setBackgroundColor(Color.argb(160, 0, 0, 0));
		// Being clickable makes the dim consume taps so they never reach the game; sound effects
		// are off so those taps make no click.
		dimView.setClickable(true);
		dimView.setSoundEffectsEnabled(false);
		dimView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDimViewTouched();
			}
		});
	}

	public View getDimView() {
		return dimView;
	}

	/**
	 * Places the child views for a root of the given size. sizeChanged is true on the first layout
	 * and whenever the size differs from the previous layout.
	 */
	protected abstract void layoutViews(int width, int height, boolean sizeChanged);

	/** Called by the manager before layoutViews with the root size. */
	void updateOrientation(int width, int height) {
		// A square root counts as portrait, for example 800 by 800.
		isPortrait = width <= height;
		isLandscape = !isPortrait;
	}

	/** The Back key while this popup is on top; true when it was handled. */
	protected boolean onBackPressed() {
		// The default false means this popup did not handle Back.
		return false;
	}

	/** A tap on the dim view behind the popup. */
	protected void onDimViewTouched() {
	}

	protected boolean useStandardBackgroundDim() {
		return true;
	}

	protected boolean useStandardShowAnimation() {
		return true;
	}

	protected boolean useStandardHideAnimation() {
		return true;
	}

	/** Whether the standard show animation overshoots its scale a little before settling. */
	protected boolean shouldShowAnimationBounce() {
		return true;
	}

	protected TimeInterpolator getShowAnimationAlphaInterpolator() {
		return new LinearInterpolator();
	}

	protected TimeInterpolator getHideAnimationAlphaInterpolator() {
		return new LinearInterpolator();
	}

	/** Called when the show animation has ended (at once when there is none). */
	protected void onShowAnimationFinished() {
	}

	/** Called after the popup has been taken off the screen. */
	protected void onRemovePopupViewFinished() {
	}

	protected void setAbsParams(View view, int x, int y, int width, int height) {
		// Both overloads pass straight to Shared, so subclasses place views the same way as the
		// rest of the library.
		Shared.setAbsParams(view, x, y, width, height);
	}

	protected void setAbsParams(View view, float x, float y, float width, float height) {
		Shared.setAbsParams(view, x, y, width, height);
	}

	protected int getAbsParamX(View view) {
		return Shared.getAbsParamX(view);
	}

	protected int getAbsParamY(View view) {
		return Shared.getAbsParamY(view);
	}
}
