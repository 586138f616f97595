/*
 * Keeps an ordered list of the popups attached to the main view group, bottom first, and is the
 * one place that attaches, animates and detaches them. addPopupView detaches the popup and its dim
 * from any old parent, adds the dim and then the popup, lays them out and starts the show
 * animation. removePopupView marks the popup as removing and either animates it out or detaches it
 * at once in finishRemoval. The removing flag and runningAnimations are the shared state: every
 * entry point first cancels the popup's running animation, so a show and a hide never overlap.
 * layoutPopup is the single path that sizes a popup, used on add and after every screen-size
 * change.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts SFLPopupViews on and off the app's main view group (SFLApp.getMainViewGroup()), runs their
 * standard show/hide animations, lays them out again when the screen size changes and hands the Back
 * key to the top-most one.
 */
public class SFLPopupViewManager {

	private static final String TAG = "SFL.PopupViewManager";
	/**
	 * Animation lengths in milliseconds, as passed to AnimatorSet.setDuration.
	 */
	private static final long SHOW_DURATION = 250;
	private static final long HIDE_DURATION = 200;

	private static SFLPopupViewManager self;

	/** Popups on screen, bottom first. */
	private final List<SFLPopupView> popupViews = new ArrayList<SFLPopupView>();
	/**
	 * At most one show or hide animator per popup; an entry leaves the map when its animator ends
	 * or when cancelAnimation cancels it.
	 */
	private final Map<SFLPopupView, Animator> runningAnimations = new HashMap<SFLPopupView, Animator>();

	/**
	 * Lazily creates the single manager; synchronized so two threads cannot each create one.
	 */
	public static synchronized SFLPopupViewManager instance() {
		if (self == null) {
			self = new SFLPopupViewManager();
		}
		return self;
	}

	private SFLPopupViewManager() {
	}

	/** Puts the popup (and its dim) on top of the main view group, lays it out and shows it. */
	public void addPopupView(final SFLPopupView popup) {
		if (popup == null) {
			return;
		}
		ViewGroup root = SFLApp.getMainViewGroup();
		if (root == null) {
			Log.e(TAG, "addPopupView(): no main view group");
			return;
		}

		// Stops any running show or hide first; a cancelled hide's listener sees canceled = true
		// and so does not detach the popup.
		cancelAnimation(popup);
		if (popup.removing) {
			// Shown again while it was being hidden: keep it where it is.
			popup.removing = false;
			popup.setAlpha(1f);
			popup.setScaleX(1f);
			popup.setScaleY(1f);
			popup.getDimView().setAlpha(1f);
			// Moving it to the end of the list makes it the top-most popup for onBackPressed.
			popupViews.remove(popup);
			popupViews.add(popup);
			layoutPopup(popup, true);
			// No show animation runs on this path, so the finished callback is called directly.
			popup.onShowAnimationFinished();
			return;
		}
		// Already showing: only refresh its layout, and let the size check in layoutPopup decide
		// sizeChanged.
		if (popupViews.contains(popup)) {
			layoutPopup(popup, false);
			return;
		}

		// A view can have only one parent, and addView throws if it already has one, so both views
		// are detached first.
		detach(popup.getDimView());
		detach(popup);

		int width = getRootWidth(root);
		int height = getRootHeight(root);
		if (popup.useStandardBackgroundDim()) {
			// The dim is added before the popup, so it sits just under the popup in the root's
			// child order.
			root.addView(popup.getDimView(), makeParams(root, width, height));
		}
		root.addView(popup, makeParams(root, width, height));
		popupViews.add(popup);

		// Forgets the size from any earlier showing so the stored size is refreshed by this
		// layout.
		popup.lastLayoutWidth = -1;
		popup.lastLayoutHeight = -1;
		layoutPopup(popup, true);

		if (popup.useStandardShowAnimation()) {
			runShowAnimation(popup);
		} else {
			popup.onShowAnimationFinished();
		}
	}

	/** Hides the popup (with the standard animation if it uses it) and takes it off the screen. */
	public void removePopupView(final SFLPopupView popup) {
		// Nothing to do when a hide is already under way or the popup was never shown.
		if (popup == null || popup.removing) {
			return;
		}
		if (!popupViews.contains(popup) && popup.getParent() == null) {
			return;
		}
		cancelAnimation(popup);
		popup.removing = true;

		// A detached popup cannot be seen animating, so it is removed at once instead.
		if (popup.useStandardHideAnimation() && popup.getParent() != null) {
			AnimatorSet set = new AnimatorSet();
			// The hide starts from the current alpha and scale, so a popup interrupted half-way
			// through showing fades from where it is rather than jumping.
			ObjectAnimator alpha = ObjectAnimator.ofFloat(popup, "alpha", popup.getAlpha(), 0f);
			alpha.setInterpolator(popup.getHideAnimationAlphaInterpolator());
			AnimatorSet.Builder builder = set.play(alpha)
					.with(ObjectAnimator.ofFloat(popup, "scaleX", popup.getScaleX(), 0.9f))
					.with(ObjectAnimator.ofFloat(popup, "scaleY", popup.getScaleY(), 0.9f));
			if (popup.getDimView().getParent() != null) {
				builder.with(ObjectAnimator.ofFloat(popup.getDimView(), "alpha", popup.getDimView().getAlpha(), 0f));
			}
			set.setDuration(HIDE_DURATION);
			// cancel() calls onAnimationCancel before onAnimationEnd, so the flag keeps a
			// cancelled hide from detaching a popup that addPopupView is showing again.
			set.addListener(new Shared.AnimatorListenerAdaptor() {
				private boolean canceled = false;

				@Override
				public void onAnimationCancel(Animator animation) {
					canceled = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					runningAnimations.remove(popup);
					if (!canceled && popup.removing) {
						finishRemoval(popup);
					}
				}
			});
			runningAnimations.put(popup, set);
			set.start();
		} else {
			finishRemoval(popup);
		}
	}

	/**
	 * Restores alpha and scale to 1 after detaching, so a later addPopupView starts from normal
	 * values before its own animation.
	 */
	private void finishRemoval(SFLPopupView popup) {
		popup.removing = false;
		popupViews.remove(popup);
		detach(popup.getDimView());
		detach(popup);
		popup.setAlpha(1f);
		popup.setScaleX(1f);
		popup.setScaleY(1f);
		popup.getDimView().setAlpha(1f);
		popup.onRemovePopupViewFinished();
		// The toast queue is told only after the toast's views are off the screen.
		if (popup instanceof SFLPopupToastQueue.SFLPopupToastQueueable) {
			SFLPopupToastQueue.inst().onToastFinished((SFLPopupToastQueue.SFLPopupToastQueueable) popup);
		}
	}

	/** Raises the popups on screen and their dims, in their order, above views raised after them. */
	public void bringPopupsToFront() {
		if (popupViews.isEmpty())
			return; // the usual case: cards are raised many times a deal
		ViewGroup root = SFLApp.getMainViewGroup();
		// Matches are gathered first because bringToFront reorders the root's children, which
		// would upset the index loop; walking the children rather than popupViews keeps their
		// current stacking order.
		List<View> onTop = new ArrayList<View>();
		for (int i = 0; root != null && i < root.getChildCount(); i++) {
			for (SFLPopupView popup : popupViews) {
				if (root.getChildAt(i) == popup || root.getChildAt(i) == popup.getDimView()) {
					onTop.add(root.getChildAt(i));
				}
			}
		}
		for (View view : onTop) {
			view.bringToFront();
		}
	}

	/** Lays every popup out again; popups whose root size changed get sizeChanged = true. */
	public void layoutViews() {
		// Iterates over a copy, so a popup's layoutViews may add or remove popups without breaking
		// the loop.
		for (SFLPopupView popup : new ArrayList<SFLPopupView>(popupViews)) {
			layoutPopup(popup, false);
		}
	}

	/** Hands the Back key to the popups from the top down; true when one of them handled it. */
	public boolean onBackPressed() {
		// From the end of the list, so the top-most popup gets the key first; popups being hidden
		// are skipped.
		for (int i = popupViews.size() - 1; i >= 0; i--) {
			SFLPopupView popup = popupViews.get(i);
			if (!popup.removing && popup.onBackPressed()) {
				return true;
			}
		}
		return false;
	}

	/** Whether any popup that darkens the screen (a modal one) is showing. */
	public boolean isModalPopupShowing() {
		for (SFLPopupView popup : popupViews) {
			if (!popup.removing && popup.useStandardBackgroundDim()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * False while the hide animation runs, even though the popup is still in the list.
	 */
	public boolean isPopupViewShowing(SFLPopupView popup) {
		return popupViews.contains(popup) && !popup.removing;
	}

	private void layoutPopup(SFLPopupView popup, boolean force) {
		ViewParent parent = popup.getParent();
		// An attached popup is sized against its actual parent; an unattached one against the main
		// view group.
		ViewGroup root = parent instanceof ViewGroup ? (ViewGroup) parent : SFLApp.getMainViewGroup();
		if (root == null) {
			return;
		}
		int width = getRootWidth(root);
		int height = getRootHeight(root);
		// With force false, sizeChanged is true only when a dimension differs from the last
		// layout; for example, a change from 1080x1920 to 1920x1080 makes both differ.
		boolean sizeChanged = force || width != popup.lastLayoutWidth || height != popup.lastLayoutHeight;
		popup.lastLayoutWidth = width;
		popup.lastLayoutHeight = height;

		if (popup.getParent() != null) {
			popup.setLayoutParams(makeParams(root, width, height));
		}
		if (popup.getDimView().getParent() != null) {
			popup.getDimView().setLayoutParams(makeParams(root, width, height));
		}
		// The pivot is the centre of the root, e.g. (540, 960) on a 1080x1920 screen, so the 0.8
		// and 0.9 scale animations grow and shrink about the middle.
		popup.setPivotX(width / 2f);
		popup.setPivotY(height / 2f);
		popup.updateOrientation(width, height);
		popup.layoutViews(width, height, sizeChanged);
	}

	private void runShowAnimation(final SFLPopupView popup) {
		AnimatorSet set = new AnimatorSet();
		ObjectAnimator alpha = ObjectAnimator.ofFloat(popup, "alpha", 0f, 1f);
		alpha.setInterpolator(popup.getShowAnimationAlphaInterpolator());
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(popup, "scaleX", 0.8f, 1f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(popup, "scaleY", 0.8f, 1f);
		// Overshoot with tension 2 lets the scale pass 1 briefly before settling; otherwise the
		// scale decelerates into 1.
		if (popup.shouldShowAnimationBounce()) {
			scaleX.setInterpolator(new OvershootInterpolator(2f));
			scaleY.setInterpolator(new OvershootInterpolator(2f));
		} else {
			scaleX.setInterpolator(new DecelerateInterpolator());
			scaleY.setInterpolator(new DecelerateInterpolator());
		}
		AnimatorSet.Builder builder = set.play(alpha).with(scaleX).with(scaleY);
		if (popup.getDimView().getParent() != null) {
			builder.with(ObjectAnimator.ofFloat(popup.getDimView(), "alpha", 0f, 1f));
		}
		set.setDuration(SHOW_DURATION);
		set.addListener(new Shared.AnimatorListenerAdaptor() {
			private boolean canceled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				runningAnimations.remove(popup);
				// A cancelled show, because the popup was hidden or added again, does not report
				// that it finished.
				if (!canceled) {
					popup.onShowAnimationFinished();
				}
			}
		});
		runningAnimations.put(popup, set);
		set.start();
	}

	private void cancelAnimation(SFLPopupView popup) {
		Animator animator = runningAnimations.remove(popup);
		if (animator != null) {
			animator.cancel();
		}
	}

	private static void detach(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
	}

	/**
	 * SFLApp's width is used when it is positive; otherwise the root's own width, which is 0
	 * before the root has been laid out.
	 */
	private static int getRootWidth(ViewGroup root) {
		int width = SFLApp.getWidth();
		return width > 0 ? width : root.getWidth();
	}

	private static int getRootHeight(ViewGroup root) {
		int height = SFLApp.getHeight();
		return height > 0 ? height : root.getHeight();
	}

	/**
	 * An AbsoluteLayout needs an explicit size and position, so the popup covers it from (0, 0);
	 * any other group simply fills its parent.
	 */
	private static ViewGroup.LayoutParams makeParams(ViewGroup root, int width, int height) {
		if (root instanceof AbsoluteLayout) {
			return new AbsoluteLayout.LayoutParams(width, height, 0, 0);
		}
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
