package com.onestore.iap.api;

/** Stand-in for ONE Store's ProductDetail: a product the store lists. */
public class ProductDetail {
    private final String productId;

    ProductDetail(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
