/*
 * Holds one order's analytics values, which cannot change after construction. GooglePayUtils.pay
 * builds one from Unity's pay arguments and passes it to PayEventManage.addPayEvent.
 */
package com.norravia.sdkcall.tools.plugin.AppEvents;

/** An order being paid, kept until its purchase analytics are sent. */
public class PayEvent {
    private final String orderId;
    private final String currencyCode;
    private final String price;
    private final String extraData;
    /**
     * The player's order count as given to pay; eventFirstPurchase sends its event only when this
     * is 1.
     */
    private final int orderCount;

    public PayEvent(String orderId, String currencyCode, String price, String extraData, int orderCount) {
        this.orderId = orderId;
        this.currencyCode = currencyCode;
        this.price = price;
        this.extraData = extraData;
        this.orderCount = orderCount;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getPrice() {
        return price;
    }

    public String getExtraData() {
        return extraData;
    }

    public int getOrderCount() {
        return orderCount;
    }
}
