// Stand-in for Google Mobile Ads (ad service, not rebuilt): the request an ad is loaded with. It
// only carries what the caller set (request agent, ad string); nothing is sent anywhere.
package com.google.android.gms.ads;

public class AdRequest {
    final String requestAgent;
    final String adString;

    private AdRequest(Builder builder) {
        requestAgent = builder.requestAgent;
        adString = builder.adString;
    }

    public static class Builder {
        private String requestAgent;
        private String adString;

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public Builder setAdString(String adString) {
            this.adString = adString;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
