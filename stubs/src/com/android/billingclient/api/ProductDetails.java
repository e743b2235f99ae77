// Stand-in for Google Play Billing's ProductDetails: the store's entry for one product id, with
// one subscription offer.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() { return productId; }
    public String getName() { return "Support " + productId; }
    public String getTitle() { return "Support " + productId.substring(1) + " (store stand-in)"; }
    public String getDescription() { return productId.startsWith("y") ? "yearly support" : "monthly support"; }

    /**
     * Gives one offer for any product type, while the real class gives null for in-app products.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return Collections.singletonList(new SubscriptionOfferDetails(productId + "-offer"));
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) { this.offerToken = offerToken; }
        public String getOfferToken() { return offerToken; }
    }
}
