// Stand-in for the BidMachine SDK (ad service, not rebuilt): what the app says about itself for
// targeting (paid or not, store URL and category, blocked advertiser categories).
package io.bidmachine;

import java.util.ArrayList;
import java.util.List;

public class TargetingParams {
    private final List<String> blockedAdvertiserIABCategories = new ArrayList<String>();
    private boolean paid;
    private String storeUrl;
    private String storeCategory;

    public TargetingParams setPaid(boolean paid) {
        this.paid = paid;
        return this;
    }

    public TargetingParams setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
        return this;
    }

    public TargetingParams setStoreCategory(String storeCategory) {
        this.storeCategory = storeCategory;
        return this;
    }

    public TargetingParams addBlockedAdvertiserIABCategory(String category) {
        blockedAdvertiserIABCategories.add(category);
        return this;
    }
}
