/*
 * Keeps one shared manager that drives frame updates for MWViewPropertyAnimator objects on a
 * Handler loop. Animators made through makeAnimation report to this manager. onAnimationStarted
 * starts the loop if none is running and queues the animator in animationsToAdd. Each tick of
 * AnimationTask calls update, which moves pending animators into runningAnimations, passes each
 * one the elapsed milliseconds, then drops those reported by onAnimationFinished. When nothing is
 * left the loop stops and handler is set to null, so the next start creates a new Handler. A
 * static killswitch halts the loop and blocks new starts, and makeShake and makeSinShake build
 * horizontal shake animations on top of this.
 */
package com.cyreno.animation;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// important to note that this will require API level 11 to persist for a device to make full use of it
public class MWViewPropertyAnimatorManager implements MWViewPropertyAnimatorListener
{
	private static final boolean DEBUG = false;
	private static final String TAG = "MWAnimationManager";
	
	private static MWViewPropertyAnimatorManager instance = null;
	/**
	 * Delay in milliseconds that AnimationTask waits after each update before it runs again, so
	 * the real tick spacing is this delay plus the time update takes.
	 */
	private final int UPDATE_FREQUENCY = 15;
	private static Handler handler;
	/**
	 * Time of the last tick, from elapsedRealtime; onAnimationStarted resets it when a loop begins
	 * so the first tick does not count the idle time before it.
	 */
	private long lastTime;
	
	static private boolean killswitch = false;
	public static boolean useFallback = Build.VERSION.SDK_INT < 11;
	
	/**
	 * Reposts itself after each update only while handler is non-null; update sets handler to null
	 * once no animators remain, which ends the loop.
	 */
	private Runnable AnimationTask = new Runnable()
	{
		public void run()
		{
			if (!killswitch) {
				update();
				
				if (handler != null) {
					handler.postDelayed(AnimationTask, UPDATE_FREQUENCY);
				}
			}
		}
	};
	
	/**
	 * Additions and removals wait in the two side lists until update applies them, so the
	 * callbacks shown below only touch those lists and never runningAnimations.
	 */
	private ArrayList<MWViewPropertyAnimator> runningAnimations;
	private ArrayList<MWViewPropertyAnimator> animationsToAdd;
	private ArrayList<MWViewPropertyAnimator> animationsToRemove;

	
	public static synchronized MWViewPropertyAnimatorManager getSharedInstance()
	{
		if (instance == null) {
			instance = new MWViewPropertyAnimatorManager();
		}
		return instance;
	}
	
	
	private MWViewPropertyAnimatorManager()
	{
		super();
		runningAnimations = new ArrayList<MWViewPropertyAnimator>();
		animationsToAdd = new ArrayList<MWViewPropertyAnimator>();
		animationsToRemove = new ArrayList<MWViewPropertyAnimator>();
		lastTime = SystemClock.elapsedRealtime();
		instance = this;
	}	
	
	
	public MWViewPropertyAnimator makeAnimation(View view)
	{
		return makeAnimation(view, null, "");
	}
	
	
	/**
	 * Registering this manager as listener is what lets the animator be ticked; it is queued only
	 * once it reports that it has started.
	 */
	public MWViewPropertyAnimator makeAnimation(View view, MWViewPropertyAnimator completion, String tag)
	{
		MWViewPropertyAnimator anim = new MWViewPropertyAnimator(view, completion, tag);
		anim.registerListener(this);
		return anim;
	}
	
	
	// if use haven't started an animation (is that possible?), this returns false
	public boolean isAnimating(View view)
	{
		boolean result = false;
		
		// Pending animators are checked too, because one that has started but has not yet been
		// ticked is still only in animationsToAdd.
		for	(MWViewPropertyAnimator anim : runningAnimations) 
		{
			if (anim.getView() == view && anim.getRunning()) {
				result = true;
				break;
			}
		}
		
		if (!result) {
			//check the ones yet to be added, just in case
			for	(MWViewPropertyAnimator anim : animationsToAdd)
			{
				if (anim.getView() == view && anim.getRunning()) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a new list from both running and pending animators, so callers may end them while
	 * iterating without touching the manager's lists.
	 */
	public List<MWViewPropertyAnimator> getAllAnimationsRunningOnView(View view) {
		
		ArrayList<MWViewPropertyAnimator> running = new ArrayList<MWViewPropertyAnimator>();
		
		for	(MWViewPropertyAnimator anim : runningAnimations) 
		{
			if (anim.getView() == view && anim.getRunning()) {
				running.add(anim);
			}
		}
		
		for	(MWViewPropertyAnimator anim : animationsToAdd)
		{
			if (anim.getView() == view && anim.getRunning()) {
				running.add(anim);
			}
		}
		
		return running;
	}
	
	public void endAllAnimationsOnView(View view) {
		for (MWViewPropertyAnimator animator : getAllAnimationsRunningOnView(view)) {
			animator.end(true);
		}
	}
	
	public void endAllAnimations() {
		synchronized (runningAnimations) {
			if (!runningAnimations.isEmpty() || !animationsToAdd.isEmpty()) {
				
				for	(MWViewPropertyAnimator anim : runningAnimations) {
					anim.end(true);
				}
				// onAnimationFinished removes from animationsToAdd, so iterate a copy.
				for	(MWViewPropertyAnimator anim : new ArrayList<MWViewPropertyAnimator>(animationsToAdd)) {
					anim.end(true);
				}
				
				// After both lists are cleared, update drains animationsToRemove and, with nothing
				// left, removes the pending callback and sets handler to null.
				this.animationsToAdd.clear();
				this.runningAnimations.clear();
				update();
			}
		}
	}

	
	private void update()
	{
		if (!killswitch) {
			synchronized (runningAnimations) {
				
				if (animationsToAdd.size() > 0) {
					for	(MWViewPropertyAnimator anim : animationsToAdd) {
						runningAnimations.add(anim);
					}
					animationsToAdd.clear();
				}
				
				long now = SystemClock.elapsedRealtime();
				// Example: lastTime 1000 and now 1017 pass 17 to every animator, which is the real
				// elapsed time rather than the nominal 15 ms.
				long timeDiff = now - lastTime;
				lastTime = now;
				
				for	(MWViewPropertyAnimator anim : runningAnimations) 
				{
					anim.update((float)timeDiff);
				}
				
				// Removals are applied only after every animator has been updated for this tick.
				if (animationsToRemove.size() > 0) {
					for	(MWViewPropertyAnimator anim : animationsToRemove) {
						runningAnimations.remove(anim);
					}
					animationsToRemove.clear();
				}
				
				if (runningAnimations.isEmpty() && animationsToAdd.isEmpty()) {
					// Any exception here is swallowed, for example when handler is already null.
					try {
						handler.removeCallbacks(AnimationTask);
					} catch (Exception ex) {}
					handler = null;
				}
			}
		}
	}
	
	/**
	 * Ends animations before setting the flag, because update does nothing once killswitch is true
	 * and its final call in endAllAnimations is what stops the loop.
	 */
	public void setKillswitch(boolean value) {
		if (value) {
			Log.d(TAG, "Killswitch enabled");
			endAllAnimations();
		}
		
		killswitch = value;
	}
	
	public boolean getKillswitch() {
		return killswitch;
	}
	
	@Override
	public void onAnimationStarted(MWViewPropertyAnimator animator)
	{
		if (!killswitch) {
			synchronized(runningAnimations) {
				if (handler == null) {
					handler = new Handler();
					// Resets lastTime so the first delta is measured from this start.
					lastTime = SystemClock.elapsedRealtime();	
					handler.post(AnimationTask);
				}
				
				// An animator that restarts before its removal is applied keeps running; the
				// contains check stops it from being ticked twice per update.
				if (this.animationsToRemove.contains(animator)) {
					this.animationsToRemove.remove(animator);
				}
				if (!runningAnimations.contains(animator)) {
					this.animationsToAdd.add(animator);
				}
			}
		}
	}
	
	
	@Override
	public void onAnimationFinished(MWViewPropertyAnimator animator)
	{
		synchronized(this.animationsToRemove) {
			// An animator that finishes before its first tick is dropped from the pending list, so
			// it is never moved into the running list.
			if (this.animationsToAdd.contains(animator)) {
				this.animationsToAdd.remove(animator);
			}
			this.animationsToRemove.add(animator);
		}
	}
	
	// shake the given view linearly ("ah ah ah" shake) composed of the given symmetric distance and number of shakes
	public static MWViewPropertyAnimator makeShake(View view, int distance, int numberOfShakes, long duration, String startTag, String endTag)
	{
		// Example: duration 700 with 3 shakes gives 700/7 = 100 ms; the half steps take 50 ms each
		// and the 6 swings 100 ms each, 700 ms in all. The offsets +d/2, then (-d, +d) repeated,
		// then -d/2 add up to zero, and Java's integer division keeps it at zero for odd distances
		// (5/2 = 2, -5/2 = -2).
		long stepTime = duration / ((numberOfShakes * 2) + 1);	// total number of steps
		MWViewPropertyAnimatorManager animationManager = getSharedInstance();
		
		
		MWViewPropertyAnimator shake = animationManager.makeAnimation(view, null, startTag);
		shake.translationXBy(distance / 2).setDuration(stepTime / 2);
		
		MWViewPropertyAnimator currentAnim = shake;
		for (int i = 0; i < numberOfShakes; i++) {
			MWViewPropertyAnimator shakeLeft = animationManager.makeAnimation(view, null, "").translationXBy(-distance).setDuration(stepTime);
			currentAnim.onCompletion(shakeLeft);
			currentAnim = shakeLeft;
			
			MWViewPropertyAnimator shakeRight = animationManager.makeAnimation(view, null, "").translationXBy(distance).setDuration(stepTime);
			currentAnim.onCompletion(shakeRight);
			currentAnim = shakeRight;
		}
		
		MWViewPropertyAnimator gotoOriginalPos = animationManager.makeAnimation(view, null, endTag).translationXBy(-distance / 2).setDuration(stepTime / 2);
		currentAnim.onCompletion(gotoOriginalPos);
		
		// The first animator of the chain is returned; the later steps are linked to it through
		// onCompletion.
		return shake;
	}
	
	// shake the given view with an interpolated sinusodial equation (one shot usage of MWViewPropertyAnimator)
	public static MWViewPropertyAnimator makeSinShake(View view, int distance, int numberOfShakes, long duration, String endTag)
	{
		// With amplitude 1 and offset 0 the interpolator yields sin(2π·n·t), which starts at 0
		// and, for whole n, returns to 0 at t = 1 after n full cycles.
		SinusodialInterpolator interp = new SinusodialInterpolator();
		interp.yScale = 1.0f;		// amplitude
		interp.yTranslation = 0.0f;
		interp.setCyclesInPeriod(numberOfShakes);			// frequency/period
		
		MWViewPropertyAnimatorManager animationManager = getSharedInstance();
		MWViewPropertyAnimator shake = animationManager.makeAnimation(view, null, endTag);
		shake.translationXBy(distance).setDuration(duration).setInterpolator(interp);
		
		return shake;
	}
}
