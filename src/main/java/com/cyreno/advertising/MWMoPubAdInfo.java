/*
 * A plain holder filled by MWAdTrackMoPub.trackResponse. Any field may stay null, and toString
 * prints a missing value as "null".
 */
package com.cyreno.advertising;

/**
 * What the ad server's response headers tell about one ad: who won it, the advertiser and the
 * prices.
 */
public class MWMoPubAdInfo {
	public String bidderName;
	public String adDomain;
	/**
	 * Kept as text; MWAdTrackMoPub stores only values that parse as a double.
	 */
	public String bidPrice;
	public String chargePrice;
	public String adType;

	@Override
	public String toString() {
		return "bidder=" + bidderName + " domain=" + adDomain + " bid=" + bidPrice + " charge=" + chargePrice
				+ " type=" + adType;
	}
}
