/*
 * Analytics hook that receives ad events as named maps or free-form data, and clicks with their
 * source, network and placement.
 */
package com.cyreno.advertising;

import java.util.HashMap;
import java.util.Map;

/**
 * Optional: an MWActivity that also implements this gets the ad events for its own analytics.
 */
public interface MWAdEvents {
	void logAdEvent(String eventName, HashMap eventData);

	void logAdData(Map<String, Object> eventData);

	void adClick(String source, String net, String placement);
}
