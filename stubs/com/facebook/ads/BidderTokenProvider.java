// Stand-in for Facebook Audience Network (ad service, not rebuilt): the bidder token sent with a bid request.
// It is a random ID made once per process on this device; nothing is asked of Facebook.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public final class BidderTokenProvider {
    private static String token;

    private BidderTokenProvider() {
    }

    /**
     * The context argument is ignored here, unlike in the real SDK.
     */
    public static synchronized String getBidderToken(Context context) {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }
}
