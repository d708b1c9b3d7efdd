package com.norravia.sdkcall.tools.entity;

import com.norravia.sdkcall.tools.utils.NorraViaUtils;

/** The game's order and its extra data, carried through the store as the developer payload. */
public class PurchaseInfo {
    private String developOrderId;
    private String developExtraData;

    public PurchaseInfo(String developOrderId, String developExtraData) {
        this.developOrderId = developOrderId;
        this.developExtraData = developExtraData;
    }

    public String getDevelopOrderId() {
        return developOrderId;
    }

    public String getDevelopExtraData() {
        return developExtraData;
    }

    /** The developer payload: the order as JSON. */
    public String getPurchaseInfo(PurchaseInfo purchaseInfo) {
        return NorraViaUtils.getInstance().getGs().toJson(purchaseInfo);
    }

    @Override
    public String toString() {
        return "PurchaseInfo{developOrderId='" + developOrderId + "', developExtraData='" + developExtraData + "'}";
    }
}
