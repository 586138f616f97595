// Stand-in for Google Mobile Ads (ad service, not rebuilt): told the signal query built by
// QueryInfo.generate, or why none could be built.
package com.google.android.gms.ads.query;

public abstract class QueryInfoGenerationCallback {
    public void onSuccess(QueryInfo queryInfo) {
    }

    public void onFailure(String error) {
    }
}
