/*
 * Plain data holder: callers fill it through the setters, then hand it to JniBridge.sendEvent.
 */
package com.manage.voxel.sdk.touch;

/**
 * One input event sent to the streamed session through JniBridge.sendEvent. The native library
 * reads the fields directly.
 */
public class CVMEvent {
	/** 0 = touch event. */
	int type;
	/** Wall-clock time in milliseconds. */
	long timestamp;
	/** Running number of the event within the session. */
	int sequence;
	/**
	 * Payload used when type is 0; native code finds each field by name and type, so renaming or
	 * retyping one breaks that lookup.
	 */
	CVMTouchEvent touchEvent;

	public CVMEvent() {
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setTouchEvent(CVMTouchEvent touchEvent) {
		this.touchEvent = touchEvent;
	}
}
