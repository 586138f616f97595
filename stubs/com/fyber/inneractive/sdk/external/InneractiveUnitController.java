// Stand-in for the Fyber / Inneractive (Digital Turbine) Marketplace SDK (ad service, not rebuilt):
// the base of the unit controllers (full-screen, banner) added to an ad spot.
package com.fyber.inneractive.sdk.external;

public abstract class InneractiveUnitController {
    /** Why a shown ad failed to display. */
    public static class AdDisplayError extends Exception {
    }

    InneractiveAdSpot spot;
}
