/*
 * Wraps one shared Play Billing client and reports every result to a single listener, tagged with
 * the step it belongs to. The listener must be added before build, because every callback calls
 * it. build creates the client once and connects it. The query, purchase and consume calls check
 * the connection first and report onError when it is down. Purchase results come back through
 * purchasesUpdatedListener, which carries the order stored by the most recent purchaseInApp.
 * onDestroy drops the client so that the next build starts a fresh one.
 */
package com.norravia.sdkcall.tools.plugin.PayEvent.util;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norravia.sdkcall.tools.entity.PurchaseInfo;
import com.norravia.sdkcall.tools.utils.LogUtil;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's wrapper over the Play Billing client: it connects, queries the details of the skus
 * set, launches a purchase with the order as developer payload, consumes, and reports each step to
 * its one listener.
 */
public class GoogleBillingUtil {
    /**
     * Tells the listener which step a failure or error came from.
     */
    public enum GoogleBillingListenerTag {
        SETUP,
        QUERY,
        PURCHASE,
        COMSUME
    }

    /** Answered when the sku of a purchase is not in the store's catalogue. */
    private static final int SKU_NOT_FOUND = 8001;
    private static final GoogleBillingUtil mGoogleBillingUtil = new GoogleBillingUtil();
    private static boolean debug;
    /**
     * Only in-app skus are sold; queryInventoryInApp asks for exactly these, and the list is empty
     * until setSkus is called.
     */
    private static String[] inAppSKUS = new String[]{};
    /**
     * When true, each purchase reported as updated is consumed right after onPurchaseSuccess.
     */
    private static boolean isAutoConsumeAsync = true;

    private BillingClient mBillingClient;
    private OnGoogleBillingListener listener;
    /**
     * The order from the latest purchaseInApp; a later purchase overwrites it, so an update
     * failure is reported with the newest order.
     */
    private PurchaseInfo purchaseInfo;

    public static void isDebug(boolean isDebug) {
        debug = isDebug;
    }

    /** Only in-app products are sold: the subscription skus are not kept. */
    public static void setSkus(String[] inAppSKUS, String[] subsSKUS) {
        // A null array keeps the skus set before.
        if (inAppSKUS != null) {
            GoogleBillingUtil.inAppSKUS = inAppSKUS;
        }
    }

    public static void setIsAutoConsumeAsync(boolean isAutoConsumeAsync) {
        GoogleBillingUtil.isAutoConsumeAsync = isAutoConsumeAsync;
    }

    public static GoogleBillingUtil getInstance() {
        return mGoogleBillingUtil;
    }

    /** The listener replaces any earlier one, so each step is reported once. */
    public GoogleBillingUtil addOnGoogleBillingListener(Activity activity, OnGoogleBillingListener listener) {
        this.listener = listener;
        return this;
    }

    public GoogleBillingUtil build(Activity activity) {
        // The client is created only once per connection lifetime and always uses the shared
        // updates listener.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
                    .enablePendingPurchases().build();
        }
        // An already connected client is left alone, and onSetupSuccess is not reported again in
        // that case.
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    log("setup: " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        listener.onSetupSuccess(true);
                    } else {
                        listener.onFail(GoogleBillingListenerTag.SETUP, billingResult.getResponseCode(), false, null);
                    }
                }
            });
        }
        return this;
    }

    private boolean isReady() {
        return mBillingClient != null && mBillingClient.isReady();
    }

    private void querySkuDetails(List<String> skus, SkuDetailsResponseListener responseListener) {
        mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus)
                .setType(BillingClient.SkuType.INAPP).build(), responseListener);
    }

    public void queryInventoryInApp(Activity activity) {
        // When not connected, this is reported as an error without a response code, and no query
        // is made.
        if (!isReady()) {
            listener.onError(GoogleBillingListenerTag.QUERY, false, null);
            return;
        }
        querySkuDetails(Arrays.asList(inAppSKUS), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The listener receives the store's list as it is, which may hold fewer skus
                    // than were asked for.
                    listener.onQuerySuccess(BillingClient.SkuType.INAPP, skuDetailsList, true);
                } else {
                    listener.onFail(GoogleBillingListenerTag.QUERY, billingResult.getResponseCode(), true, null);
                }
            }
        });
    }

    /** The in-app purchases owned now, or null while billing is not connected. */
    public List<Purchase> queryPurchasesInApp(Activity activity) {
        // A disconnected client and a non-OK response both return null, while a successful
        // response with no purchases returns the store's list.
        if (!isReady()) {
            return null;
        }
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK ? result.getPurchasesList() : null;
    }

    public void purchaseInApp(final Activity activity, String skuId, final PurchaseInfo purchaseInfo) {
        // The order is stored before the readiness check, so even a purchase that never starts
        // becomes the order for later update failures.
        this.purchaseInfo = purchaseInfo;
        if (!isReady()) {
            listener.onError(GoogleBillingListenerTag.PURCHASE, false, purchaseInfo);
            return;
        }
        querySkuDetails(Arrays.asList(skuId), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int code = billingResult.getResponseCode();
                // An OK response with no details means the sku is unknown to the store. It is
                // reported as SKU_NOT_FOUND and no purchase flow starts.
                if (code == BillingClient.BillingResponseCode.OK && skuDetailsList.isEmpty()) {
                    code = SKU_NOT_FOUND;
                } else if (code == BillingClient.BillingResponseCode.OK) {
                    BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0))
                            .setDeveloperPayload(purchaseInfo.getPurchaseInfo(purchaseInfo)).build();
                    // An OK result here means only that the flow started. The purchase itself
                    // arrives later in purchasesUpdatedListener.
                    code = mBillingClient.launchBillingFlow(activity, params).getResponseCode();
                }
                // A store error, an unknown sku or a launch that fails is each reported once, with
                // the order attached.
                if (code != BillingClient.BillingResponseCode.OK) {
                    listener.onFail(GoogleBillingListenerTag.PURCHASE, code, true, purchaseInfo);
                }
            }
        });
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            log("purchases updated: " + billingResult.getResponseCode());
            // Anything other than OK with a list, including OK with a null list, is reported as a
            // PURCHASE failure.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    listener.onPurchaseSuccess(purchase, true);
                    // Each purchase is consumed separately, so two purchases give two
                    // onPurchaseSuccess calls and two consume requests.
                    if (isAutoConsumeAsync) {
                        consumeAsync(null, purchase);
                    }
                }
            } else {
                listener.onFail(GoogleBillingListenerTag.PURCHASE, billingResult.getResponseCode(), true, purchaseInfo);
            }
        }
    };

    public void consumeAsync(Activity activity, final Purchase purchase) {
        // Reported as an error with no purchase or order attached.
        if (!isReady()) {
            listener.onError(GoogleBillingListenerTag.COMSUME, false, null);
            return;
        }
        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            listener.onConsumeSuccess(purchase, true);
                        } else {
                            listener.onFail(GoogleBillingListenerTag.COMSUME, billingResult.getResponseCode(), true, null);
                        }
                    }
                });
    }

    public void onDestroy(Activity activity) {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            // Clearing the client lets a later build create and connect a new one.
            mBillingClient = null;
        }
    }

    private static void log(String msg) {
        // Messages are logged only after isDebug(true).
        if (debug) {
            LogUtil.d("GoogleBillingUtil " + msg);
        }
    }
}
