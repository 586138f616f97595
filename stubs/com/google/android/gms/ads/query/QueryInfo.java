// Stand-in for Google Mobile Ads (ad service, not rebuilt): signal query for in-house bidding.
// generate() builds the query string on this device (the format, the request agent and a fresh
// random nonce, Base64-encoded); nothing is sent anywhere. The callback gets it on the main thread.
package com.google.android.gms.ads.query;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public static void generate(Context context, AdFormat adFormat, AdRequest adRequest,
                                final QueryInfoGenerationCallback callback) {
        // Only the format and a random UUID go in; the request and its request agent are never
        // read.
        String plain = adFormat + "|" + UUID.randomUUID();
        final QueryInfo info = new QueryInfo(Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(info);
            }
        });
    }
}
