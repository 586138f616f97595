// Stand-in for the BidMachine SDK (ad service, not rebuilt): an interstitial ad request. request() holds
// the auction on this device (see AuctionResult); nothing is sent anywhere.
package io.bidmachine.interstitial;

import android.content.Context;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.models.AuctionResult;

/**
 * request ignores its context and runs a once-only auction, caching a result at the floors'
 * clearing price, or zero without floors.
 */
public class InterstitialRequest {
    private final PriceFloorParams priceFloorParams;
    private final String placementId;
    private AuctionResult auctionResult;

    private InterstitialRequest(Builder builder) {
        priceFloorParams = builder.priceFloorParams;
        placementId = builder.placementId;
    }

    public void request(Context context) {
        auction();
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

        public InterstitialRequest build() {
            return new InterstitialRequest(this);
        }
    }
}
