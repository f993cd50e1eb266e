/*
 * Runs each Monetisation store job as a Java caller would, with an Events listener, on either the
 * Play path (second constructor argument false) or the Amazon path (true). setUp starts the
 * GameServer and, through a separate instance built with only the listener, turns debug output off
 * and sets the prod environment and game id 77. The instances the tests build do not set the
 * environment or game id again, yet their replies still show prod and 77. Each test reads results
 * with Events.next, in the order the jobs answer.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import gameserver.GameServer;
import gameserver.StoreRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Instant;

/**
 * Store jobs from Monetisation, as a Java caller runs them. No store app exists here, so Play
 * Billing and the Appstore SDK give their own answers; the game's servers are the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MonetisationTest {
    /**
     * Shared with MonetisationRulesTest, which puts the same key on the server; the client passes
     * it with each Codashop call.
     */
    static final String CODASHOP_KEY = "k3y-0f-the-g4me!";

    private Activity activity;
    private Events events;

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        events = new Events();
        Monetisation config = new Monetisation(events);
        config.NativeEnableDebug(false);
        config.NativeSetHoustonEnv(Monetisation.HOUSTON_PROD);
        config.NativeSetHoustonGameId(77);
    }

    /**
     * Builds the JSON of a vip subscription receipt, with purchaseDate in epoch milliseconds. The
     * server treats it as unverified unless receiptId was first added to StoreRoutes.paidOrders.
     */
    static String amazonReceipt(String receiptId, long purchased) throws Exception {
        return new JSONObject().put("receiptId", receiptId).put("sku", "vip").put("itemType", "SUBSCRIPTION")
                .put("purchaseDate", purchased).toString();
    }

    /** The Google store once Play has answered NativeInitialise. */
    private Monetisation openGoogleStore() throws Exception {
        // NativeInitialise answers once, and that answer is taken here so the test's next call to
        // next sees its own job. Without Play the answer is BILLING_UNAVAILABLE.
        Monetisation monetisation = new Monetisation(events, false);
        monetisation.NativeInitialise(activity, 77, "de", false);
        events.next("Initialised");
        return monetisation;
    }

    @Test
    public void configurationReachesTheRequestsAndTheLog() throws Exception {
        Monetisation monetisation = new Monetisation(events, false);
        // This name is set before debug is enabled, so it must not reach the log; the second name,
        // set afterwards, must.
        monetisation.NativeSetApplicationUsername("quiet-user");
        monetisation.NativeEnableDebug(true);
        monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_UAT);
        monetisation.NativeSetHoustonGameId(31);
        monetisation.NativeSetApplicationUsername("player-m1");

        // Joins every MonetisationCore log message into one string, so contains finds a line
        // wherever it is.
        String log = ShadowLog.getLogsForTag("MonetisationCore").stream().map(l -> l.msg).reduce("", String::concat);
        assertTrue(log.contains("setApplicationUsername = player-m1"));
        assertFalse("debug output only once enabled", log.contains("quiet-user"));

        // The server echoes env, product, deviceid and portal, which shows that UAT, game id 31
        // and the latest user name all reached the request.
        monetisation.NativeGetActiveSubscriptions();
        JSONObject reply = new JSONObject(events.next("Subscriptions").data);
        assertEquals("uat", reply.getString("env"));
        assertEquals(31, reply.getInt("product"));
        assertEquals("player-m1", reply.getString("deviceid"));
        assertEquals("google", reply.getString("portal"));
    }

    @Test
    public void opensThePlayStoreAndReportsItsAnswer() throws Exception {
        Monetisation monetisation = new Monetisation(events, false);
        monetisation.NativeInitialise(activity, 77, "de", false);

        Events.Event initialised = events.next("Initialised");
        // Robolectric has no Play service, so the connection fails with BILLING_UNAVAILABLE and
        // every state query stays false.
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, initialised.code);
        assertEquals("", initialised.data);
        assertFalse(monetisation.NativeIsInitialised());
        assertFalse(monetisation.NativeIsStoreAvailable());
        assertFalse(monetisation.NativeIsSubscriptionSupported());
        monetisation.NativeFinalise();
        // Finalising after a failed connection must produce no further callback.
        assertTrue(events.quiet());
    }

    /** Opening, inventory and purchases on the Amazon store. The SDK retries the absent Appstore for about 6 s per request. */
    @Test
    public void amazonStoreJobsReportTheAppstoreAnswer() throws Exception {
        // The queries are sent straight after NativeInitialise without waiting for it. On the
        // Amazon path, store availability and subscription support are true before any result
        // arrives.
        Monetisation monetisation = new Monetisation(events, true);
        monetisation.NativeInitialise(activity, 77, "de", false);
        monetisation.NativeQueryInventory(new String[] {"gems", "vip"});
        monetisation.NativeQueryPurchases();
        assertTrue(monetisation.NativeIsStoreAvailable());
        assertTrue(monetisation.NativeIsSubscriptionSupported());

        // The long timeouts cover the SDK retries. next requires the results in the order the
        // calls were made: initialise, then inventory, then purchases.
        Events.Event initialised = events.next("Initialised", 12000);
        assertEquals(1, initialised.code);
        assertEquals("FAILED", initialised.message);
        // Status 1 with message FAILED still leaves the store marked initialised, until
        // NativeFinalise clears it.
        assertTrue("initialised whatever the status", monetisation.NativeIsInitialised());
        Events.Event inventory = events.next("Inventory", 12000);
        assertEquals("FAILED", inventory.message);
        assertEquals("", inventory.data);
        Events.Event purchases = events.next("Purchases", 20000);
        assertEquals("FAILED", purchases.message);
        monetisation.NativeFinalise();
        assertFalse(monetisation.NativeIsInitialised());
    }

    @Test
    public void queriesTheInventory() throws Exception {
        Monetisation monetisation = openGoogleStore();

        monetisation.NativeQueryInventory(new String[] {"gems", "vip"});
        Events.Event inventory = events.next("Inventory");
        // After the failed connection, Play queries return SERVICE_DISCONNECTED with an empty JSON
        // array as data.
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, inventory.code);
        assertEquals(0, new JSONArray(inventory.data).length());
    }

    @Test
    public void queriesPurchasesAndPendingPurchases() throws Exception {
        Monetisation monetisation = openGoogleStore();

        monetisation.NativeQueryPurchases();
        Events.Event purchases = events.next("Purchases");
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, purchases.code);
        assertEquals("[]", purchases.data);
        monetisation.NativeQueryPendingPurchases();
        Events.Event pending = events.next("PendingPurchases");
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, pending.code);
        assertEquals("[]", pending.data);
    }

    @Test
    public void buyingNeedsTheProductFromTheInventory() throws Exception {
        Monetisation google = openGoogleStore();

        // No inventory query has run, so each purchase fails with ERROR and a message naming the
        // SKU it asked for, including the update to vip-gold.
        google.NativePurchaseProduct("gems");
        Events.Event purchased = events.next("Purchased");
        assertEquals(BillingResponseCode.ERROR, purchased.code);
        assertTrue(purchased.message.contains("gems"));
        google.NativePurchaseProductWithOffer("vip", "offer-1");
        assertTrue(events.next("Purchased").message.contains("vip"));
        google.NativeUpdateSubscription("vip-gold", "offer-2", "old-token", 2);
        assertTrue(events.next("Purchased").message.contains("vip-gold"));

        // On Amazon a plain purchase reaches the Appstore and fails with status 1, while a
        // purchase with an offer gives no callback at all.
        Monetisation amazon = new Monetisation(events, true);
        amazon.NativePurchaseProduct("gems");
        Events.Event failed = events.next("Purchased");
        assertEquals(1, failed.code);
        assertEquals("FAILED", failed.message);
        amazon.NativePurchaseProductWithOffer("gems", "offer-1");
        assertTrue("not supported on Amazon", events.quiet());
    }

    @Test
    public void finishingAPurchaseLooksItsTokenUp() throws Exception {
        // No connection is opened here. Consume and acknowledge each report 404 for the token and
        // echo it back as JSON.
        Monetisation google = new Monetisation(events, false);
        google.NativeConsumePurchase("token-6");
        Events.Event consumed = events.next("Consumed");
        assertEquals(404, consumed.code);
        assertEquals("{\"purchaseToken\":\"token-6\"}", consumed.data);
        google.NativeAcknowledgePurchase("token-6");
        Events.Event acknowledged = events.next("TransactionFinished");
        assertEquals(404, acknowledged.code);
        assertEquals("{\"purchaseToken\":\"token-6\"}", acknowledged.data);

        Monetisation amazon = new Monetisation(events, true);
        // On the Amazon path all three calls fail; completion reports status 1 and empty data.
        amazon.NativeConsumePurchase("receipt-6");
        assertEquals("FAILED", events.next("Consumed").message);
        amazon.NativeAcknowledgePurchase("receipt-6");
        assertEquals("FAILED", events.next("TransactionFinished").message);
        amazon.NativeCompletePurchase("receipt-6", true);
        Events.Event completed = events.next("PurchaseCompleted");
        assertEquals(1, completed.code);
        assertEquals("", completed.data);
    }

    @Test
    public void ownershipIsAskedOfPlay() throws Exception {
        Monetisation monetisation = openGoogleStore();

        // The SKU comes back in extra and the ownership as the text false.
        monetisation.NativeCheckProductOwnership("vip");
        Events.Event owned = events.next("Ownership");
        assertEquals("vip", owned.extra);
        assertEquals("false", owned.data);
    }

    @Test
    public void validatesAnAmazonReceipt() throws Exception {
        Monetisation monetisation = new Monetisation(events, true);
        monetisation.NativeSetApplicationUsername("device-m8");
        // Bought one day before now. With the 30-day term the server applies, expiresDate is
        // purchased + 30 × 86,400,000 ms, which is now + 2,505,600,000 ms, so expired is false.
        long purchased = System.currentTimeMillis() - 86_400_000L;
        StoreRoutes.paidOrders.add("r-m8");
        monetisation.NativeValidatePurchase("vip", "amazon-user-8", amazonReceipt("r-m8", purchased), "77");

        Events.Event validated = events.next("Validate");
        assertEquals(0, validated.code);
        assertEquals("ok", validated.message);
        JSONObject transaction = new JSONObject(validated.data);
        // The transaction id joins the store, the prod environment and the receipt id.
        assertEquals("amazon-prod-r-m8", transaction.getString("houstonTransactionId"));
        assertEquals(Instant.ofEpochMilli(purchased + 30L * 86_400_000L).toString(), transaction.getString("expiresDate"));
        assertFalse(transaction.getBoolean("expired"));
        assertTrue(transaction.getBoolean("autoRenewing"));
        assertEquals("active", transaction.getString("renewalStatus"));
    }

    @Test
    public void validationV2IsNotOfferedOnAmazon() throws Exception {
        Monetisation monetisation = new Monetisation(events, true);
        // Gives no callback at all: v2 validation doesn't run on the Amazon path.
        monetisation.NativeValidatePurchaseV2("vip", "{\"orderId\":\"o-9\"}", "sig", "key", "", "");
        assertTrue(events.quiet());
    }

    @Test
    public void fetchesTheDynamicStore() throws Exception {
        Monetisation google = new Monetisation(events, false);
        // Even with the last argument true, the only event is Initialised with
        // BILLING_UNAVAILABLE; a stray store event would make the next call to next fail.
        google.NativeInitialise(activity, 77, "de", true);
        assertEquals("no store request while Play is unavailable",
                BillingResponseCode.BILLING_UNAVAILABLE, events.next("Initialised").code);

        // Fetching the store afterwards works without a Play connection. The server's pack ids
        // carry the game id and the portal, as in 77.google.starter.
        google.NativeGetProductsDynamicStore();
        Events.Event products = events.next("StoreProducts");
        assertEquals(0, products.code);
        JSONObject packs = new JSONObject(products.data);
        assertEquals("de", packs.getString("language"));
        assertEquals("77.google.starter", packs.getJSONArray("packs").getJSONObject(0).getString("id"));
        google.NativeGetFeedDynamicStore();
        JSONObject feed = new JSONObject(events.next("StoreFeed").data);
        assertEquals("77.google.news", feed.getJSONArray("feed").getJSONObject(0).getString("id"));

        // The Amazon instance reports portal Amazon, language en rather than the de given to the
        // Google instance, and product 78 from its own game id.
        Monetisation amazon = new Monetisation(events, true);
        amazon.NativeSetHoustonGameId(78);
        amazon.NativeGetProductsDynamicStore();
        JSONObject amazonPacks = new JSONObject(events.next("StoreProducts").data);
        assertEquals("Amazon", amazonPacks.getString("portal"));
        assertEquals("en", amazonPacks.getString("language"));
        assertEquals(78, amazonPacks.getInt("product"));
    }

    @Test
    public void listsTheSubscriptionsValidatedForTheDevice() throws Exception {
        Monetisation monetisation = new Monetisation(events, true);
        monetisation.NativeSetApplicationUsername("device-m11");
        monetisation.NativeGetActiveSubscriptions();
        // Before any validation the device has no subscriptions; once an Amazon receipt is
        // validated, it is listed under its transaction_id.
        assertEquals(0, new JSONObject(events.next("Subscriptions").data).getJSONArray("subscriptions").length());

        StoreRoutes.paidOrders.add("r-m11");
        monetisation.NativeValidatePurchase("vip", "amazon-user-11", amazonReceipt("r-m11", System.currentTimeMillis()), "77");
        // Takes the Validate event so that the next call to next sees Subscriptions.
        events.next("Validate");
        monetisation.NativeGetActiveSubscriptions();
        Events.Event listed = events.next("Subscriptions");
        assertEquals(0, listed.code);
        JSONArray subscriptions = new JSONObject(listed.data).getJSONArray("subscriptions");
        assertEquals(1, subscriptions.length());
        assertEquals("amazon-prod-r-m11", subscriptions.getJSONObject(0).getString("transaction_id"));
    }

    @Test
    public void runsTheCodashopCalls() throws Exception {
        StoreRoutes.setCodashopGameKey(CODASHOP_KEY);
        Monetisation monetisation = new Monetisation(events, false);

        // The price is sent as a string and comes back unchanged; the orderId the server assigns
        // is used by the later calls.
        monetisation.NativeCodashopSimulatePurchase(CODASHOP_KEY, "coda-user-12", "gems", "4.99", "EUR");
        Events.Event simulated = events.next("CodaSimulated");
        assertEquals(0, simulated.code);
        JSONObject order = new JSONObject(simulated.data);
        assertEquals("gems", order.getString("sku"));
        assertEquals("4.99", order.getString("priceAmount"));
        assertEquals("EUR", order.getString("priceCurrency"));
        String orderId = order.getString("orderId");

        monetisation.NativeCodashopGetPendingTransactions(CODASHOP_KEY, "coda-user-12");
        JSONObject pending = new JSONObject(events.next("CodaTransactions").data);
        assertEquals("77", pending.getString("product"));
        assertEquals(orderId, pending.getJSONArray("transactions").getJSONObject(0).getString("orderId"));

        // Consuming the order takes it off the pending list, which then reads empty.
        monetisation.NativeCodashopConsumeTransaction(CODASHOP_KEY, "coda-user-12", orderId);
        Events.Event consumed = events.next("CodaConsumed");
        assertEquals(0, consumed.code);
        assertEquals("consumed", new JSONObject(consumed.data).getString("status"));
        monetisation.NativeCodashopGetPendingTransactions(CODASHOP_KEY, "coda-user-12");
        assertEquals(0, new JSONObject(events.next("CodaTransactions").data).getJSONArray("transactions").length());
    }

    @Test
    public void inAppMessagesNeedAConnectedPlayStore() throws Exception {
        Monetisation google = openGoogleStore();
        // Neither the unconnected Play store nor the Amazon path sends an InAppMessage callback.
        google.NativeShowSubscriptionInAppMessage();
        new Monetisation(events, true).NativeShowSubscriptionInAppMessage();
        assertTrue("neither store shows a message", events.quiet());
    }
}
