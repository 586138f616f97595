/*
 * Keeps a synchronized list of running animations. add skips duplicates and remove drops one
 * entry. stopAnimations empties the list, then calls stopAnimation on each former entry outside
 * the lock. The nested interfaces only re-export the package-level Animated and AnimationListener
 * types.
 */
package com.cyreno.freecell;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the cards and card groups whose move animation is running. Each one adds itself
 * when its animation starts and removes itself when the animation ends; stopAnimations() stops
 * every animation still registered, e.g. when the view is resized and old positions no longer
 * hold. Listeners of the end of a card animation are told by the card itself.
 */
public class AnimationManager
{
	/**
	 * Something whose running animation can be stopped (Card, CardGroup).
	 */
	public interface Animated extends com.cyreno.freecell.Animated {
	}

	/**
	 * Told the card whose animation has ended (MWView, HintMove, WinningAnimationPath).
	 */
	public interface AnimationListener extends com.cyreno.freecell.AnimationListener {
	}

	private final List<Animated> running = new ArrayList<Animated>();

	public synchronized void add(Animated a) {
		// A restarted animation registers again; keep one entry per object.
		if (a != null && !running.contains(a))
			running.add(a);
	}

	public synchronized void remove(Animated a) {
		running.remove(a);
	}

	public void stopAnimations() {
		// Copied first, because stopping an animation may remove its object from the list.
		List<Animated> toStop;
		// The list is cleared under the lock, so an object that registers again while being
		// stopped stays registered for its new animation.
		synchronized (this) {
			toStop = new ArrayList<Animated>(running);
			running.clear();
		}
		for (Animated a : toStop) {
			a.stopAnimation();
		}
	}
}
