/*
 * Drives the in-app purchase path of OneStorePayUtils inside a Robolectric activity. Init connects
 * and lists products, and also delivers any purchase the store still owns. Pay starts the store's
 * purchase screen, and the test answers that screen through the activity's result. The test then
 * reads the PAY messages that reached Unity in order. The products, owned purchases, paid flag and
 * update flag of PurchaseClient are set before the calls that read them.
 */
package com.norravia.sdkcall.tools.plugin.PayEvent.oneStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alsalin.yaonv.GameActivity;
import com.alsalin.yaonv.UnityMessages;
import com.onestore.iap.api.PurchaseClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OneStorePayUtilsTest {
    private GameActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Reset before every test, since one test sets it to true and would otherwise leave init
        // asking for a store update.
        PurchaseClient.setNeedsUpdate(false);
    }

    /**
     * Keeps only the PAY messages, in the order Unity received them.
     */
    private static List<String> payResults() {
        List<String> results = new ArrayList<>();
        for (String message : UnityMessages.all()) {
            if (message.contains("\"TYPE\":\"PAY\"")) {
                results.add(message);
            }
        }
        return results;
    }

    /**
     * Throws IndexOutOfBoundsException when no PAY message has arrived yet.
     */
    private static String lastPayResult() {
        List<String> results = payResults();
        return results.get(results.size() - 1);
    }

    /** The screen that the game's activity started last answers it with this result. */
    private void screenAnswers(int resultCode, int responseCode) {
        // Takes the last screen started for the activity and hands its result back, so the
        // activity gets the request code it used to start that screen.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(screen, resultCode,
                new Intent().putExtra(PurchaseClient.EXTRA_RESPONSE_CODE, responseCode));
    }

    @Test
    public void initDeliversTheOwnedPurchaseThenAPaidOneAndConsumesBoth() {
        PurchaseClient.addProduct("ruby_10");
        PurchaseClient.addProduct("ruby_50");
        PurchaseClient.addOwnedPurchase("ruby_50", "{\"developOrderId\":\"order-1\",\"developExtraData\":\"slot-1\"}");
        // ruby_unlisted is not a store product, so only the other two are logged as put; the owned
        // ruby_50 purchase yields one PAY carrying its order-1 and slot-1.
        OneStorePayUtils.INSTANCE.init(new String[]{"ruby_10", "ruby_50", "ruby_unlisted"});
        assertEquals(1, payResults().size());
        assertTrue(lastPayResult().contains("\"R_CODE\":0"));
        assertTrue(lastPayResult().contains("\"ORDERID\":\"order-1\""));
        assertTrue(lastPayResult().contains("\"EXTRADATA\":\"slot-1\""));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NorraVia")) {
            logged.add(item.msg);
        }
        assertTrue(logged.containsAll(List.of("ProductDetail: put productId == ruby_10", "ProductDetail: put productId == ruby_50")));

        PurchaseClient.setNextPurchasePaid();
        OneStorePayUtils.INSTANCE.pay("ruby_10", "order-2", "slot-2");
        screenAnswers(Activity.RESULT_OK, 0);
        assertEquals(2, payResults().size());
        assertTrue(lastPayResult().contains("\"R_CODE\":0"));
        assertTrue(lastPayResult().contains("\"ORDERID\":\"order-2\""));

        // A second init adds no PAY message, which shows that both the owned purchase and the paid
        // one were consumed.
        OneStorePayUtils.INSTANCE.init(new String[]{"ruby_10"});
        assertEquals("both purchases were consumed", 2, payResults().size());
    }

    @Test
    public void storeErrorsReachUnityWithTheirSdkCodes() {
        OneStorePayUtils.INSTANCE.init(new String[0]);
        // Each row pairs a store response code with the R_CODE expected; both 5 and 6 give 200250,
        // and 9 gives 200220.
        int[][] table = {{1, 200340}, {2, 200330}, {3, 200240}, {4, 200300}, {5, 200250}, {6, 200250},
                {7, 200280}, {8, 200290}, {10, 100307}, {11, 200270}, {9, 200220}};
        for (int[] row : table) {
            OneStorePayUtils.INSTANCE.pay("ruby_10", "order-" + row[0], "slot-e");
            screenAnswers(Activity.RESULT_OK, row[0]);
            assertTrue(lastPayResult(), lastPayResult().contains("\"R_CODE\":" + row[1]));
            assertTrue(lastPayResult().contains("\"ORDERID\":\"order-" + row[0] + "\""));
        }
    }

    @Test
    public void anOldStoreAnUnpaidPurchaseACancelledScreenAndAnUnknownRequest() {
        // When the store needs an update, init itself reports 200270 with a message about
        // updating.
        PurchaseClient.setNeedsUpdate(true);
        OneStorePayUtils.INSTANCE.init(new String[]{"ruby_10"});
        assertTrue(lastPayResult().contains("\"R_CODE\":200270"));
        assertTrue(lastPayResult().contains("needs to be updated"));

        PurchaseClient.setNeedsUpdate(false);
        OneStorePayUtils.INSTANCE.init(new String[]{"ruby_10"});
        // This screen answers OK without setNextPurchasePaid, so the purchase is unpaid and Unity
        // gets 200340.
        OneStorePayUtils.INSTANCE.pay("ruby_10", "order-u", "");
        screenAnswers(Activity.RESULT_OK, 0);
        assertTrue(lastPayResult().contains("\"R_CODE\":200340"));
        assertTrue(lastPayResult().contains("\"ORDERID\":\"order-u\""));

        // A cancelled screen and a result for an unrelated request code (4242) add no PAY message,
        // so the count stays at the update message plus the unpaid one.
        OneStorePayUtils.INSTANCE.pay("ruby_10", "order-c", "");
        screenAnswers(Activity.RESULT_CANCELED, 0);
        activity.startActivityForResult(new Intent("elsewhere"), 4242);
        screenAnswers(Activity.RESULT_OK, 0);
        assertEquals(2, payResults().size());
    }
}
