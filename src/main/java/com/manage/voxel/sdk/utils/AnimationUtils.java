/*
 * Starts view animations for position, alpha and background color, each shaped by an optional
 * EasingInfo and an optional listener. Every public method returns at once when the view is null.
 * getInterpolator turns the easing type string into an Android interpolator. getAnimListener
 * combines a label, a JavascriptBridge and an AnimEndListener into one Animator listener that
 * reports start and end. The color methods read the view's current ColorDrawable color as the
 * starting point and animate toward a target ARGB value.
 */
package com.manage.voxel.sdk.utils;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.manage.voxel.sdk.bridge.JavascriptBridge;
import com.manage.voxel.sdk.view.AdNativeViewDialog;

public class AnimationUtils {
	/**
	 * The type selects the curve. The factor is read only for ease-in and ease-out, and the
	 * tension only for the two overshoot types. A zero value, which the one-argument constructor
	 * leaves in place, selects the interpolator's own default.
	 */
	public static class EasingInfo {
		public float factor, tension;
		public String type;
		
		public EasingInfo(String type) {
			this.type = type;
		}
		public EasingInfo(String type, float factor, float tension) {
			this.type = type;
			this.factor = factor;
			this.tension = tension;
		}
	}
	
	public static void translateAnimation(View contentView, Integer x, Integer y, long duration, final EasingInfo easingInfo, final String label, final AdNativeViewDialog.AnimEndListener animEndListener, final JavascriptBridge jsBridge) {
		if (contentView == null) return;
		// A null coordinate keeps the view's current position on that axis, truncated to an int,
		// so passing only x moves the view horizontally.
		if (x == null) x = (int) contentView.getX();
		if (y == null) y = (int) contentView.getY();
		ViewPropertyAnimator animator = contentView.animate();
		animator.x((int) x).y((int) y);
		animator.setInterpolator(getInterpolator(easingInfo));
		animator.setListener(getAnimListener(label, animEndListener, jsBridge));
		animator.setDuration(duration);
		animator.start();
	}
	
	public static void alphaAnimation(View contentView, float alpha, long duration, final EasingInfo easingInfo, final String label, final AdNativeViewDialog.AnimEndListener animEndListener, final JavascriptBridge jsBridge) {
		if (contentView == null) return;
		contentView.animate().alpha(alpha).setInterpolator(getInterpolator(easingInfo)).
				setListener(getAnimListener(label, animEndListener, jsBridge)).
				setDuration(duration).
				start();
	}
	
	/**
	 * This overload keeps the background's current RGB and animates only its alpha toward the
	 * given value.
	 */
	public static void backgroundColorAnimation(View contentView, float alpha, long duration, final EasingInfo easingInfo, final String label, final AdNativeViewDialog.AnimEndListener animEndListener, final JavascriptBridge jsBridge) {
		if (contentView == null) return;
		int argb = getCurrentArgb(contentView);
		backgroundColorAnimation(contentView, Color.red(argb), Color.green(argb), Color.blue(argb), alpha, duration, easingInfo, label, animEndListener, jsBridge);
	}
	
	public static void backgroundColorAnimation(View contentView, int red, int green, int blue, float alpha, long duration, final EasingInfo easingInfo, final String label, final AdNativeViewDialog.AnimEndListener animEndListener, final JavascriptBridge jsBridge) {
		if (contentView == null) return;
		// The alpha is a 0 to 1 fraction scaled to 0 to 255 and truncated, so 0.5 gives 127.
		int alphaInt = (int) (255*alpha);
		int fromColor = getCurrentArgb(contentView);
		int toColor = Color.argb(alphaInt, red, green, blue);
		// ArgbEvaluator blends each channel separately, and the "backgroundColor" property makes
		// the animator call setBackgroundColor on every frame.
		ObjectAnimator objectAnim = ObjectAnimator.ofObject(contentView, "backgroundColor", new ArgbEvaluator(), fromColor, toColor);
		Interpolator interpolator = getInterpolator(easingInfo);
		// A null interpolator or listener is skipped, which leaves the ObjectAnimator's defaults
		// in place.
		if (interpolator!=null) objectAnim.setInterpolator(interpolator);
		Animator.AnimatorListener animListener = getAnimListener(label, animEndListener, jsBridge);
		if (animListener!=null) objectAnim.addListener(animListener);

		objectAnim.setDuration(duration);
		objectAnim.start();
	}

	private static Animator.AnimatorListener getAnimListener(final String label, final AdNativeViewDialog.AnimEndListener animEndListener, final JavascriptBridge jsBridge) {
		// With neither a label nor an end callback, no listener is built, and a bridge passed on
		// its own has no effect.
		if (label==null&&animEndListener==null) return null;
		Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Start and finish notifications to the bridge need both a label and a bridge.
				if (label!=null&&jsBridge!=null) jsBridge.notifyStartingAnim(label);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (label!=null&&jsBridge!=null) jsBridge.notifyAnimFinished(label);
				if (animEndListener!=null) animEndListener.onAnimationEnd();
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		};
		return animListener;
	}

	private static Interpolator getInterpolator(final EasingInfo easingInfo) {
		// Type matching is exact and case-sensitive, and any other string, such as "ease-in-out",
		// falls through to AccelerateDecelerateInterpolator. For example, type "overshoot" with
		// tension 0 gives OvershootInterpolator(), while tension 2 gives OvershootInterpolator(2).
		return easingInfo==null ? null : easingInfo.type.equals("ease-in") ? easingInfo.factor ==0 ? new AccelerateInterpolator() : new AccelerateInterpolator(easingInfo.factor)
				: easingInfo.type.equals("ease-out") ? easingInfo.factor ==0 ? new DecelerateInterpolator() : new DecelerateInterpolator(easingInfo.factor)
				: easingInfo.type.equals("overshoot") ? easingInfo.tension ==0 ? new OvershootInterpolator() : new OvershootInterpolator(easingInfo.tension)
				: easingInfo.type.equals("anticipate-overshoot") ? easingInfo.tension ==0 ? new AnticipateOvershootInterpolator() : new AnticipateOvershootInterpolator(easingInfo.tension)
				: easingInfo.type.equals("linear") ? new LinearInterpolator() : new AccelerateDecelerateInterpolator();
	}

	private static int getCurrentArgb(View contentView) {
		// A background that is not a ColorDrawable yields 0, which is transparent black, so a
		// color animation then starts from fully transparent.
		int argb = 0, alpha = 0, red = 0, green = 0, blue = 0;
		if (contentView!=null) {
			Drawable contentBackground = contentView.getBackground();
			if (contentBackground instanceof ColorDrawable) {
				argb = ((ColorDrawable)contentBackground).getColor();
				// The alpha channel comes from getAlpha rather than from argb, and it is then
				// recombined with the color's red, green and blue.
				alpha = ((ColorDrawable)contentBackground).getAlpha();
				red = Color.red(argb); green = Color.green(argb); blue = Color.blue(argb);
			}
			argb = Color.argb(alpha, red, green, blue);
		}
		return argb;
	}
}
