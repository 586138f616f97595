// Stand-in for the BidMachine SDK (ad service, not rebuilt): a banner ad request. BannerView.load holds
// its auction on this device (see AuctionResult); nothing is sent anywhere.
package io.bidmachine.banner;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.models.AuctionResult;

/**
 * auction() settles the price once, at the highest price floor or 0 when no floors were set, and
 * returns that same AuctionResult to every later call on this request.
 */
public class BannerRequest {
    private final PriceFloorParams priceFloorParams;
    private final String placementId;
    final BannerSize size;
    private AuctionResult auctionResult;

    private BannerRequest(Builder builder) {
        priceFloorParams = builder.priceFloorParams;
        placementId = builder.placementId;
        size = builder.size;
    }

    synchronized AuctionResult auction() {
        if (auctionResult == null)
            auctionResult = new AuctionResult(priceFloorParams == null ? 0 : priceFloorParams.clearingPrice());
        return auctionResult;
    }

    public static class Builder {
        private PriceFloorParams priceFloorParams;
        private String placementId;
        private BannerSize size = BannerSize.Size_320x50;

        public Builder setPriceFloorParams(PriceFloorParams priceFloorParams) {
            this.priceFloorParams = priceFloorParams;
            return this;
        }

        public Builder setSize(BannerSize size) {
            this.size = size;
            return this;
        }

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public BannerRequest build() {
            return new BannerRequest(this);
        }
    }
}
