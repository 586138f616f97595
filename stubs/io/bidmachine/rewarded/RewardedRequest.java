// Stand-in for the BidMachine SDK (ad service, not rebuilt): a rewarded ad request. RewardedAd.load
// holds its auction on this device (see AuctionResult); nothing is sent anywhere.
package io.bidmachine.rewarded;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.models.AuctionResult;

/**
 * The first auction caches a result priced at the floors' clearing price, or zero without floors;
 * later calls reuse it.
 */
public class RewardedRequest {
    private final PriceFloorParams priceFloorParams;
    private final String placementId;
    private AuctionResult auctionResult;

    private RewardedRequest(Builder builder) {
        priceFloorParams = builder.priceFloorParams;
        placementId = builder.placementId;
    }

    synchronized AuctionResult auction() {
        if (auctionResult == null)
            auctionResult = new AuctionResult(priceFloorParams == null ? 0 : priceFloorParams.clearingPrice());
        return auctionResult;
    }

    public synchronized AuctionResult getAuctionResult() {
        return auctionResult;
    }

    public static class Builder {
        private PriceFloorParams priceFloorParams;
        private String placementId;

        public Builder setPriceFloorParams(PriceFloorParams priceFloorParams) {
            this.priceFloorParams = priceFloorParams;
            return this;
        }

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public RewardedRequest build() {
            return new RewardedRequest(this);
        }
    }
}
