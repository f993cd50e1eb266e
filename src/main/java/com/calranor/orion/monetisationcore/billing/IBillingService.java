/*
 * Declares the contract for a billing service: setup and teardown, product inventory queries,
 * buying, consuming and acknowledging purchases, receipt validation, subscription changes and
 * server-side store and transaction calls. Apart from the three boolean status checks, every
 * method returns void, so none of the requested data comes back from the call itself.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import java.util.List;

public interface IBillingService {

    //region Initialisation
    void initialise(Activity mainActivity, int houstonGameId, String languageCode, boolean requestDynamicStoreProducts);

    void finalise();

    boolean isInitialised();
    //endregion

    //region Product inventory
    void queryInventory(List<String> productIds);

    boolean isStoreAvailable();

    boolean isSubscriptionSupported();
    //endregion

    //region Purchase
    void queryPurchases();

    void queryPendingPurchases();

    void purchaseProduct(String productId);

    void purchaseProductWithOffer(String productId, String offerToken);

    void consumePurchase(String transactionId);

    void checkProductOwnership(String skuDetailsJson);

    void acknowledgePurchase(String transactionId);

    /**
     * The consume flag is the only input beyond the transaction id, whereas consumePurchase and
     * acknowledgePurchase each take the id alone.
     */
    void completePurchase(String transactionId, boolean consume);
    //endregion

    //region Validation
    void validatePurchase(String sku, String purchaseToken, String orderId, String receipt);

    /**
     * Takes language, currency and price in place of the single receipt string that
     * validatePurchase takes.
     */
    void validatePurchaseV2(String sku, String purchaseToken, String orderId, String languageCode, String currencyCode, String price);
    //endregion

    //region Subscription
    void showSubscriptionInAppMessage();

    /**
     * The old purchase token identifies the subscription being replaced; prorationMode is a plain
     * int, so this contract enforces no range on it.
     */
    void updateSubscription(String productId, String offerToken, String oldPurchaseToken, int prorationMode);
    //endregion

    //region Houston
    void setApplicationUsername(String applicationUsername);

    void getProductsDynamicStore();

    void getFeedDynamicStore();

    void getActiveSubscriptions();

    void codashopGetPendingTransactions(String gameKey, String userId);

    void codashopConsumeTransaction(String gameKey, String userId, String transactionId);

    void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency);
    //endregion
}
