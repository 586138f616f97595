/*
 * Callback that receives the Card whose animation has finished.
 */
package com.cyreno.freecell;

public interface AnimationListener {
	public void animationFinished(Card animatedCard);
}
