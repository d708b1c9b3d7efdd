package com.android.billingclient.api;

/** Stand-in for Play Billing's BillingFlowParams: the product to buy and the developer payload. */
public class BillingFlowParams {
    final SkuDetails skuDetails;
    final String developerPayload;

    private BillingFlowParams(SkuDetails skuDetails, String developerPayload) {
        this.skuDetails = skuDetails;
        this.developerPayload = developerPayload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;
        private String developerPayload;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, developerPayload);
        }
    }
}
