/*
 * Runs one view animation whose clock is driven from outside. Setters configure the effects and
 * chaining. start() records the translation origin, shows progress 0 and notifies listeners. Each
 * update(deltaMs) adds to elapsed, turns elapsed/duration into an interpolated fraction and writes
 * every enabled effect. Finishing clears running, notifies listeners, runs all end actions and,
 * only on natural completion, starts the chained animator. Configure before start, because
 * applyProgress reads the fields on every tick.
 */
package com.cyreno.sfl.animation;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One property animation on one view, advanced by MWViewPropertyAnimatorManager's shared tick
 * (update(deltaMs)) instead of its own timer. Moves are relative (translationXBy) or along a
 * quadratic curve, alpha goes between two given values. When the animation finishes its end actions
 * run and the chained completion animation (if any) starts.
 *
 * With MWViewPropertyAnimatorManager.useFallback (no View properties before API 11) moves are done
 * through the view's AbsoluteLayout params and alpha is not animated.
 */
public class MWViewPropertyAnimator {

	private final View view;
	private MWViewPropertyAnimator completion;
	private final String tag;
	/**
	 * registerListener rejects null and duplicates, so each listener is told once per event.
	 */
	private final List<MWViewPropertyAnimatorListener> listeners = new ArrayList<MWViewPropertyAnimatorListener>();
	private final List<Runnable> endActions = new ArrayList<Runnable>();

	/**
	 * Milliseconds, compared with the summed deltaMs passed to update.
	 */
	private long duration = 300;
	private Interpolator interpolator = new LinearInterpolator();

	private boolean animateTranslationX = false;
	private float translationXDelta;
	private float translationXStart;

	private boolean animateAlpha = false;
	private float alphaFrom;
	private float alphaTo;

	private boolean animateCurve = false;
	private Point curveStart;
	private Point curveControl;
	private Point curveEnd;

	private boolean running = false;
	private float elapsed;

	public MWViewPropertyAnimator(View view, MWViewPropertyAnimator completion, String tag) {
		this.view = view;
		this.completion = completion;
		this.tag = tag;
	}

	public void registerListener(MWViewPropertyAnimatorListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public View getView() {
		return view;
	}

	public String getTag() {
		return tag;
	}

	public boolean getRunning() {
		return running;
	}

	public MWViewPropertyAnimator setDuration(long duration) {
		// Negative durations become 0, which makes the first update jump straight to the end.
		this.duration = Math.max(0, duration);
		return this;
	}

	public MWViewPropertyAnimator setInterpolator(Interpolator interpolator) {
		// Null restores the linear default instead of failing on the next frame.
		this.interpolator = interpolator == null ? new LinearInterpolator() : interpolator;
		return this;
	}

	/** Moves the view by the given distance on x, starting from where it is when the animation starts. */
	public MWViewPropertyAnimator translationXBy(float distance) {
		animateTranslationX = true;
		translationXDelta = distance;
		return this;
	}

	public MWViewPropertyAnimator translationXBy(int distance) {
		return translationXBy((float) distance);
	}

	/** Animates alpha from 'from' to 'to'. */
	public MWViewPropertyAnimator alpha(float to, float from) {
		// Note the argument order: alpha(0f, 1f) fades from 1 to 0.
		animateAlpha = true;
		alphaTo = to;
		alphaFrom = from;
		return this;
	}

	/** Moves the view's top-left corner along the quadratic Bezier curve start-control-end. */
	public MWViewPropertyAnimator alongQuadCurve(Point start, Point control, Point end) {
		animateCurve = true;
		// The points are copied, so later changes to the caller's Point objects do not move the
		// curve.
		curveStart = new Point(start);
		curveControl = new Point(control);
		curveEnd = new Point(end);
		return this;
	}

	/** The animation started when this one finishes. */
	public MWViewPropertyAnimator onCompletion(MWViewPropertyAnimator next) {
		completion = next;
		return this;
	}

	/** An action run when this animation finishes. */
	public MWViewPropertyAnimator onCompletion(Runnable action) {
		// End actions accumulate and are never cleared, so they run again on every finish,
		// including after a restart.
		if (action != null) {
			endActions.add(action);
		}
		return this;
	}

	public MWViewPropertyAnimator withEndAction(Runnable action) {
		return onCompletion(action);
	}

	public void start() {
		// Restarting resets the clock and re-reads the translation origin.
		elapsed = 0;
		if (animateTranslationX) {
			translationXStart = MWViewPropertyAnimatorManager.useFallback ? getParamX() : view.getTranslationX();
		}
		running = true;
		// Progress 0 is applied before listeners hear of the start, so a curve animation jumps to
		// its start point at once.
		applyProgress(0f);
		for (MWViewPropertyAnimatorListener listener : new ArrayList<MWViewPropertyAnimatorListener>(listeners)) {
			listener.onAnimationStarted(this);
		}
	}

	/** Advances the animation by deltaMs; finishes it when its duration is reached. */
	public void update(float deltaMs) {
		if (!running) {
			return;
		}
		elapsed += deltaMs;
		// Example: with duration 300 and 16 ms ticks, the tenth tick gives fraction 160/300 ≈
		// 0.53, and the 19th tick (304 ms) applies 1 and finishes. Time past the duration is not
		// carried over.
		if (duration <= 0 || elapsed >= duration) {
			applyProgress(1f);
			finish(true);
		} else {
			applyProgress(elapsed / duration);
		}
	}

	/**
	 * Stops the animation now. With skipToEnd the view is given its final values. The end actions
	 * run; the chained completion animation does not start.
	 */
	public void end(boolean skipToEnd) {
		if (!running) {
			return;
		}
		if (skipToEnd) {
			applyProgress(1f);
		}
		finish(false);
	}

	private void finish(boolean startCompletion) {
		// Cleared first, so callbacks already see getRunning() as false and further update or end
		// calls do nothing. A start() from an end action begins a new run.
		running = false;
		// Copies are iterated so a callback may add listeners or end actions without a
		// ConcurrentModificationException.
		for (MWViewPropertyAnimatorListener listener : new ArrayList<MWViewPropertyAnimatorListener>(listeners)) {
			listener.onAnimationFinished(this);
		}
		for (Runnable action : new ArrayList<Runnable>(endActions)) {
			action.run();
		}
		if (startCompletion && completion != null) {
			completion.start();
		}
	}

	private void applyProgress(float fraction) {
		// An interpolator may return values outside 0..1, which extrapolates past the start and
		// end values.
		float t = interpolator.getInterpolation(fraction);
		boolean fallback = MWViewPropertyAnimatorManager.useFallback;

		if (animateTranslationX) {
			// Example: origin 20 and distance 100 at t = 0.5 give x = 70.
			float x = translationXStart + translationXDelta * t;
			if (fallback) {
				setParamPosition(Math.round(x), getParamY());
			} else {
				view.setTranslationX(x);
			}
		}

		if (animateCurve) {
			float u = 1f - t;
			// Quadratic Bezier. For example, start (0,0), control (100,0) and end (100,100) at t =
			// 0.5 give u = 0.5, x = 0 + 50 + 25 = 75 and y = 0 + 0 + 25 = 25.
			float x = u * u * curveStart.x + 2 * u * t * curveControl.x + t * t * curveEnd.x;
			float y = u * u * curveStart.y + 2 * u * t * curveControl.y + t * t * curveEnd.y;
			if (fallback) {
				setParamPosition(Math.round(x), Math.round(y));
			} else {
				// setX and setY write the translation, so when translationXBy is also enabled, the
				// curve, applied after it, decides x.
				view.setX(x);
				view.setY(y);
			}
		}

		if (animateAlpha && !fallback) {
			view.setAlpha(alphaFrom + (alphaTo - alphaFrom) * t);
		}
	}

	private int getParamX() {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Views without AbsoluteLayout params read as position 0.
		return params instanceof AbsoluteLayout.LayoutParams ? ((AbsoluteLayout.LayoutParams) params).x : 0;
	}

	private int getParamY() {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		return params instanceof AbsoluteLayout.LayoutParams ? ((AbsoluteLayout.LayoutParams) params).y : 0;
	}

	private void setParamPosition(int x, int y) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof AbsoluteLayout.LayoutParams) {
			AbsoluteLayout.LayoutParams abs = (AbsoluteLayout.LayoutParams) params;
			abs.x = x;
			abs.y = y;
			// Setting the params again makes the parent lay the view out at the new position;
			// other params types are left untouched.
			view.setLayoutParams(abs);
		}
	}
}
