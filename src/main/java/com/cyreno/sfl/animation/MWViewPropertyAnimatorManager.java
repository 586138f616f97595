package com.cyreno.sfl.animation;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that drives every MWViewPropertyAnimator from one repeating Handler task instead of
 * each animation scheduling its own ticks.
 */
public class MWViewPropertyAnimatorManager implements MWViewPropertyAnimatorListener {
	private static final String TAG = "MWAnimationManager";
	private static final boolean DEBUG = false;
	private final int UPDATE_FREQUENCY = 15; // ms
	private ArrayList<MWViewPropertyAnimator> runningAnimations;
	private ArrayList<MWViewPropertyAnimator> animationsToAdd;
	private ArrayList<MWViewPropertyAnimator> animationsToRemove;
	private static Handler handler;
	private long lastTime;
	private static MWViewPropertyAnimatorManager instance = null;
	private Runnable AnimationTask;
	private static boolean killswitch = false;
	
	public static boolean useFallback = false;
	static {
		if (Build.VERSION.SDK_INT < 11) {
			useFallback = true;
		}
	}
	// constructor is hidden due to the singleton pattern
	private MWViewPropertyAnimatorManager() {
		// The task reposts itself every UPDATE_FREQUENCY ms, about 66 ticks per second, until the
		// killswitch is set or update() clears handler when nothing is left to run.
		AnimationTask = new Runnable() {
			@Override
			public void run() {
				if (!killswitch) {
					update();
					if (handler != null) {
						handler.postDelayed(AnimationTask, UPDATE_FREQUENCY);
					}
				}
			}
		};
		
		runningAnimations = new ArrayList<MWViewPropertyAnimator>();
		animationsToAdd = new ArrayList<MWViewPropertyAnimator>();
		animationsToRemove = new ArrayList<MWViewPropertyAnimator>();
		lastTime = SystemClock.elapsedRealtime();
		// Also assigned in getSharedInstance; setting it here keeps instance consistent if the
		// constructor is reached another way.
		instance = this;
	}
	
	public synchronized static MWViewPropertyAnimatorManager getSharedInstance() {
		if (instance == null) {
			instance = new MWViewPropertyAnimatorManager();
		}
		return instance;
	}
	
	public MWViewPropertyAnimator makeAnimation(View view) {
		return this.makeAnimation(view, null, "");
	}
	
	/**
	 * Every animator is registered with this manager, so its start and finish callbacks feed the
	 * pending lists below.
	 */
	public MWViewPropertyAnimator makeAnimation(View view, MWViewPropertyAnimator completion, String tag) {
		MWViewPropertyAnimator anim = new MWViewPropertyAnimator(view, completion, tag);
		anim.registerListener(this);
		return anim;
	}
	
	/**
	 * Checks animationsToAdd as well, because an animation started since the last tick is not in
	 * runningAnimations yet.
	 */
	public boolean isAnimating(View view) {
		for (MWViewPropertyAnimator anim : runningAnimations) {
			if (anim.getView() == view && anim.getRunning()) return true;
		}
		for (MWViewPropertyAnimator anim : animationsToAdd) {
			if (anim.getView() == view && anim.getRunning()) return true;
		}
		return false;
	}
	
	public List<MWViewPropertyAnimator> getAllAnimationsRunningOnView(View view) {
		ArrayList<MWViewPropertyAnimator> running = new ArrayList<MWViewPropertyAnimator>();
		for (MWViewPropertyAnimator anim : runningAnimations) {
			if (anim.getView() == view && anim.getRunning()) {
				running.add(anim);
			}
		}
		for (MWViewPropertyAnimator anim : animationsToAdd) {
			if (anim.getView() == view && anim.getRunning()) {
				running.add(anim);
			}
		}
		
		return running;
	}
	
	/**
	 * Iterates over a fresh list, so end() callbacks that change the manager's lists do not
	 * disturb this loop.
	 */
	public void endAllAnimationsOnView(View view) {
		for (MWViewPropertyAnimator animator : getAllAnimationsRunningOnView(view)) {
			animator.end(true);
		}
	}
	
	public void endAllAnimations() {
		synchronized (runningAnimations) {
			if (!runningAnimations.isEmpty() || !animationsToAdd.isEmpty()) {
				for (MWViewPropertyAnimator animator : runningAnimations) {
					animator.end(true);
				}
				// onAnimationFinished removes from animationsToAdd, so iterate a copy.
				for (MWViewPropertyAnimator animator : new ArrayList<MWViewPropertyAnimator>(animationsToAdd)) {
					animator.end(true);
				}
				animationsToAdd.clear();
				runningAnimations.clear();
				// Runs one tick at once so the cleared state is applied and the Handler task is
				// removed when the lists are empty.
				update();
			}
		}
	}
	
	/**
	 * Order matters: pending additions are merged first, then every running animation advances,
	 * then finished ones are dropped. Removal is deferred because finishing during anim.update()
	 * would otherwise change the list being iterated.
	 */
	private void update() {
		if (!killswitch) {
			synchronized(runningAnimations) {
				// Add all the animations that need to be added
				if (animationsToAdd.size() > 0) {
					for (MWViewPropertyAnimator anim : animationsToAdd) {
						runningAnimations.add(anim);
					}
					animationsToAdd.clear();
				}
				
				long now = SystemClock.elapsedRealtime();
				// Delta is real elapsed time rather than UPDATE_FREQUENCY, so a late tick still
				// moves animations the correct distance.
				float delta = (float)(now - lastTime) ; // in ms
				lastTime = now;
				for (MWViewPropertyAnimator anim : runningAnimations) {
					anim.update(delta);
				}
				if (animationsToRemove.size() > 0) {
					for (MWViewPropertyAnimator anim : animationsToRemove) {
						runningAnimations.remove(anim);
					}
					animationsToRemove.clear();
				}
				// With no work left the task stops and handler becomes null, so the next
				// onAnimationStarted creates a new Handler and resets lastTime.
				if (runningAnimations.isEmpty() && animationsToAdd.isEmpty()) {
					try {
						handler.removeCallbacks(AnimationTask);  // remove the animation update task
					} catch (Exception ex) {
						// do nothing
					}
					handler = null;
				}
			}
		}
	}
	
	public void setKillswitch(boolean value) {
		if (value) {
			Log.d(TAG, "Killswitch enabled");
			endAllAnimations();
		}
		// Animations are ended before the flag is set, while update() can still run and clear the
		// lists.
		killswitch = value;
	}
	
	public boolean getKillswitch() {
		return killswitch;
	}

	@Override
	public void onAnimationStarted(MWViewPropertyAnimator animation) {
		if (!killswitch) {
			synchronized (runningAnimations) {
				// Resetting lastTime here keeps the first delta from covering the idle time since
				// the previous run.
				if (handler == null) {
					handler = new Handler();
					lastTime = SystemClock.elapsedRealtime();
					handler.post(AnimationTask); // start the animation update task
				}
				// A restarted animation must not be dropped by a removal queued before the
				// restart.
				if (animationsToRemove.contains(animation)) {
					animationsToRemove.remove(animation);
				}
				if (!runningAnimations.contains(animation)) {
					animationsToAdd.add(animation);
				}
			}
		}
	}

	@Override
	public void onAnimationFinished(MWViewPropertyAnimator animation) {
		synchronized (animationsToRemove) {
			// An animation that finishes before its first tick is taken out of the pending
			// additions as well as queued for removal.
			if (animationsToAdd.contains(animation)) {
				animationsToAdd.remove(animation);
			}
			animationsToRemove.add(animation);
		}
	}
	
	/**
	 * Animates a shake.
	 * 
	 * @param view - The view to animate
	 * @param distance - The distance to travel in pixels for each shake
	 * @param numberOfShakes - The number of left/right shake pairs to make
	 * @param duration - Time in ms for the entire shake to be completed
	 * @return - The animator that is performing the animation.  Usually there's no reason to keep this unless 
	 * you want to cancel the animation.
	 */
	public static MWViewPropertyAnimator makeShake(View view, int distance, int numberOfShakes, long duration, String startTag, String endTag) {
		// Half steps at both ends center the motion on the start position, so the steps total
		// numberOfShakes*2+1. Example: 2 shakes over 500 ms give a stepTime of 100 ms, plus 50 ms
		// at each end.
		long stepTime = duration / (numberOfShakes * 2 + 1);
		MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
		MWViewPropertyAnimator shake = am.makeAnimation(view, null, startTag);		
		shake.translationXBy(distance/2).setDuration(stepTime / 2);

		MWViewPropertyAnimator currentAnim = shake;
		for (int ii = 0; ii < numberOfShakes; ii++) {
			MWViewPropertyAnimator shakeLeft = am.makeAnimation(view, null, "").translationXBy(-distance).setDuration(stepTime);
			currentAnim.onCompletion(shakeLeft);
			currentAnim = shakeLeft;
			
			MWViewPropertyAnimator shakeRight = am.makeAnimation(view, null, "").translationXBy(distance).setDuration(stepTime);
			currentAnim.onCompletion(shakeRight);
			currentAnim = shakeRight;
		}
		// Undoes the opening half step, so the view returns to its original x after the chain.
		MWViewPropertyAnimator gotoOriginalPos = am.makeAnimation(view, null, endTag).translationXBy(-distance/2).setDuration(stepTime / 2);
		currentAnim.onCompletion(gotoOriginalPos);

		return shake;
	}
	
	/**
	 * Animates a shake using a sinusoidal interpolator
	 * 
	 * @param view - The view to animate
	 * @param distance - The maximum distance in pixels to shake
	 * @param numberOfShakes - The number of sine cycles within the duration
	 * @param duration - Time in ms for the entire shake
	 * @return - The animator that is performing the animation.  Usually there's no reason to keep this unless 
	 * you really want to cancel the animation.
	 */
	public static MWViewPropertyAnimator makeSinShake(View view, int distance, int numberOfShakes, long duration, String endTag) {
		SinusodialInterpolator interp = new SinusodialInterpolator();
		interp.yScale = 1.0f;
		// With yTranslation 0 the curve starts and ends at 0 and averages 0 over whole cycles, so
		// the view ends where it started.
		interp.yTranslation = 0.0f;  // for motion on the x axis we need this to be 0.0f only!
		interp.setCyclesInPeriod(numberOfShakes);
		MWViewPropertyAnimator shake = getSharedInstance().makeAnimation(view, null, endTag);
		shake.translationXBy(distance).setDuration(duration).setInterpolator(interp);
		
		return shake;
	}
	
}
