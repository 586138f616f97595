/*
 * Plain data holder for one pointer, filled through its setters; the package-private fields keep
 * their names and types because the native side reads them.
 */
package com.manage.voxel.sdk.touch;

/**
 * One touch point of a touch packet sent to the streamed session. Coordinates are normalized to
 * 0..1 of the native view. The native library reads the fields directly.
 */
public class CVMTouch {
	/** Pointer id. */
	int index;
	/**
	 * For example, a touch at (540, 960) px in a 1080 x 1920 view is sent as 0.5, 0.5.
	 */
	float x;
	float y;
	float pressure;
	float radius;
	/** 0 = begin, 1 = move, 2 = end. */
	int type;

	public CVMTouch() {
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setType(int type) {
		this.type = type;
	}
}
