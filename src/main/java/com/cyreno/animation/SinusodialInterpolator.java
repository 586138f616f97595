/*
 * Maps animation progress to yTranslation + yScale·sin(xTranslation + xScale·input); the defaults
 * give a wave between 0 and 1 centred on 0.5.
 */
package com.cyreno.animation;

import android.view.animation.Interpolator;

public class SinusodialInterpolator implements Interpolator {
	
	public float xTranslation = 0.0f;
	public float yTranslation = 0.5f;
	public float xScale = 1.0f;				// don't touch this... use setCyclesInPeriod() instead
	public float yScale = 0.5f;
	
	private static final float PI_TIMES_2 = (float)Math.PI * 2.0f;
	
	public SinusodialInterpolator() {
		super();
	}
	
	public SinusodialInterpolator(float xTransl, float yTransl, float xScl, float yScl) {
		xTranslation = xTransl;
		yTranslation = yTransl;
		xScale = xScl;
		yScale = yScl;
	}
	
	/**
	 * Makes input 0 to 1 cover the given number of full cycles; for example, 3 cycles gives xScale
	 * ≈ 18.85.
	 */
	public void setCyclesInPeriod(float numberOfCycles) {
		xScale = PI_TIMES_2 * numberOfCycles;
	}
	
	@Override
	public float getInterpolation(float input)
	{
		float retVal = (float)(yTranslation + yScale * Math.sin(xTranslation + xScale * input));
		return retVal;
	}
}
