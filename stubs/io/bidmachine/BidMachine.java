// Stand-in for the BidMachine SDK (ad service, not rebuilt): initialize() starts nothing external and
// marks the SDK ready at once. Consent and targeting are only kept here; nothing is sent anywhere.
package io.bidmachine;

import android.content.Context;

public final class BidMachine {
    private static volatile boolean initialized;
    private static boolean subjectToGDPR;
    private static boolean consentGiven;
    private static String consentString;
    private static TargetingParams targetingParams;

    private BidMachine() {
    }

    /**
     * context and sellerId are ignored and the SDK is ready at once, whereas the real SDK needs
     * the seller ID and finishes initializing asynchronously.
     */
    public static void initialize(Context context, String sellerId) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void setSubjectToGDPR(boolean subject) {
        subjectToGDPR = subject;
    }

    public static synchronized void setConsentConfig(boolean hasConsent, String consent) {
        consentGiven = hasConsent;
        consentString = consent;
    }

    public static synchronized void setTargetingParams(TargetingParams params) {
        targetingParams = params;
    }
}
