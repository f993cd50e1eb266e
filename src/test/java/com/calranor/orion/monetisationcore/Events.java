/*
 * Collects every MonetisationEvents callback into one queue as an Event tagged with a short name,
 * so a test can start a store job and then wait for its answer. next polls the queue while idling
 * the Robolectric main looper, because some results only arrive once posted main-thread work runs.
 * It fails the test on timeout, or when the next queued event has another name, so events must be
 * taken in the order they were produced. quiet lets a test check that a call produced no callback
 * at all.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertNotNull;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A Java caller's listener: records every event, in order, for the test to wait on. */
class Events implements MonetisationEvents {
    /** One event as received. */
    static final class Event {
        /**
         * The short tag set by the listener methods at the end of the class; next compares it
         * exactly.
         */
        final String name;
        final int code;
        final String message;
        final String data;
        /**
         * Holds the purchase token for Consumed and the SKU for Ownership; it is null for every
         * other event.
         */
        final String extra;

        Event(String name, int code, String message, String data, String extra) {
            this.name = name;
            this.code = code;
            this.message = message;
            this.data = data;
            this.extra = extra;
        }

        @Override
        public String toString() {
            return name + "(" + code + ", " + message + ", " + data + ", " + extra + ")";
        }
    }

    /**
     * A thread-safe queue, because callbacks may arrive on other threads while the test thread
     * polls.
     */
    private final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<>();

    private void add(String name, int code, String message, String data, String extra) {
        events.add(new Event(name, code, message, data, extra));
    }

    /** Waits (running the main looper) for the next event; it must have the given name. */
    Event next(String name) throws InterruptedException {
        return next(name, 5000);
    }

    /**
     * Each round idles the main looper and then waits up to 20 ms, so the default 5000 ms allows
     * about 250 rounds. Only one event is taken, so a wrong name fails at once rather than
     * skipping ahead.
     */
    Event next(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Event event = null;
        while (event == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            event = events.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no " + name + " event", event);
        if (!event.name.equals(name)) throw new AssertionError("expected " + name + ", got " + event);
        return event;
    }

    /** Runs the main looper for a moment; true if no event arrived. */
    boolean quiet() throws InterruptedException {
        // Ten rounds of idling plus a 20 ms sleep give pending work about 200 ms to call back.
        // Events that are already queued but unread also make this false.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return events.isEmpty();
    }

    @Override public void OnInitialisedListener(int c, String s, String l) { add("Initialised", c, s, l, null); }
    @Override public void OnInventoryReceivedListener(int c, String s, String l) { add("Inventory", c, s, l, null); }
    @Override public void OnProductPurchasedListener(int c, String s, String l) { add("Purchased", c, s, l, null); }
    @Override public void OnTransactionFinishedListener(int c, String s, String d) { add("TransactionFinished", c, s, d, null); }
    /**
     * The token goes into extra and the data into data, so the field order differs from the
     * parameter order.
     */
    @Override public void OnProductConsumedListener(int c, String s, String t, String d) { add("Consumed", c, s, d, t); }
    @Override public void OnPendingPurchasesListener(int c, String s, String l) { add("PendingPurchases", c, s, l, null); }
    @Override public void OnPurchasesListener(int c, String s, String l) { add("Purchases", c, s, l, null); }
    @Override public void OnValidatePurchaseListener(int c, String s, String d) { add("Validate", c, s, d, null); }
    @Override public void OnProductDynamicStoreListener(int c, String s, String d) { add("StoreProducts", c, s, d, null); }
    @Override public void OnFeedDynamicStoreListener(int c, String s, String d) { add("StoreFeed", c, s, d, null); }
    @Override public void OnHoustonSubscriptionsListener(int c, String s, String d) { add("Subscriptions", c, s, d, null); }
    @Override public void OnValidatePurchaseV2Listener(int c, String s, String d) { add("ValidateV2", c, s, d, null); }
    @Override public void OnCodashopTransactionsReceivedListener(int c, String s, String d) { add("CodaTransactions", c, s, d, null); }
    @Override public void OnCodashopTransactionConsumedListener(int c, String s, String d) { add("CodaConsumed", c, s, d, null); }
    @Override public void OnCodashopPurchaseSimulatedListener(int c, String s, String d) { add("CodaSimulated", c, s, d, null); }
    /**
     * Callbacks with no code or message record 0 and null, and put the boolean in data as the text
     * true or false.
     */
    @Override public void OnInAppMessageReceivedListener(boolean show) { add("InAppMessage", 0, null, String.valueOf(show), null); }
    @Override public void OnProductOwnershipCheckedListener(String sku, boolean owned) { add("Ownership", 0, null, String.valueOf(owned), sku); }
    @Override public void OnPurchaseCompletedListener(int c, String s, String d) { add("PurchaseCompleted", c, s, d, null); }
}
