// Stand-in for Google Play Billing's QueryProductDetailsParams: the products asked for.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) { this.productList = productList; }
    public List<Product> getProductList() { return productList; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private List<Product> productList;

        public Builder setProductList(List<Product> productList) { this.productList = productList; return this; }
        /**
         * Unlike the real builder, this one lets an empty list or mixed product types through.
         */
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(productList); }
    }

    public static class Product {
        private final String productId, productType;

        private Product(String productId, String productType) { this.productId = productId; this.productType = productType; }
        public String getProductId() { return productId; }
        public String getProductType() { return productType; }
        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            private String productId, productType;

            public Builder setProductId(String productId) { this.productId = productId; return this; }
            public Builder setProductType(String productType) { this.productType = productType; return this; }
            /**
             * A missing id or type also passes here.
             */
            public Product build() { return new Product(productId, productType); }
        }
    }
}
