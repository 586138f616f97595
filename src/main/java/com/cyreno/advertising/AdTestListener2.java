/*
 * Callback pair that reports the outcome of each source's ad request, with a message on failure.
 */
package com.cyreno.advertising;

/**
 * Given to the controller in test mode; told about every ad request outcome per source.
 */
public interface AdTestListener2 {
	void requestSuccessfull(String source);

	void requestFailed(String source, String message);
}
