/*
 * Contract for objects whose animation can be stopped; starting one does nothing unless an
 * implementer overrides it.
 */
package com.cyreno.freecell;

public interface Animated {
	public default void performAnimation() {}
	public void stopAnimation();
}
