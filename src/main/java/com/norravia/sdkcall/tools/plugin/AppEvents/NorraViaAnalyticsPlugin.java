/*
 * Sends purchase analytics events to the SDK server through GoogleHttpClient.post on its single
 * background thread. The server's answer is only logged: data is ignored and a failure is not
 * retried.
 */
package com.norravia.sdkcall.tools.plugin.AppEvents;

import com.norravia.sdkcall.tools.net.GoogleHttpClient;
import com.norravia.sdkcall.tools.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/** Sends the purchase events to the SDK server. */
public class NorraViaAnalyticsPlugin {
    private static NorraViaAnalyticsPlugin instance;

    public static NorraViaAnalyticsPlugin getInstance() {
        if (instance == null) {
            instance = new NorraViaAnalyticsPlugin();
        }
        return instance;
    }

    /**
     * The argument order here is currency then price, but eventFirstPurchase takes price before
     * currency, so callers must match each signature.
     */
    public void eventPurchase(String orderId, String currencyCode, String price) {
        Map<String, Object> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("currencyCode", currencyCode);
        params.put("price", price);
        send("event/purchase", params);
    }

    /** Only the player's first order (orderCount 1) is a first purchase. */
    public void eventFirstPurchase(String orderId, String price, String currencyCode, String extraData, int orderCount) {
        if (orderCount != 1) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("currencyCode", currencyCode);
        params.put("price", price);
        params.put("extraData", extraData);
        send("event/first_purchase", params);
    }

    /**
     * The event name is used directly as the server path, for example event/purchase.
     */
    private void send(final String event, Map<String, Object> params) {
        GoogleHttpClient.getInstance().post(event, params, new GoogleHttpClient.Answer() {
            @Override
            public void onAnswer(int code, String msg, Map<String, Object> data) {
                LogUtil.d(event + " sent: " + code + " " + msg);
            }
        });
    }
}
