// Stand-in for the Fyber / Inneractive (Digital Turbine) Marketplace SDK (ad service, not rebuilt):
// told how InneractiveAdManager.initialize went.
package com.fyber.inneractive.sdk.external;

public interface OnFyberMarketplaceInitializedListener {
    enum FyberInitStatus {
        /**
         * Only SUCCESSFULLY exists here; the real FyberInitStatus also has failure values such as
         * FAILED.
         */
        SUCCESSFULLY
    }

    void onFyberMarketplaceInitialized(FyberInitStatus status);
}
