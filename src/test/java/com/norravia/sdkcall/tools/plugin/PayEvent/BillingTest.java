/*
 * Runs the Play Billing payment path of the SDK inside a Robolectric activity. Each test logs in
 * against the local SdkServer, lists products with BillingClient.addSkuDetails and inits billing
 * through BillingUtils. It then pays, consumes or injects failures, and checks four things: the
 * JSON messages sent to Unity, the events the server recorded, the order rows in DBUtils and the
 * pending events in PayEventManage. The server starts once for the class, while the activity,
 * login and log reset are redone before every test. Results are waited for by polling with
 * deadlines.
 */
package com.norravia.sdkcall.tools.plugin.PayEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alsalin.yaonv.GameActivity;
import com.alsalin.yaonv.UnityMessages;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.norravia.sdkcall.NorraVia;
import com.norravia.sdkcall.tools.api.SDKStatus;
import com.norravia.sdkcall.tools.entity.PurchaseInfo;
import com.norravia.sdkcall.tools.entity.SkuDatas;
import com.norravia.sdkcall.tools.net.GoogleHttpClient;
import com.norravia.sdkcall.tools.plugin.AppEvents.PayEvent;
import com.norravia.sdkcall.tools.plugin.AppEvents.PayEventManage;
import com.norravia.sdkcall.tools.plugin.PayEvent.util.GoogleBillingUtil.GoogleBillingListenerTag;
import com.norravia.sdkcall.tools.utils.DBUtils;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;
import com.norravia.sdkserver.SdkServer;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private GameActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class; every test posts to it and reads what it recorded
        // through SdkServer.events().
        SdkServer.start(SdkServer.PORT);
    }

    /** The game is up, the player logged in (so the SDK holds an access token) and billing is inited. */
    @Before
    public void startGameAndBilling() throws Exception {
        // setup() drives the activity through create, start and resume, so the SDK has a live
        // activity before login begins.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The status field is static and a test can leave it at PAY; resetting it matters because
        // failuresReachUnityOnlyWhilePaying expects no Unity message while the status is not PAY.
        NorraVia.status = SDKStatus.INIT;
        GoogleHttpClient.getInstance().service_device_create_login("g-buyer", "buyer@example.com", "id-token", "device", "0");
        // Login must have answered with R_CODE 0 before a test runs, since later steps use the
        // login token it stores (aPurchaseWithoutPayloadFindsItsOrderInTheDatabase reads it back
        // as login_token).
        UnityMessages.await("\"TYPE\":\"LOGIN\"", "\"R_CODE\":0");
        // Drops the log lines from startup and login, so a test sees only its own.
        ShadowLog.clear();
    }

    /**
     * The SKU list is set before init; called with no arguments the list is empty, which the
     * database tests use just to bring billing and its database file up.
     */
    private void initBilling(String... skus) {
        BillingUtils.getInstance().setSkus(skus);
        BillingUtils.initBilling();
    }

    /**
     * Polls every 20 ms for up to 10 s until the server has recorded all the given events, then
     * asserts; on failure the message lists every event recorded so far.
     */
    private static void awaitEvents(String... events) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!SdkServer.events().containsAll(java.util.List.of(events)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(SdkServer.events().toString(), SdkServer.events().containsAll(java.util.List.of(events)));
    }

    /**
     * Extra data and token derive from the order id, e.g. order-a gives extra-order-a and
     * token-order-a, which the later asserts check.
     */
    private static SkuDatas order(String sku, String orderId) {
        SkuDatas datas = new SkuDatas();
        datas.setSkuId(sku);
        datas.setOrderId(orderId);
        datas.setExtraData("extra-" + orderId);
        datas.setAccessToken("token-" + orderId);
        return datas;
    }

    @Test
    public void aPaidPurchaseIsCheckedConsumedAndCountedOnce() throws Exception {
        BillingClient.addSkuDetails("gem_100", "$1,299.00");
        initBilling("gem_100");
        assertTrue(BillingUtils.getInstance().getSkuDictionary().containsKey("gem_100"));

        // Only the next flow ends paid; without this the billing client answers USER_CANCELED. The
        // second and third pay arguments come back to Unity as ORDERID and EXTRADATA.
        BillingClient.setNextPurchasePaid();
        GooglePayUtils.INSTANCE.pay("gem_100", "order-1", "chest-3", "USD", "12.99", 1);
        assertEquals(SDKStatus.PAY, NorraVia.status);
        String result = UnityMessages.await("\"TYPE\":\"PAY\"", "\"R_CODE\":0", "\"ORDERID\":\"order-1\"");
        assertTrue(result.contains("\"EXTRADATA\":\"chest-3\""));
        // A paid purchase is expected to end with both purchase and first_purchase events, its pay
        // event removed, no stored row left for the SKU and nothing still owned, so it was
        // consumed.
        awaitEvents("/event/purchase order-1", "/event/first_purchase order-1");
        assertNull(PayEventManage.getPayEvent("order-1"));
        assertNull(DBUtils.getInstance().selectBySkuId("gem_100"));
        assertTrue(BillingUtils.googleBillingUtil.queryPurchasesInApp(activity).isEmpty());

        // Replays a consume success for the same order; the count at the end expects the purchase
        // event still recorded just once, so a repeat must not report it again.
        new BillingUtils.OnMyGoogleBillingListener().onConsumeSuccess(new Purchase("GPA.1", "gem_100", "t",
                new PurchaseInfo("order-1", "").getPurchaseInfo(new PurchaseInfo("order-1", ""))), true);
        // Gives a duplicate report time to reach the server before the events are counted.
        Thread.sleep(300);
        assertEquals(1, SdkServer.events().stream().filter(e -> e.equals("/event/purchase order-1")).count());
    }

    @Test
    public void ordersAreStoredUpdatedSelectedAndDeleted() {
        initBilling();
        File db = new File(activity.getExternalFilesDir("Database"), "norravia.db");
        assertTrue(db.exists());
        DBUtils dbUtils = DBUtils.getInstance();
        // The third insert returns sku_a's 1 again, and afterwards sku_a holds order-a2 with two
        // rows in all, so a repeated SKU overwrites its row rather than adding one.
        assertEquals(1L, dbUtils.insertData(order("sku_a", "order-a")));
        assertEquals(2L, dbUtils.insertData(order("sku_b", "order-b")));
        assertEquals(1L, dbUtils.insertData(order("sku_a", "order-a2")));
        assertEquals("order-a2", dbUtils.selectBySkuId("sku_a").getOrderId());
        assertEquals("token-order-a2", dbUtils.selectBySkuId("sku_a").getAccessToken());
        assertEquals(2, dbUtils.selectAll().size());

        SkuDatas changed = order("sku_b", "order-b2");
        // modifyData returns the number of rows changed: 1 for the existing sku_b, 0 for a SKU
        // that has no row.
        assertEquals(1, dbUtils.modifyData(changed));
        assertEquals(0, dbUtils.modifyData(order("sku_none", "x")));
        // The change to sku_b is still read after createDatabase runs again, so creating the
        // database keeps existing rows.
        dbUtils.createDatabase(activity);
        assertEquals("extra-order-b2", dbUtils.selectBySkuId("sku_b").getExtraData());
        // delData returns the rows deleted, so a second delete of the same SKU gives 0.
        assertEquals(1, dbUtils.delData("sku_a"));
        assertEquals(0, dbUtils.delData("sku_a"));
        assertNull(dbUtils.selectBySkuId("sku_a"));
        assertEquals(1, dbUtils.selectAll().size());
    }

    @Test
    public void responseCodesMapToSdkCodes() {
        // Each row pairs a billing response code with the R_CODE expected; for example,
        // BillingClient's USER_CANCELED (1) maps to 200340 and ITEM_ALREADY_OWNED (7) to 200280.
        int[][] table = {{0, 0}, {1, 200340}, {2, 200330}, {3, 200240}, {4, 200300}, {5, 200250}, {6, 200260},
                {7, 200280}, {8, 200290}, {-1, 200310}, {-2, 200270}, {8001, 200350}, {8002, 200360}, {9, 100223}};
        for (int[] row : table) {
            assertEquals("billing code " + row[0], row[1], BillingUtils.getResponseMessage(row[0]).get("R_CODE"));
        }
        assertEquals("", BillingUtils.getResponseMessage(9).get("R_MSG"));
        assertEquals("Success.", BillingUtils.getResponseMessage(0).get("R_MSG"));
    }

    @Test
    public void failuresReachUnityOnlyWhilePaying() throws Exception {
        BillingUtils.OnMyGoogleBillingListener listener = new BillingUtils.OnMyGoogleBillingListener();
        PurchaseInfo info = new PurchaseInfo("order-f", "x");
        // This PURCHASE failure comes while the status is still INIT from setup, and the COMSUME
        // one below, sent with true, comes while PAY; the assert that follows expects neither to
        // reach Unity.
        listener.onFail(GoogleBillingListenerTag.PURCHASE, 1, true, info);
        NorraVia.status = SDKStatus.PAY;
        listener.onFail(GoogleBillingListenerTag.COMSUME, 8, true, null);
        assertTrue(UnityMessages.all().isEmpty());
        // While paying, a SETUP failure with code 3 reaches Unity as 200240, the same code the
        // response table gives for 3.
        listener.onFail(GoogleBillingListenerTag.SETUP, 3, false, null);
        UnityMessages.await("\"TYPE\":\"PAY\"", "\"R_CODE\":200240");
        listener.onError(GoogleBillingListenerTag.QUERY, false, null);
        UnityMessages.await("\"R_CODE\":200220", "QUERY, failed");
        // The order id in the failure message comes from the PurchaseInfo passed in.
        listener.onError(GoogleBillingListenerTag.PURCHASE, false, info);
        UnityMessages.await("\"R_CODE\":200220", "PURCHASE, failed", "\"ORDERID\":\"order-f\"");

        BillingClient.addSkuDetails("gem_5", "$0.99");
        initBilling("gem_5");
        // Without setNextPurchasePaid the flow ends USER_CANCELED, which reaches Unity as 200340.
        GooglePayUtils.INSTANCE.pay("gem_5", "order-cancel", "x", "USD", "0.99", 2);
        UnityMessages.await("\"R_CODE\":200340", "\"ORDERID\":\"order-cancel\"");
        // A SKU that init never listed gives 200350, the same R_CODE as billing code 8001.
        GooglePayUtils.INSTANCE.pay("gem_unknown", "order-unknown", "x", "USD", "0.99", 2);
        UnityMessages.await("\"R_CODE\":200350", "\"ORDERID\":\"order-unknown\"");
    }

    @Test
    public void anOwnedSkuIsConfirmedInsteadOfStoredAndNoConnectionIs200310() throws Exception {
        BillingClient.addSkuDetails("gem_owned", "$4.99");
        initBilling("gem_owned");
        BillingClient.setNextPurchasePaid();
        // An expired login token makes the paid purchase fail with 200370, and the purchase stays
        // owned, as the size check of 1 shows.
        NorraViaUtils.getInstance().getSp().put("login_token", "expired");
        GooglePayUtils.INSTANCE.pay("gem_owned", "order-o", "x", "USD", "4.99", 3);
        UnityMessages.await("\"R_CODE\":200370", "invalid access token", "\"ORDERID\":\"order-o\"");
        assertEquals(1, BillingUtils.googleBillingUtil.queryPurchasesInApp(activity).size());

        // For a SKU that is still owned, insertData returns -1; the owned purchase is then gone
        // and the row keeps order-o, so the purchase was confirmed rather than a new row stored.
        assertEquals(-1L, DBUtils.getInstance().insertData(order("gem_owned", "order-o2")));
        assertTrue(BillingUtils.googleBillingUtil.queryPurchasesInApp(activity).isEmpty());
        assertEquals("order-o", DBUtils.getInstance().selectBySkuId("gem_owned").getOrderId());

        // Once billing is destroyed, an insert returns -1 and Unity gets 200310, the code the
        // table gives for -1.
        BillingUtils.getInstance().onDestroy();
        assertEquals(-1L, DBUtils.getInstance().insertData(order("gem_x", "order-x")));
        UnityMessages.await("\"TYPE\":\"PAY\"", "\"R_CODE\":200310");
    }

    @Test
    public void aPurchaseWithoutPayloadFindsItsOrderInTheDatabase() throws Exception {
        initBilling();
        // The row carries the logged-in token so it belongs to the current player.
        String token = (String) NorraViaUtils.getInstance().getSp().getSharedPreference("login_token", "");
        SkuDatas row = order("gem_old", "order-old");
        row.setAccessToken(token);
        DBUtils.getInstance().insertData(row);
        PayEventManage.addPayEvent(new PayEvent("order-old", "KRW", "1200", "x", 4));
        // With a null developer payload, the order has to be found through the SKU's database row.
        Purchase purchase = new Purchase("GPA.9", "gem_old", "token-old", null);

        new BillingUtils.OnMyGoogleBillingListener().onConsumeSuccess(purchase, true);
        awaitEvents("/event/purchase order-old");
        GooglePayUtils.INSTANCE.confirm(purchase);
        String result = UnityMessages.await("\"TYPE\":\"PAY\"", "\"R_CODE\":0", "\"ORDERID\":\"order-old\"");
        assertTrue(result.contains("\"EXTRADATA\":\"extra-order-old\""));
        assertNull(DBUtils.getInstance().selectBySkuId("gem_old"));
        // No first_purchase event is expected for an order that is resolved from the database.
        assertFalse(SdkServer.events().contains("/event/first_purchase order-old"));
        assertNull(PayEventManage.getPayEvent("order-old"));
    }
}
