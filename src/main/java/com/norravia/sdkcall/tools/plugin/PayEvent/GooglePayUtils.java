package com.norravia.sdkcall.tools.plugin.PayEvent;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.norravia.sdkcall.NorraVia;
import com.norravia.sdkcall.tools.api.SDKStatus;
import com.norravia.sdkcall.tools.api.ToUnityResult;
import com.norravia.sdkcall.tools.entity.PurchaseInfo;
import com.norravia.sdkcall.tools.entity.SkuDatas;
import com.norravia.sdkcall.tools.net.GoogleHttpClient;
import com.norravia.sdkcall.tools.plugin.AppEvents.PayEvent;
import com.norravia.sdkcall.tools.plugin.AppEvents.PayEventManage;
import com.norravia.sdkcall.tools.utils.DBUtils;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;

import java.util.HashMap;
import java.util.Map;

/** Google Play's pay entry and the server check of each purchase. */
public enum GooglePayUtils {
    INSTANCE;

    /**
     * Unity's pay entry: stores the order with the login's access token, keeps its pay event for the
     * analytics, then starts the purchase. An order that can't be stored goes no further.
     */
    public void pay(String skuId, String orderId, String extraData, String currencyCode, String price, int orderCount) {
        NorraVia.status = SDKStatus.PAY;
        SkuDatas datas = new SkuDatas();
        datas.setSkuId(skuId);
        datas.setOrderId(orderId);
        datas.setExtraData(extraData);
        datas.setAccessToken((String) NorraViaUtils.getInstance().getSp().getSharedPreference("login_token", ""));
        if (DBUtils.getInstance().insertData(datas) == -1) {
            return;
        }
        PayEventManage.addPayEvent(new PayEvent(orderId, currencyCode, price, extraData, orderCount));
        BillingUtils.getInstance().purchase(skuId, new PurchaseInfo(orderId, extraData));
    }

    /**
     * Has the SDK server check the purchase's order (from the payload, else the stored row of its
     * sku) with the order's access token; on the server's OK the purchase is consumed and its row
     * deleted. Unity gets the pay result either way.
     */
    public void confirm(final Purchase purchase) {
        SkuDatas order = DBUtils.getInstance().selectBySkuId(purchase.getSku());
        String payload = purchase.getDeveloperPayload();
        final PurchaseInfo info = !TextUtils.isEmpty(payload)
                ? NorraViaUtils.getInstance().getGs().fromJson(payload, PurchaseInfo.class)
                : new PurchaseInfo(order == null ? null : order.getOrderId(), order == null ? null : order.getExtraData());
        Map<String, Object> params = new HashMap<>();
        params.put("orderId", info.getDevelopOrderId());
        params.put("skuId", purchase.getSku());
        params.put("purchaseToken", purchase.getPurchaseToken());
        params.put("storeOrderId", purchase.getOrderId());
        params.put("accessToken", order != null ? order.getAccessToken()
                : NorraViaUtils.getInstance().getSp().getSharedPreference("login_token", ""));
        GoogleHttpClient.getInstance().post("pay/check", params, new GoogleHttpClient.Answer() {
            @Override
            public void onAnswer(int code, String msg, Map<String, Object> data) {
                if (code == 0) {
                    BillingUtils.getInstance().handlePurchase(purchase);
                    DBUtils.getInstance().delData(purchase.getSku());
                }
                ToUnityResult.getInstance().setCallbackInfo(ToUnityResult.getInstance().payResult(code, msg, info));
            }
        });
    }
}
