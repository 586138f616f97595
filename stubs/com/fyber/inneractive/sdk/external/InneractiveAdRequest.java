// Stand-in for the Fyber / Inneractive (Digital Turbine) Marketplace SDK (ad service, not rebuilt):
// a request for an ad for one spot ID.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    final String spotId;

    public InneractiveAdRequest(String spotId) {
        this.spotId = spotId;
    }
}
