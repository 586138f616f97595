/*
 * Both callbacks receive the animator itself, so one listener can follow many animators and tell
 * them apart by tag or view.
 */
package com.cyreno.sfl.animation;

/**
 * Told when an MWViewPropertyAnimator starts running and when it finishes (normally or through
 * end()). MWViewPropertyAnimatorManager uses it to keep its list of running animations.
 */
public interface MWViewPropertyAnimatorListener {
	void onAnimationStarted(MWViewPropertyAnimator animation);

	void onAnimationFinished(MWViewPropertyAnimator animation);
}
