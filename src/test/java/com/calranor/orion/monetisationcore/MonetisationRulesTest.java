/*
 * Checks how Monetisation reports failures and environment choices to a Java listener; each step
 * runs one store job against the local GameServer and reads the single Events entry it produces.
 * setUp starts the server, sets the Codashop game key on StoreRoutes, and configures an
 * Amazon-path instance (second argument true) with the prod environment and game id 77, which the
 * tests then change. The tests cover server error replies, how HOUSTON_DEV and HOUSTON_UAT pick
 * hosts, the Codashop envelope, validation v2, and checks that fail before anything is sent.
 */
package com.calranor.orion.monetisationcore;

import static com.calranor.orion.monetisationcore.MonetisationTest.CODASHOP_KEY;
import static com.calranor.orion.monetisationcore.MonetisationTest.amazonReceipt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calranor.orion.monetisationcore.houston.HoustonValidationV2;

import gameserver.GameServer;
import gameserver.StoreRoutes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths the store jobs rest on: server error replies, hosts, the Codashop envelope. */
@RunWith(RobolectricTestRunner.class)
public class MonetisationRulesTest {
    private Events events;
    private Monetisation monetisation;

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        // The server must hold the same key that the client passes; the envelope test swaps it to
        // show what happens when the two differ.
        StoreRoutes.setCodashopGameKey(CODASHOP_KEY);
        events = new Events();
        monetisation = new Monetisation(events, true);
        monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_PROD);
        monetisation.NativeSetHoustonGameId(77);
    }

    @Test
    public void serverErrorsReachTheListener() throws Exception {
        monetisation.NativeSetApplicationUsername("device-errors");
        // With an empty second argument the server still replies 200, but with error code 3 and
        // its own message, and both reach the listener unchanged.
        monetisation.NativeValidatePurchase("vip", "", amazonReceipt("r-e", System.currentTimeMillis()), "77");
        Events.Event noUser = events.next("Validate");
        assertEquals("an error code in a 200 reply", 3, noUser.code);
        assertEquals("missing user_id", noUser.message);
        // The data holds no houstonTransactionId, so a failed validation can't be read as a
        // transaction.
        assertFalse(new JSONObject(noUser.data).has("houstonTransactionId"));
        // A receipt that isn't JSON, and a receipt whose id is not in StoreRoutes.paidOrders, each
        // get their own server message.
        monetisation.NativeValidatePurchase("vip", "amazon-user", "not json", "77");
        assertEquals("invalid receipt", events.next("Validate").message);
        monetisation.NativeValidatePurchase("vip", "amazon-user", amazonReceipt("r-unpaid", System.currentTimeMillis()), "77");
        assertEquals("the store never confirmed it", "purchase not verified", events.next("Validate").message);

        // Game id 0 asks for an unknown product: the listener gets a nonzero code, a message
        // naming the request path, and empty data.
        monetisation.NativeSetHoustonGameId(0);
        monetisation.NativeGetFeedDynamicStore();
        Events.Event unknownGame = events.next("StoreFeed");
        assertNotEquals(0, unknownGame.code);
        assertTrue("not found", unknownGame.message.contains("/store/v2/?product=0"));
        assertEquals("", unknownGame.data);

        // A fresh Google-path instance has no application user name, so the server refuses the
        // subscription request with 400 and the listener gets empty data.
        new Monetisation(events, false).NativeGetActiveSubscriptions();
        Events.Event noDevice = events.next("Subscriptions");
        assertTrue("no application user name", noDevice.message.contains("400"));
        assertEquals("", noDevice.data);
    }

    @Test
    public void theEnvironmentChoosesTheHost() throws Exception {
        // The env field echoed in the store reply, and the prefix of the simulated Codashop order
        // id, show which host each request reached.
        monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_DEV);
        monetisation.NativeGetProductsDynamicStore();
        assertEquals("dev", new JSONObject(events.next("StoreProducts").data).getString("env"));
        monetisation.NativeCodashopSimulatePurchase(CODASHOP_KEY, "coda-env", "gems", "1.00", "USD");
        assertTrue(new JSONObject(events.next("CodaSimulated").data).getString("orderId").startsWith("coda-dev-"));

        monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_UAT);
        monetisation.NativeGetProductsDynamicStore();
        assertEquals("uat", new JSONObject(events.next("StoreProducts").data).getString("env"));
        monetisation.NativeCodashopSimulatePurchase(CODASHOP_KEY, "coda-env", "gems", "1.00", "USD");
        assertTrue("no Codashop UAT host: prod",
                new JSONObject(events.next("CodaSimulated").data).getString("orderId").startsWith("coda-prod-"));
    }

    @Test
    public void theCodashopEnvelopeIsReadWithTheGameKey() throws Exception {
        // With a different key on the server, the server answers 401 and sends its JSON body,
        // which reaches the listener as data.
        StoreRoutes.setCodashopGameKey("an0ther-g4me-k3y");
        monetisation.NativeCodashopGetPendingTransactions(CODASHOP_KEY, "coda-user");
        Events.Event unreadable = events.next("CodaTransactions");
        assertEquals(401, unreadable.code);
        assertEquals("request could not be read", unreadable.message);
        assertEquals(401, new JSONObject(unreadable.data).getInt("code"));

        StoreRoutes.setCodashopGameKey(CODASHOP_KEY);
        monetisation.NativeCodashopSimulatePurchase(CODASHOP_KEY, "coda-user", "gems", "free", "EUR");
        assertEquals("invalid priceAmount", events.next("CodaSimulated").message);
        monetisation.NativeCodashopConsumeTransaction(CODASHOP_KEY, "coda-user", "coda-prod-1");
        Events.Event unknownOrder = events.next("CodaConsumed");
        assertEquals(404, unknownOrder.code);
        assertEquals("order coda-prod-1 not found", unknownOrder.message);

        // A blank user id and a key of the wrong length both fail on the client, with -999 and
        // -998, before any request is made.
        monetisation.NativeCodashopConsumeTransaction(CODASHOP_KEY, " ", "coda-prod-1");
        assertEquals("checked before sending", -999, events.next("CodaConsumed").code);
        monetisation.NativeCodashopGetPendingTransactions("short-key", "coda-user");
        assertEquals("no AES key of that length", -998, events.next("CodaTransactions").code);
    }

    @Test
    public void validationV2RepliesWithTheServersJson() throws Exception {
        monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_UAT);
        StoreRoutes.paidOrders.add("o-v2");
        // HoustonValidationV2 is built and run directly on the test thread, with game id, device
        // id, purchase JSON, key, signature, price and currency; its answer still arrives through
        // the listener.
        new HoustonValidationV2(77, "device-v2", "{\"orderId\":\"o-v2\"}", "key", "signature", 4.99, "EUR", "", "", events).run();
        Events.Event validated = events.next("ValidateV2");
        assertEquals(0, validated.code);
        JSONObject reply = new JSONObject(validated.data);
        // The transaction id carries the dev prefix although the environment is UAT.
        assertEquals("no UAT host for v2: dev", "google-dev-o-v2", reply.getString("ubisoftTransactionId"));
        assertEquals(4.99, reply.getDouble("priceAmount"), 0);
        assertEquals("device-v2", reply.getString("deviceId"));

        // With an empty signature the server refuses with 400, and its message reaches the
        // listener both as the event message and inside data.
        new HoustonValidationV2(77, "device-v2", "{\"orderId\":\"o-v2\"}", "key", "", 4.99, "EUR", "", "", events).run();
        Events.Event refused = events.next("ValidateV2");
        assertEquals(400, refused.code);
        assertEquals("the server's message", "missing signature", refused.message);
        assertEquals("missing signature", new JSONObject(refused.data).getString("message"));
    }
}
