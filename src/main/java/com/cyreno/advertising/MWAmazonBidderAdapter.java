/*
 * Reports itself as a bidder, but requestAmazonBid always resets bidPrice to 0, so
 * getAmazonKeywords always returns the empty string.
 */
package com.cyreno.advertising;

import java.util.Locale;

/**
 * Amazon bidding source. The Amazon SDK is not part of this app, so the adapter is configured but
 * never has a bid: requestAmazonBid finds nothing and no keywords are given to the other networks.
 */
public class MWAmazonBidderAdapter extends MWAdNetAdapter {

	// price of the last Amazon bid, 0 when there is none
	private double bidPrice;

	public void adapterInit(org.json.JSONObject params) {
		netName = "Amazon";
	}

	@Override
	public boolean supportsBidder() {
		return true;
	}

	// asks Amazon for a bid
	public void requestAmazonBid() {
		bidPrice = 0;
		log("no Amazon SDK, no bid");
	}

	/**
	 * Keywords carrying the Amazon bid to the other networks, when it beats floorPrice; "" if not.
	 */
	public String getAmazonKeywords(double floorPrice) {
		// A zero bid and a bid below the floor both give "". With a bid of 1.234 and a floor of
		// 1.0, the result would be amzn_b:1.23; Locale.US keeps the decimal separator a dot.
		if (bidPrice <= 0 || bidPrice < floorPrice)
			return "";
		return String.format(Locale.US, "amzn_b:%.2f", bidPrice);
	}
}
