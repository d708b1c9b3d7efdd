package com.norravia.sdkcall.tools.plugin.PayEvent.oneStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alsalin.yaonv.GameActivity;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OneStoreIapHelperTest {
    private final List<String> heard = new ArrayList<>();
    private final List<PurchaseData> bought = new ArrayList<>();
    private GameActivity activity;
    private OneStoreIapHelper helper;

    /** One listener for every call: it records what each call answered. */
    private class Recorder implements OneStoreIapHelper.OnInitListener, OneStoreIapHelper.OnQueryPurchasesListener,
            OneStoreIapHelper.OnPayListener, OneStoreIapHelper.OnQueryProductsListener {
        @Override
        public void onSuccess() {
            heard.add("ok");
        }

        @Override
        public void onSuccess(List<PurchaseData> purchaseData) {
            heard.add("owned " + purchaseData.size());
        }

        @Override
        public void onSuccess(PurchaseData purchaseData) {
            bought.add(purchaseData);
            heard.add("paid " + purchaseData.getProductId());
        }

        @Override
        public void onSuccess(HashMap<String, ProductDetail> productDetailHashMap) {
            heard.add("products " + productDetailHashMap.keySet());
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            heard.add("error " + errorCode);
        }

        @Override
        public void onErrorNeedUpdateException() {
            heard.add("update");
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        helper = new OneStoreIapHelper();
        PurchaseClient.setNeedsUpdate(false);
        helper.init(activity, recorder);
    }

    private void storeAnswers(int responseCode) {
        helper.onActivityResult(2001, Activity.RESULT_OK, new Intent().putExtra(PurchaseClient.EXTRA_RESPONSE_CODE, responseCode));
    }

    @Test
    public void initQueryPayConsumeAndListProducts() {
        assertEquals(List.of("ok"), heard);
        PurchaseClient.addProduct("ruby_10");
        ArrayList<String> ids = new ArrayList<>(List.of("ruby_10", "ruby_unlisted"));
        helper.queryProductsAsync(ids, recorder);

        PurchaseClient.setNextPurchasePaid();
        helper.pay(activity, "ruby_10", "order-77", "slot-2", recorder);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2001, screen.requestCode);
        storeAnswers(0);
        assertTrue(bought.get(0).getDeveloperPayload().contains("\"developOrderId\":\"order-77\""));

        helper.queryPurchasesAsync(recorder);
        helper.consumeAsync(bought.get(0));
        helper.queryPurchasesAsync(recorder);
        assertEquals(List.of("ok", "products [ruby_10]", "paid ruby_10", "owned 1", "owned 0"), heard);
    }

    @Test
    public void storeErrorsMapToSdkCodes() {
        int[][] table = {{1, 200340}, {2, 200330}, {3, 200240}, {4, 200300}, {5, 200250}, {6, 200250},
                {7, 200280}, {8, 200290}, {10, 100307}, {11, 200270}, {9, 200220}};
        for (int[] row : table) {
            heard.clear();
            helper.pay(activity, "ruby_10", "order-e", "", recorder);
            storeAnswers(row[0]);
            assertEquals("store result " + row[0], List.of("error " + row[1]), heard);
        }
    }

    @Test
    public void unpaidCancelledAndUnknownResultsAndAnOldStore() {
        heard.clear();
        helper.pay(activity, "ruby_10", "order-c", "", recorder);
        helper.onActivityResult(2001, Activity.RESULT_CANCELED, null);
        helper.onActivityResult(4242, Activity.RESULT_OK, new Intent().putExtra(PurchaseClient.EXTRA_RESPONSE_CODE, 0));
        assertTrue(heard.isEmpty());
        storeAnswers(0);
        assertEquals(List.of("error 200340"), heard);

        PurchaseClient.setNeedsUpdate(true);
        new OneStoreIapHelper().init(activity, recorder);
        assertEquals(List.of("error 200340", "update"), heard);
    }
}
