/*
 * Checks the Lua in-app billing plugin against a BillingProcessor whose catalogue and owned
 * purchases each test sets through setStore. The game script copies every init event's transaction
 * into the global last and counts events in count, so tests can read the newest transaction and
 * how many events arrived. Purchases are JSON strings built by purchase. They are either given to
 * the store or fed back through onActivityResult as if the purchase flow had returned.
 */
package plugin.tpngoogleiap;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import br.com.draderex.love.GameHarness;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleIapTest {
    /**
     * count lets a test prove that a call produced exactly one event, or none.
     */
    private static final String GAME = "iap = require 'plugin.tpngoogleiap'\n"
            + "count = 0\niap.init(function(e) last = e.transaction; count = count + 1 end)\n";

    /**
     * orderId and purchaseToken derive from productId: for gems they are order-gems and
     * token-gems, which restoreAndConsumeFollowTheStore matches.
     */
    private static String purchase(String productId) throws Exception {
        return new JSONObject().put("orderId", "order-" + productId).put("packageName", "br.com.draderex.love")
                .put("productId", productId).put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                .put("purchaseToken", "token-" + productId).toString();
    }

    @Test
    public void loadProductsQueriesInBatchesOfTwenty() throws Exception {
        // 45 in-app products plus one subscription give 46 ids. These fill two batches of twenty
        // and part of a third, and the result must still list all 46 in request order.
        List<SkuDetails> products = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for (int i = 1; i <= 45; i++) {
            products.add(new SkuDetails(new JSONObject().put("productId", "p" + i).put("type", "inapp")
                    .put("title", "Coins " + i).put("description", "A bag").put("price", "$0.99")
                    .put("price_amount_micros", 990000).put("price_currency_code", "USD")));
            // Each id is followed by a comma and a space, so 'vip' can be appended below as the
            // last table entry.
            ids.append("'p").append(i).append("', ");
        }
        products.add(new SkuDetails(new JSONObject().put("productId", "vip").put("type", "subs")));
        BillingProcessor.setStore(products, Collections.<TransactionDetails>emptyList());
        GameHarness.launch(GAME);

        eval("iap.loadProducts({" + ids + "'vip'}, function(e) loaded = e.products end)");
        settle();
        assertEquals(46.0, eval("#loaded"));
        // Entry 21 opens the second batch and entry 46 is the subscription, so this checks that
        // order survives batching.
        assertEquals("p21", eval("loaded[21].productIdentifier"));
        assertEquals("vip", eval("loaded[46].productIdentifier"));
        assertEquals("Coins 1", eval("loaded[1].title"));
        assertEquals("A bag", eval("loaded[1].description"));
        // 0.99 matches price_amount_micros 990000 divided by one million, while localizedPrice
        // keeps the store string $0.99.
        assertEquals(0.99, eval("loaded[1].price"));
        assertEquals("$0.99", eval("loaded[1].localizedPrice"));
        assertEquals(990000.0, eval("loaded[1].priceAmountMicros"));
        assertEquals("USD", eval("loaded[1].priceCurrencyCode"));
    }

    @Test
    public void unpaidPurchaseAndSubscriptionFail() {
        GameHarness.launch(GAME);
        // The purchase ends as failed with error type 3, and errorString ends with that same code.
        eval("iap.purchase('p1')");
        settle();
        assertEquals("failed", eval("last.state"));
        assertEquals(3.0, eval("last.errorType"));
        assertEquals("An error has occurred during your purchase. Code: 3", eval("last.errorString"));
        eval("iap.purchaseSubscription('vip')");
        settle();
        // A count of 2 shows that the subscription attempt also produced exactly one event.
        assertEquals(2.0, eval("count"));
    }

    @Test
    public void reportedPurchaseFailsWithTheEmptyLicenceKey() throws Exception {
        Activity activity = GameHarness.launch(GAME).get();
        // Returns the purchase flow result straight to the activity, with the purchase JSON and a
        // signature. The plugin must report it as failed with error type 102, and only one event
        // must arrive.
        shadowOf(activity).callOnActivityResult(BillingProcessor.PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", purchase("p1")).putExtra("INAPP_DATA_SIGNATURE", "sig"));
        settle();
        assertEquals("failed 102 1", eval("last.state .. ' ' .. last.errorType .. ' ' .. count"));
    }

    @Test
    public void restoreAndConsumeFollowTheStore() throws Exception {
        // One owned purchase of gems, signed sig, is what restore should report.
        BillingProcessor.setStore(Collections.<SkuDetails>emptyList(), Collections.singletonList(
                new TransactionDetails(new PurchaseInfo(purchase("gems"), "sig"))));
        GameHarness.launch(GAME);
        eval("iap.restore()");
        settle();
        assertEquals("restored", eval("last.state"));
        assertEquals("gems", eval("last.productIdentifier"));
        assertEquals("order-gems br.com.draderex.love token-gems sig", eval("last.identifier .. ' ' .. last.packageName"
                + " .. ' ' .. last.token .. ' ' .. last.signature"));
        // purchaseTime 1700000000000 comes back as a double.
        assertEquals(1700000000000.0, eval("last.date"));
        assertEquals(purchase("gems"), eval("last.receipt"));
        // receipt and originalJson both hold the unchanged purchase JSON.
        assertEquals(eval("last.receipt"), eval("last.originalJson"));

        eval("iap.consumePurchase('gems')");
        settle();
        assertEquals("consumed", eval("last.state"));
        // count is already 2 here, one for the restore and one for the consume. It stays 2, so the
        // second restore finds nothing and consuming gems again sends no event.
        eval("iap.restore()");
        eval("iap.consumePurchase('gems')");
        settle();
        assertEquals(2.0, eval("count"));
    }
}
