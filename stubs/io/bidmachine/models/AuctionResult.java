// Stand-in for the BidMachine SDK (ad service, not rebuilt): the result of an auction. The stand-in has
// a single bidder, BidMachine itself, with no advertiser domains, that pays the clearing price of
// the request's price floors.
package io.bidmachine.models;

import java.util.Locale;

public class AuctionResult {
    private final double price;

    public AuctionResult(double price) {
        this.price = price;
    }

    public String[] getAdDomains() {
        return new String[0];
    }

    public String getDemandSource() {
        return "BidMachine";
    }

    public double getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "AuctionResult{demandSource=%s, price=%.4f}", getDemandSource(), price);
    }
}
