// Stand-in for Google Play Billing's BillingFlowParams: the products of one purchase flow.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    private final List<ProductDetailsParams> list;

    private BillingFlowParams(List<ProductDetailsParams> list) { this.list = list; }
    public List<ProductDetailsParams> getProductDetailsParamsList() { return list; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private List<ProductDetailsParams> list;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { this.list = list; return this; }
        public BillingFlowParams build() { return new BillingFlowParams(list); }
    }

    public static class ProductDetailsParams {
        private final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) { this.productDetails = productDetails; }
        public ProductDetails getProductDetails() { return productDetails; }
        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) { this.productDetails = productDetails; return this; }
            /**
             * The offer token is dropped here, while the real builder keeps it for the purchase
             * flow.
             */
            public Builder setOfferToken(String offerToken) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails); }
        }
    }
}
