// Stand-in for the Fyber / Inneractive (Digital Turbine) Marketplace SDK (ad service, not rebuilt):
// what is known of a shown ad. The stand-in's ads come from Fyber itself, name no advertiser and
// earn nothing (price 0).
package com.fyber.inneractive.sdk.external;

public class ImpressionData {
    public static class Pricing {
        private final double value;

        Pricing(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    private final Pricing pricing = new Pricing(0.0);

    ImpressionData() {
    }

    public String getDemandSource() {
        return "Fyber";
    }

    public String getAdvertiserDomain() {
        return null;
    }

    public Pricing getPricing() {
        return pricing;
    }
}
