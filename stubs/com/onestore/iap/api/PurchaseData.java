package com.onestore.iap.api;

/** Stand-in for ONE Store's PurchaseData: a bought product and the developer payload it was bought with. */
public class PurchaseData {
    private final String productId;
    private final String developerPayload;

    PurchaseData(String productId, String developerPayload) {
        this.productId = productId;
        this.developerPayload = developerPayload;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
