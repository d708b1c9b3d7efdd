/*
 * Holds one pending order row: GooglePayUtils.pay sets all four fields before insertData, and
 * confirm reads them back through selectBySkuId using the purchase's sku.
 */
package com.norravia.sdkcall.tools.entity;

/** A pending order of the norravia_purchase table. */
public class SkuDatas {
    private String skuId;
    private String extraData;
    private String orderId;
    /**
     * Copied from the stored login_token when the order is placed, so pay/check sends the token of
     * the login that placed the order, even after a later login.
     */
    private String accessToken;

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
