/*
 * Subclasses keep the target banner, the bid payload, its placement and width; processPayload
 * starts rendering it and clearBanner releases what was rendered.
 */
package com.cyreno.mwx2.internal;

/**
 * A banner won by a bidding network: it renders the network's payload into the owning Banner and
 * tells it through bidderLoaded / bidderError / bidderClicked.
 */
public abstract class MWX2BannerBidder {
    protected Banner banner;
    protected String payload;
    protected String placement;
    protected int width;

    // starts loading the payload; false when it could not be started
    public abstract boolean processPayload();

    public abstract void clearBanner();
}
