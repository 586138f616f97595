/*
 * Appends bytes one at a time into an array that doubles when it is full, and returns a copy
 * trimmed to the bytes written.
 */
package com.cyreno.advertising;

import java.util.Arrays;

/**
 * A growing byte buffer (downloaded images of native ads).
 */
public class MWByteArrayBuffer {

	private byte[] buffer;
	private int len;

	public MWByteArrayBuffer(int capacity) {
		// A capacity below 1 is raised to 1 so that doubling always grows the array.
		if (capacity < 1)
			capacity = 1;
		buffer = new byte[capacity];
		len = 0;
	}

	/**
	 * Copies the data, so the caller's array is not shared; a null array throws.
	 */
	public MWByteArrayBuffer(byte[] data) {
		buffer = data.clone();
		len = data.length;
	}

	public void append(byte b) {
		if (len == buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(1, buffer.length * 2));
		buffer[len++] = b;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buffer, len);
	}
}
