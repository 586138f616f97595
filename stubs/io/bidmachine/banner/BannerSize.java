// Stand-in for the BidMachine SDK (ad service, not rebuilt): banner sizes (width x height in dp).
package io.bidmachine.banner;

public enum BannerSize {
    Size_320x50(50),
    Size_728x90(90);

    final int heightDp;

    BannerSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
