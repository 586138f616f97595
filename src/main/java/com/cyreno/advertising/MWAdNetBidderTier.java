/*
 * Turns a generic tier into one whose sources all fetch at the same time, so that the highest
 * priced ready ad wins. Construction keeps only usable sources that support bidding and registers
 * each with this tier; cleanupAdapters detaches them from the generic tier. Nearly every event
 * calls findHighestBidder, which rescans the sources and sets currentAdapter, so the winner is
 * worked out again each time rather than tracked.
 */
package com.cyreno.advertising;

import java.util.ArrayList;

/**
 * The bidder tier: all its sources fetch ads at the same time, each with its own price, and the
 * highest priced ready ad is the one the tier offers. The controller compares that price with the
 * ad of the waterfall tier and shows the dearer one.
 */
public class MWAdNetBidderTier extends MWAdNetTier {

	// the sources bidding in this tier
	public ArrayList<MWAdNetAdapter> otherSources;

	public MWAdNetBidderTier(MWAdNetTier tier) {
		super(tier);
		bidder = true;
		otherSources = new ArrayList<MWAdNetAdapter>();
		for (MWAdNetAdapter source : tier.sources) {
			if (source.unusable || !source.supportsBidder())
				continue;
			source.bidder = true;
			source.addTier(this);
			otherSources.add(source);
		}
		// From here sources and otherSources are the same list, so base-class code that walks
		// sources sees only the bidders.
		sources = otherSources;
		if (otherSources.size() == 0)
			unusable = true;
	}

	/**
	 * The generic tier read from the config lets go of its sources before they join the bidder
	 * tier made from it.
	 */
	public static void cleanupAdapters(MWAdNetTier tier) {
		for (MWAdNetAdapter source : new ArrayList<MWAdNetAdapter>(tier.sources))
			source.removeTier(tier);
		tier.currentAdapter = null;
	}

	/**
	 * Every source without an ad or a request in progress is asked for one.
	 */
	@Override
	public boolean startRequests() {
		if (unusable || paused)
			return false;
		boolean any = false;
		for (MWAdNetAdapter source : new ArrayList<MWAdNetAdapter>(otherSources)) {
			if (!source.enabled || source.unusable)
				continue;
			// A source already fetching or holding an ad counts as active without a new request;
			// the result is true when any source is active.
			if (source.requestInProgress || source.isAdReady()) {
				any = true;
				continue;
			}
			if (source.preRequest(this))
				any = true;
		}
		findHighestBidder(false);
		return any;
	}

	/**
	 * Makes the highest priced ready ad the current one.
	 *
	 * @param request also ask the sources that have no ad for one
	 */
	public void findHighestBidder(boolean request) {
		MWAdNetAdapter best = null;
		double bestPrice = 0;
		for (MWAdNetAdapter source : otherSources) {
			if (!source.enabled || source.requestInProgress || !source.isAdReady()) {
				// With request true, idle sources are asked here; sources already in progress are
				// skipped so they are not asked twice.
				if (request && source.enabled && !source.unusable && !source.requestInProgress)
					source.preRequest(this);
				continue;
			}
			double price = source.getAdPrice();
			// Only a strictly higher price takes the lead, so on a tie the earlier source in the
			// list wins. A zero-priced ad can still win, because the first ready source is always
			// taken.
			if (best == null || price > bestPrice) {
				best = source;
				bestPrice = price;
			}
		}
		// Becomes null when no source holds a ready ad.
		currentAdapter = best;
	}

	@Override
	public void requestSuccess(MWAdNetAdapter ad) {
		log("bid received " + ad.sourceName + " price=" + ad.getAdPrice());
		// Each bid or missing bid triggers a rescan, so currentAdapter names the dearest ready ad
		// after every outcome.
		findHighestBidder(false);
	}

	@Override
	public void requestError(MWAdNetAdapter ad) {
		log("no bid " + ad.sourceName);
		findHighestBidder(false);
	}

	@Override
	public void adExpired(MWAdNetAdapter ad) {
		findHighestBidder(false);
		// An expired bid is replaced at once unless the tier is paused or the source is disabled.
		if (ad.enabled && !paused)
			ad.preRequest(this);
	}

	@Override
	public void removeAdapter(MWAdNetAdapter ad) {
		ad.removeTier(this);
		otherSources.remove(ad);
		if (otherSources.size() == 0)
			unusable = true;
		if (ad == currentAdapter)
			findHighestBidder(false);
	}

	@Override
	public void clearAdapterState(MWAdNetAdapter ad) {
		if (ad == currentAdapter)
			findHighestBidder(false);
	}

	@Override
	public boolean isAdReadyToDisplay() {
		findHighestBidder(false);
		return currentAdapter != null;
	}

	@Override
	public double getAdPrice() {
		// currentAdapter may be stale, so it is worked out again when it is gone, disabled or no
		// longer ready.
		if (currentAdapter == null || !currentAdapter.enabled || !currentAdapter.isAdReady())
			findHighestBidder(false);
		if (currentAdapter == null)
			return 0;
		return currentAdapter.getAdPrice();
	}

	@Override
	public boolean display() {
		findHighestBidder(false);
		MWAdNetAdapter ad = currentAdapter;
		if (ad == null)
			return false;
		if (!ad.preDisplay(this))
			return false;
		lastSourceDisplayed = ad;
		// Unlike the base tier, currentAdapter is not cleared after a display; a rescan makes the
		// next dearest ready ad current.
		findHighestBidder(false);
		return true;
	}

	@Override
	public boolean isNormalTier() {
		// Bidder tiers stay outside the interstitial waterfall.
		return false;
	}
}
