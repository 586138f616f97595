// Stand-in for Google Mobile Ads (ad service, not rebuilt): what MobileAds.initialize reports when it
// has finished.
package com.google.android.gms.ads.initialization;

/**
 * An empty class; the real InitializationStatus is an interface whose getAdapterStatusMap reports
 * each adapter.
 */
public class InitializationStatus {
    public InitializationStatus() {
    }
}
