package com.norravia.sdkcall.tools.plugin.PayEvent.oneStore;

import android.content.Intent;

import com.norravia.sdkcall.NorraVia;
import com.norravia.sdkcall.tools.api.ToUnityResult;
import com.norravia.sdkcall.tools.entity.PurchaseInfo;
import com.norravia.sdkcall.tools.utils.LogUtil;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * ONE Store's pay entry, the calls Unity makes: init, pay and the activity results that the game's
 * activity hands on. Each paid purchase is delivered to Unity, then consumed.
 */
public enum OneStorePayUtils {
    INSTANCE;

    private OneStoreIapHelper helper;

    /** Connects to ONE Store; once billing is supported, lists the products and delivers the owned purchases. */
    public void init(String[] productIds) {
        helper = new OneStoreIapHelper();
        helper.init(NorraVia.instance, new StoreListener(new ArrayList<>(Arrays.asList(productIds)), null));
    }

    /** Starts the store's purchase flow for the order; a paid purchase is delivered. */
    public void pay(String productId, String orderId, String extraData) {
        helper.pay(NorraVia.instance, productId, orderId, extraData, new StoreListener(null, new PurchaseInfo(orderId, extraData)));
    }

    /** The game's activity results, handed to the helper once init has made one. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper != null) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Unity gets the order (read back from the developer payload) as paid, then the goods' purchase is consumed. */
    private void deliver(PurchaseData purchaseData) {
        PurchaseInfo info = NorraViaUtils.getInstance().getGs().fromJson(purchaseData.getDeveloperPayload(), PurchaseInfo.class);
        ToUnityResult.getInstance().setCallbackInfo(ToUnityResult.getInstance().payResult(0, "Success.", info));
        helper.consumeAsync(purchaseData);
    }

    /**
     * Answers the helper for init (with the product ids to list) or for a pay (with its order); every
     * error reaches Unity as a pay result, with the order when there is one.
     */
    private class StoreListener implements OneStoreIapHelper.OnInitListener, OneStoreIapHelper.OnQueryProductsListener,
            OneStoreIapHelper.OnQueryPurchasesListener, OneStoreIapHelper.OnPayListener {
        private final ArrayList<String> productIds;
        private final PurchaseInfo order;

        StoreListener(ArrayList<String> productIds, PurchaseInfo order) {
            this.productIds = productIds;
            this.order = order;
        }

        @Override
        public void onSuccess() {
            helper.queryProductsAsync(productIds, this);
            helper.queryPurchasesAsync(this);
        }

        @Override
        public void onSuccess(HashMap<String, ProductDetail> productDetailHashMap) {
            for (String productId : productDetailHashMap.keySet()) {
                LogUtil.e("ProductDetail: put productId == " + productId);
            }
        }

        @Override
        public void onSuccess(List<PurchaseData> purchaseData) {
            for (PurchaseData purchase : purchaseData) {
                deliver(purchase);
            }
        }

        @Override
        public void onSuccess(PurchaseData purchaseData) {
            deliver(purchaseData);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            ToUnityResult.getInstance().setCallbackInfo(ToUnityResult.getInstance().payResult(errorCode, errorMessage, order));
        }

        @Override
        public void onErrorNeedUpdateException() {
            ToUnityResult.getInstance().setCallbackInfo(ToUnityResult.getInstance().payResult(200270));
        }
    }
}
