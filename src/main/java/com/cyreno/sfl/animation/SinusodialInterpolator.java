package com.cyreno.sfl.animation;

import android.view.animation.Interpolator;

/**
 * Interpolates a value using a sine function
 */
public class SinusodialInterpolator implements Interpolator {
	
	public float xTranslation = 0.0f; // "shift" on the x axis.  Increase this to start farther along the curve
	/**
	 * With the defaults the output is 0.5*sin(x)+0.5, which ranges from 0 to 1.
	 */
	public float yTranslation = 0.5f; // normally, (sinValue + 1) * 0.5 give a function that varies between 0 and 1
	public float xScale = 1.0f; // A higher value will cause the function complete more periods within 0 and 1
	public float yScale = 0.5f; // This value scales the overall function.  0.5f for normal functionality
	private static final float PI_TIMES_2 = (float) (Math.PI * 2.0f);
	
	public SinusodialInterpolator() {
		// no args constructor using the default values for the function
	}
	
	public SinusodialInterpolator(float xTranslation, float yTranslation, float xScale, float yScale) {
		this.xTranslation = xTranslation; 
		this.yTranslation = yTranslation;
		this.xScale = xScale; 
		this.yScale = yScale;
	}

	public void setCyclesInPeriod(float numberOfCycles) {
		// One cycle is 2π, so input 0 to 1 covers numberOfCycles full sine periods.
		this.xScale = PI_TIMES_2 * numberOfCycles;
	}
	
	@Override
	public float getInterpolation(float input) {
		return (float) ((yScale ) * Math.sin(xScale * input + xTranslation) + yTranslation);
	}

}
