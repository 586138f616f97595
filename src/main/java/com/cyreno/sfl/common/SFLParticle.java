package com.cyreno.sfl.common;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * A single drawn element for SFLParticleRendererView. Subclasses animate it by overriding
 * update(); the renderer reads position, size, scale, alpha and bitmap after each update.
 */
public class SFLParticle {
	protected Bitmap bitmap;
	/**
	 * x and y are the top-left corner in view pixels; width and height are the size before scale.
	 */
	protected float x, y, width, height;
	/**
	 * Alpha runs from 0 to 1; the renderer scales it to 0-255 and clamps it, so values outside
	 * that range are capped.
	 */
	protected float alpha = 1;
	/**
	 * Scale shrinks or grows the particle around its centre; 1 is full size.
	 */
	protected float scaleX = 1, scaleY = 1;
	/**
	 * Both times use SystemClock.uptimeMillis. endTime must be greater than startTime, or the
	 * progress fraction divides by zero.
	 */
	protected long startTime, endTime;
	protected Interpolator interpolator = new LinearInterpolator();

	/**
	 * @return  x value for this particle
	 */
	public float getX() {
		return x;
	}

	/**
	 * Set x value for this particle
	 * @param x
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setX(float x) {
		this.x = x;
		return this;
	}

	/**
	 * @return  y value for this particle
	 */
	public float getY() {
		return y;
	}

	/**
	 * Set y value for this particle
	 * @param y
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setY(float y) {
		this.y = y;
		return this;
	}

	/**
	 * @return  width value for this particle
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * Set width value for this particle
	 * @param width
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setWidth(float width) {
		this.width = width;
		return this;
	}

	/**
	 * @return height value for this particle
	 */
	public float getHeight() {
		return height;
	}

	/**
	 * Set height value for this particle
	 * @param height
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setHeight(float height) {
		this.height = height;
		return this;
	}

	/**
	 * Set size for this particle
	 * @param size
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setSize(float size) {
		setWidth(size);
		setHeight(size);
		return this;
	}

	/**
	 * @return bitmap for this particle
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Set bitmap for this particle
	 * @param bitmap
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		return this;
	}

	/**
	 * @return alpha (transparency) value for this particle
	 */
	public float getAlpha() {
		return alpha;
	}

	/**
	 * Set alpha for this particle
	 * @param alpha
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setAlpha(float alpha) {
		this.alpha = alpha;
		return this;
	}

	/**
	 * @return x-scale for this particle
	 */
	public float getScaleX() {
		return scaleX;
	}

	/**
	 * Set x-scale for this particle
	 * @param scaleX
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setScaleX(float scaleX) {
		this.scaleX = scaleX;
		return this;
	}

	/**
	 * @return y-scale for this particle
	 */
	public float getScaleY() {
		return scaleY;
	}

	/**
	 * Set y-scale for this particle
	 * @param scaleY
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setScaleY(float scaleY) {
		this.scaleY = scaleY;
		return this;
	}

	/**
	 * Set x-scale and y-scale for this particle
	 * @param scale
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setScale(float scale) {
		this.scaleX = scale;
		this.scaleY = scale;
		return this;
	}

	/**
	 * @return interpolator for this particle (defaults to linear interpolation)
	 */
	public Interpolator getInterpolator() {
		return interpolator;
	}

	/**
	 * Set interpolator for this particle
	 * @param interpolator
	 */
	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	/**
	 * @return start time for this particle, in uptimeMillis
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Set start time for this particle, in uptimeMillis
	 * @param startTime
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setStartTime(long startTime) {
		this.startTime = startTime;
		return this;
	}

	/**
	 * @return end time for this particle, in uptimeMillis
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * @return true if this particle is within its start and end time, else false
	 */
	public boolean isAlive() {
		// Both ends are inclusive, so a particle is alive on the very frame it starts and the
		// frame it ends.
		long currTime = SystemClock.uptimeMillis();
		return currTime >= startTime && currTime <= endTime;
	}

	/**
	 * Set end time for this particle, in uptimeMillis
	 * @param endTime
	 * @return reference to this particle, so you can chain functions
	 */
	public SFLParticle setEndTime(long endTime) {
		this.endTime = endTime;
		return this;
	}

	/**
	 * This method gets called every animation frame, before any updated values for this particle
	 * are rendered. If you need to compute this particle's location/alpha/etc. this is the best place
	 * to do it. If you do so, make sure to use float value t to do it.
	 * @param t value computed by the interpolator, suitable for passing in any
	 * 	       calculations that need to know the current animation progress
	 */
	public void update(float t) {
	}

	/**
	 * This method gets called once when the end time of the particle is reached
	 */
	public void onEndTimeReached() {
	}
}
