package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for ONE Store's purchase client, an app store's billing that is not rebuilt here (no
 * registry serves it). It answers unpaid: nothing is owned, no product is listed, and the purchase
 * flow (the store's screen, started for result with the request code it is given) ends cancelled.
 * Only a test's own call lists a product (addProduct), makes the next purchase paid
 * (setNextPurchasePaid), leaves a paid purchase of an earlier session unconsumed (addOwnedPurchase)
 * or makes the installed store too old (setNeedsUpdate). The store's screen answers with
 * EXTRA_RESPONSE_CODE, an IapResult code.
 */
public class PurchaseClient {
    public static final String ACTION_PURCHASE = "com.onestore.iap.PURCHASE";
    public static final String EXTRA_RESPONSE_CODE = "responseCode";
    public static final String EXTRA_PRODUCT_ID = "productId";

    private static final Set<String> PRODUCTS = new LinkedHashSet<>();
    private static final List<PurchaseData> OWNED = new ArrayList<>();
    private static boolean nextPurchasePaid;
    private static boolean needsUpdate;

    private boolean connected;
    private PurchaseFlowListener pendingFlow;
    private String pendingProductId;
    private String pendingPayload;

    public interface IapListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends IapListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends IapListener {
        void onSuccess(List<PurchaseData> purchases, String productType);
    }

    public interface PurchaseFlowListener extends IapListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends IapListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface QueryProductsListener extends IapListener {
        void onSuccess(List<ProductDetail> productDetails);
    }

    public PurchaseClient(Context context, String publicKey) {
    }

    /** A test's own call: the store lists this in-app product. */
    public static void addProduct(String productId) {
        PRODUCTS.add(productId);
    }

    /** A test's own call: a purchase paid in an earlier session and not consumed yet. */
    public static void addOwnedPurchase(String productId, String developerPayload) {
        OWNED.add(new PurchaseData(productId, developerPayload));
    }

    /** A test's own call: the next purchase flow ends paid. */
    public static void setNextPurchasePaid() {
        nextPurchasePaid = true;
    }

    /** A test's own call: the installed store is too old for this client. */
    public static void setNeedsUpdate(boolean value) {
        needsUpdate = value;
    }

    public void connect(ServiceConnectionListener listener) {
        if (needsUpdate) {
            listener.onErrorNeedUpdateException();
            return;
        }
        connected = true;
        listener.onConnected();
    }

    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        if (connected) {
            listener.onSuccess();
        } else {
            listener.onError(IapResult.RESULT_SERVICE_UNAVAILABLE);
        }
    }

    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        listener.onSuccess(new ArrayList<>(OWNED), productType);
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String developerPayload,
                                        String gameUserId, boolean promotionApplicable, PurchaseFlowListener listener) {
        pendingFlow = listener;
        pendingProductId = productId;
        pendingPayload = developerPayload;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_PRODUCT_ID, productId), requestCode);
    }

    /** Reads the store screen's answer and hands it to the pending purchase flow. */
    public boolean handlePurchaseData(Intent data) {
        PurchaseFlowListener listener = pendingFlow;
        if (data == null || listener == null) {
            return false;
        }
        pendingFlow = null;
        IapResult result = IapResult.getResult(data.getIntExtra(EXTRA_RESPONSE_CODE, IapResult.RESULT_FAIL.getCode()));
        if (result == IapResult.RESULT_OK && !nextPurchasePaid) {
            result = IapResult.RESULT_USER_CANCELED;
        }
        if (result != IapResult.RESULT_OK) {
            listener.onError(result);
            return true;
        }
        nextPurchasePaid = false;
        PurchaseData purchaseData = new PurchaseData(pendingProductId, pendingPayload);
        OWNED.add(purchaseData);
        listener.onSuccess(purchaseData);
        return true;
    }

    /** The store's login screen answers OK once the user has logged in. */
    public boolean handleLoginData(Intent data) {
        return data != null && data.getIntExtra(EXTRA_RESPONSE_CODE, -1) == IapResult.RESULT_OK.getCode();
    }

    public void consumeAsync(int apiVersion, PurchaseData purchaseData, ConsumeListener listener) {
        if (OWNED.remove(purchaseData)) {
            listener.onSuccess(purchaseData);
        } else {
            listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
        }
    }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType,
                                   QueryProductsListener listener) {
        List<ProductDetail> details = new ArrayList<>();
        for (String productId : productIds) {
            if (PRODUCTS.contains(productId)) {
                details.add(new ProductDetail(productId));
            }
        }
        listener.onSuccess(details);
    }
}
