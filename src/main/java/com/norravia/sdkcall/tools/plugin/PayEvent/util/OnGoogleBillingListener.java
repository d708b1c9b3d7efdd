package com.norravia.sdkcall.tools.plugin.PayEvent.util;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norravia.sdkcall.tools.entity.PurchaseInfo;

import java.util.List;

/** GoogleBillingUtil's callbacks; a listener overrides those it needs. */
public class OnGoogleBillingListener {
    public void onSetupSuccess(boolean isSetupSuccess) {
    }

    public void onQuerySuccess(String tag, List<SkuDetails> list, boolean isSetupSuccess) {
    }

    public void onPurchaseSuccess(Purchase purchase, boolean isSetupSuccess) {
    }

    public void onConsumeSuccess(Purchase purchase, boolean isSetupSuccess) {
    }

    /** A call made while billing is not connected. */
    public void onError(GoogleBillingUtil.GoogleBillingListenerTag tag, boolean isSetupSuccess, PurchaseInfo purchaseInfo) {
    }

    /** A call that billing answered with a failing response code. */
    public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag, int msgCode, boolean isSetupSuccess, PurchaseInfo purchaseInfo) {
    }
}
