package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's Purchase; see BillingClient. */
public class Purchase {
    private final String orderId;
    private final String sku;
    private final String purchaseToken;
    private final String developerPayload;

    /**
     * In this stub the constructor takes the four fields directly, unlike Play Billing, whose
     * public constructor parses a JSON purchase string together with a signature.
     */
    public Purchase(String orderId, String sku, String purchaseToken, String developerPayload) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
