/*
 * Stores, per ad unit, the bidder, advertiser domain, prices and ad type read from the latest
 * AdResponse. trackResponse takes the unit id from the "id" query parameter of the response URL,
 * fills an MWMoPubAdInfo from two tracker URLs and replaces any earlier entry for that unit.
 * getResponse reads the entry back by the same id. Both methods are synchronized on the class
 * because they share the static map.
 */
package com.cyreno.advertising;

import android.net.Uri;

import com.cyreno.mwx2.internal.AdResponse;

import java.util.HashMap;

/**
 * Keeps, per ad unit, what the last ad server response said about its ad (winning bidder,
 * advertiser domain, bid and charge price, ad type), for reporting and price comparison.
 * The ad server puts these as query parameters on its tracker URLs ("bidder", "adomain", "bid",
 * "price"); the ad unit is the "id" parameter of the request URL.
 */
public class MWAdTrackMoPub {

	// the "trackmopub" option: keep the response info
	public static boolean TrackMoPub;

	/**
	 * Keyed by ad unit id. There is one entry per unit, each new response overwrites it, and
	 * entries are never removed.
	 */
	private static final HashMap<String, MWMoPubAdInfo> responses = new HashMap<String, MWMoPubAdInfo>();

	public static synchronized void trackResponse(AdResponse response) {
		if (response == null)
			return;
		String adUnit = param(response.getUrl(), "id");
		if (adUnit == null)
			return;

		MWMoPubAdInfo info = new MWMoPubAdInfo();
		info.adType = response.getAdType();
		// The MWX2 tracker URL is read first, so its values win, and the impression URL only fills
		// fields that are still null. For example, "bid=abc" on the first URL gives null, so
		// "bid=1.25" on the second URL is kept.
		for (String url : new String[] { response.getMWX2TrackerUrl(), response.getImpressionTrackingUrl() }) {
			if (info.bidderName == null)
				info.bidderName = param(url, "bidder");
			if (info.adDomain == null)
				info.adDomain = param(url, "adomain");
			if (info.bidPrice == null)
				info.bidPrice = number(param(url, "bid"));
			if (info.chargePrice == null)
				info.chargePrice = number(param(url, "price"));
		}
		responses.put(adUnit, info);
	}

	/**
	 * Returns null for a null id and for a unit that has had no response yet.
	 */
	public static synchronized MWMoPubAdInfo getResponse(String netID) {
		if (netID == null)
			return null;
		return responses.get(netID);
	}

	/**
	 * A missing URL, a parse failure and an empty value all come back as null, so callers only
	 * need to test for null.
	 */
	private static String param(String url, String name) {
		if (url == null || url.length() == 0)
			return null;
		try {
			String value = Uri.parse(url).getQueryParameter(name);
			return (value == null || value.length() == 0) ? null : value;
		} catch (Throwable t) {
			return null;
		}
	}

	// prices are read with Double.parseDouble later, so only numbers are kept
	private static String number(String value) {
		if (value == null)
			return null;
		try {
			Double.parseDouble(value);
			return value;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
