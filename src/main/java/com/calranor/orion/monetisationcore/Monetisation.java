/*
 * Exposes a store-billing API to native code: each Native* method forwards its arguments unchanged
 * to one IBillingService, which the constructor fixes as the Google service unless the Amazon flag
 * is set. Results come back through the MonetisationEvents listener handed to that service. When
 * the caller passes no listener, one is built that relays each event to the matching static native
 * callback. The debug flag, Houston environment and game id go instead into static fields on
 * Utils, so every instance shares them rather than holding them per service.
 */
package com.calranor.orion.monetisationcore;

import android.app.Activity;

import com.calranor.orion.monetisationcore.internal.annotations.PlayAutomaticIntegrityProtection;
import com.calranor.orion.monetisationcore.billing.AmazonBillingService;
import com.calranor.orion.monetisationcore.billing.GoogleBillingService;
import com.calranor.orion.monetisationcore.billing.IBillingService;

import java.util.Arrays;

public class Monetisation {
    /**
     * Chosen once in a constructor and never reassigned, so switching between the Google and
     * Amazon store needs a new Monetisation instance; every Native* call uses this one service.
     */
    private final IBillingService billingService;

    /**
     * Values meant for NativeSetHoustonEnv. Their range is not checked; Utils stores whatever int
     * it is given.
     */
    public static final int HOUSTON_PROD = 0;
    public static final int HOUSTON_DEV = 1;
    public static final int HOUSTON_UAT = 2;
    private boolean eosLibraryLoaded;

    /**
     * Always selects the Google service, behaving like the two-argument constructor called with
     * isAmazon false.
     */
    public Monetisation(MonetisationEvents monetisationEvents) {
        // A null listener is replaced by one that relays to the static native callbacks, so
        // native-side callers can pass null and still receive results; a non-null listener gets
        // the events instead, and this class then never calls the native callbacks.
        if (monetisationEvents == null) {
            monetisationEvents = createMonetisationEventsForNative();
        }

        billingService = new GoogleBillingService(monetisationEvents);
    }

    public Monetisation(MonetisationEvents monetisationEvents, boolean isAmazon) {
        if (monetisationEvents == null) {
            monetisationEvents = createMonetisationEventsForNative();
        }

        // True picks the Amazon service and false the Google one; both receive the same listener,
        // so their events reach the same destination.
        billingService = isAmazon
                ? new AmazonBillingService(monetisationEvents)
                : new GoogleBillingService(monetisationEvents);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeEnableDebug(boolean enableDebug){
        // Stored in a static field, so the setting affects every Monetisation instance and all
        // Utils.Log output, not only this one.
        Utils.setEnableDebug(enableDebug);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeSetHoustonEnv(int env){
        // HOUSTON_PROD equals 0, which is also the default of the static int field, so an
        // environment that is never set reads back as the production value.
        Utils.setHoustonEnv(env);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeSetHoustonGameId(int id){
        // This id is held statically in Utils and is separate from the houstonGameId argument that
        // NativeInitialise passes straight to the billing service; this class does nothing to make
        // the two agree.
        Utils.setHoustonGameId(id);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeInitialise(Activity activity, int houstonGameId, String languageCode, boolean requestDynamicStoreProducts){
        // Passes the activity, game id, language code and dynamic-store flag through untouched;
        // NativeIsInitialised asks the same service for its state.
        billingService.initialise(activity, houstonGameId, languageCode, requestDynamicStoreProducts);
    }

    @PlayAutomaticIntegrityProtection
    public boolean NativeIsInitialised(){
        return billingService.isInitialised();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeFinalise(){
        billingService.finalise();
    }

    @PlayAutomaticIntegrityProtection
    public boolean NativeIsStoreAvailable(){
        return billingService.isStoreAvailable();
    }

    @PlayAutomaticIntegrityProtection
    public boolean NativeIsSubscriptionSupported(){
        return billingService.isSubscriptionSupported();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeQueryInventory(String[] productIds){
        // Arrays.asList gives a fixed-size list view backed by the caller's array rather than a
        // copy, so later writes to the array show through in the list; a null array throws
        // NullPointerException here, and an empty array yields an empty list.
        billingService.queryInventory(Arrays.asList(productIds));
    }

    @PlayAutomaticIntegrityProtection
    public void NativeQueryPendingPurchases(){
        billingService.queryPendingPurchases();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeQueryPurchases(){
        billingService.queryPurchases();
    }

    @PlayAutomaticIntegrityProtection
    public void NativePurchaseProduct(String productId){
        billingService.purchaseProduct(productId);
    }

    @PlayAutomaticIntegrityProtection
    public void NativePurchaseProductWithOffer(String productId, String offerId){
        billingService.purchaseProductWithOffer(productId, offerId);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeUpdateSubscription(String productId, String offerToken, String oldPurchaseToken, int prorationMode){
        // The proration mode is an int forwarded without any range check; its meaning is left to
        // the billing service.
        billingService.updateSubscription(productId, offerToken, oldPurchaseToken, prorationMode);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeConsumePurchase(String purchaseToken){
        billingService.consumePurchase(purchaseToken);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeAcknowledgePurchase(String purchaseToken){
        billingService.acknowledgePurchase(purchaseToken);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeValidatePurchase(String signedData, String signature, String packageUrl, String campaignId){
        // Identifies the purchase by signed data and its signature; the V2 call below identifies
        // it by token, package name and product id instead.
        billingService.validatePurchase(signedData, signature, packageUrl, campaignId);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeValidatePurchaseV2(String purchaseToken, String packageName, String productId, String campaignId, String offerId, String clientSecret){
        billingService.validatePurchaseV2(purchaseToken, packageName, productId, campaignId, offerId, clientSecret);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeSetApplicationUsername(String applicationUsername){
        billingService.setApplicationUsername(applicationUsername);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeGetProductsDynamicStore(){
        billingService.getProductsDynamicStore();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeGetFeedDynamicStore(){
        billingService.getFeedDynamicStore();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeGetActiveSubscriptions(){
        billingService.getActiveSubscriptions();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeCodashopGetPendingTransactions(String gameKey, String userId){
        // Each of the three Codashop calls takes a game key and user id, matching the three
        // Codashop events on the listener below.
        billingService.codashopGetPendingTransactions(gameKey, userId);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeCodashopConsumeTransaction(String gameKey, String userId, String transactionId){
        billingService.codashopConsumeTransaction(gameKey, userId, transactionId);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeCodashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency){
        billingService.codashopSimulatePurchase(gameKey, userId, sku, price, currency);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeShowSubscriptionInAppMessage(){
        billingService.showSubscriptionInAppMessage();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeCheckProductOwnership(String productId){ billingService.checkProductOwnership(productId); }

    @PlayAutomaticIntegrityProtection
    public void NativeCompletePurchase(String transactionId, boolean consume){ billingService.completePurchase(transactionId,consume); }

    // Native callbacks
    public static native void OnInitialised(int responseCode, String debugMessage, String responseData);

    /**
     * These static native methods have no Java body; the native library must link them before any
     * relayed event fires, because calling an unlinked native method throws UnsatisfiedLinkError.
     * Most report a status code, a message and one string payload.
     */
    public static native void OnInventoryReceived(int responseCode, String debugMessage, String products);

    public static native void OnProductPurchased(int responseCode, String debugMessage, String purchase);

    public static native void OnTransactionFinished(int responseCode, String debugMessage, String transaction);

    /**
     * Unlike the others it carries two strings after the message: the purchase token and then the
     * transaction.
     */
    public static native void OnProductConsumed(int responseCode, String debugMessage, String purchaseToken, String transaction);

    public static native void OnPendingPurchases(int responseCode, String debugMessage, String purchases);

    public static native void OnPurchases(int responseCode, String debugMessage, String purchases);

    public static native void OnValidatePurchase(int responseCode, String debugMessage, String responseData);

    public static native void OnDynamicStoreProductsReceived(int responseCode, String debugMessage, String products);

    public static native void OnDynamicStoreFeedReceived(int responseCode, String debugMessage, String feed);

    /**
     * Its parameters are named statusCode and status, yet the listener passes it the same status
     * code and status text that it passes to the responseCode and debugMessage callbacks.
     */
    public static native void OnHoustonSubscriptionsReceived(int statusCode, String status, String responseData);

    public static native void OnValidatePurchaseV2(int responseCode, String debugMessage, String responseData);

    public static native void OnCodashopTransactionsReceived(int statusCode, String status, String transactions);

    public static native void OnCodashopTransactionConsumed(int statusCode, String status, String responseData);

    public static native void OnCodashopPurchaseSimulated(int statusCode, String status, String responseData);

    /**
     * Carries only a flag, with no status code or message.
     */
    public static native void OnInAppMessageReceived(boolean showMessage);

    /**
     * Reports a product id with a boolean ownership result and no status code.
     */
    public static native void OnProductOwnershipChecked(String productID, boolean ownershipState);

    public static native void OnPurchaseCompleted(int statusCode, String status, String responseData);

    /**
     * Builds a listener whose methods each call the native callback with matching arguments in the
     * same order. Renaming a native callback or changing its parameter types or order has to be
     * mirrored here and in the native side's registered signatures.
     */
    private MonetisationEvents createMonetisationEventsForNative() {
        // Created in an instance method, this anonymous class keeps a reference to the enclosing
        // Monetisation even though every callback it calls is static.
        return new MonetisationEvents()
        {
            @Override
            public void OnInitialisedListener(int statusCode, String status, String list) {
                OnInitialised(statusCode, status, list);
            }
            @Override
            public void OnInventoryReceivedListener(int statusCode, String status, String list) {
                OnInventoryReceived(statusCode, status, list);
            }
            @Override
            public void OnProductPurchasedListener(int statusCode, String status, String purchases) {
                OnProductPurchased(statusCode, status, purchases);
            }

            @Override
            public void OnTransactionFinishedListener(int statusCode, String status, String responseData) {
                OnTransactionFinished(statusCode, status, responseData);
            }
            @Override
            public void OnProductConsumedListener(int statusCode, String status, String purchaseToken, String transaction) {
                // Token then transaction, in the listener's order, matching the native signature.
                OnProductConsumed(statusCode, status, purchaseToken, transaction);
            }
            @Override
            public void OnPendingPurchasesListener(int statusCode, String status, String list) {
                OnPendingPurchases(statusCode, status, list);
            }
            @Override
            public void OnPurchasesListener(int statusCode, String status, String list) {
                OnPurchases(statusCode, status, list);
            }
            @Override
            public void OnValidatePurchaseListener(int statusCode, String status, String responseData) {
                OnValidatePurchase(statusCode, status, responseData);
            }
            @Override
            public void OnProductDynamicStoreListener(int statusCode, String status, String responseData) {
                // Listener and native names differ here: the products event maps to
                // OnDynamicStoreProductsReceived and the feed event below to
                // OnDynamicStoreFeedReceived, so swapping these two would deliver products as the
                // feed.
                OnDynamicStoreProductsReceived(statusCode, status, responseData);
            }
            @Override
            public void OnFeedDynamicStoreListener(int statusCode, String status, String responseData) {
                OnDynamicStoreFeedReceived(statusCode, status, responseData);
            }
            @Override
            public void OnHoustonSubscriptionsListener(int statusCode, String status, String responseData) {
                // Another name mismatch: the listener's Houston subscriptions event goes to
                // OnHoustonSubscriptionsReceived.
                OnHoustonSubscriptionsReceived(statusCode, status, responseData);
            }
            @Override
            public void OnValidatePurchaseV2Listener(int statusCode, String status, String responseData) {
                OnValidatePurchaseV2(statusCode, status, responseData);
            }
            @Override
            public void OnCodashopTransactionsReceivedListener(int statusCode, String status, String responseData) {
                OnCodashopTransactionsReceived(statusCode, status, responseData);
            }
            @Override
            public void OnCodashopTransactionConsumedListener(int statusCode, String status, String responseData) {
                OnCodashopTransactionConsumed(statusCode, status, responseData);
            }
            @Override
            public void OnCodashopPurchaseSimulatedListener(int statusCode, String status, String responseData) {
                OnCodashopPurchaseSimulated(statusCode, status, responseData);
            }
            @Override
            public void OnInAppMessageReceivedListener(boolean showMessage) {
                OnInAppMessageReceived(showMessage);
            }
            @Override
            public void OnProductOwnershipCheckedListener(String productID, boolean ownershipState) { OnProductOwnershipChecked(productID, ownershipState); }
            @Override
            public void OnPurchaseCompletedListener(int statusCode, String status, String responseData) { OnPurchaseCompleted(statusCode, status, responseData); }
        };
    }
}
