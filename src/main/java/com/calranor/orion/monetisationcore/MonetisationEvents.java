package com.calranor.orion.monetisationcore;

/**
 * Results of the billing services and Houston requests. Monetisation passes the caller's listener
 * to the chosen service, or builds one that forwards each event to its native On* callback. Only
 * the EOS service raises the OnEOS* events, so they default to doing nothing.
 */
public interface MonetisationEvents {
    void OnInitialisedListener(int statusCode, String status, String list);

    void OnInventoryReceivedListener(int statusCode, String status, String list);

    void OnProductPurchasedListener(int statusCode, String status, String purchases);

    void OnTransactionFinishedListener(int statusCode, String status, String responseData);

    void OnProductConsumedListener(int statusCode, String status, String purchaseToken, String transaction);

    void OnPendingPurchasesListener(int statusCode, String status, String list);

    void OnPurchasesListener(int statusCode, String status, String list);

    void OnValidatePurchaseListener(int statusCode, String status, String responseData);

    void OnProductDynamicStoreListener(int statusCode, String status, String responseData);

    void OnFeedDynamicStoreListener(int statusCode, String status, String responseData);

    void OnHoustonSubscriptionsListener(int statusCode, String status, String responseData);

    void OnValidatePurchaseV2Listener(int statusCode, String status, String responseData);

    void OnCodashopTransactionsReceivedListener(int statusCode, String status, String responseData);

    void OnCodashopTransactionConsumedListener(int statusCode, String status, String responseData);

    void OnCodashopPurchaseSimulatedListener(int statusCode, String status, String responseData);

    void OnInAppMessageReceivedListener(boolean showMessage);

    void OnProductOwnershipCheckedListener(String productID, boolean ownershipState);

    void OnPurchaseCompletedListener(int statusCode, String status, String responseData);

    default void OnEOSInitialisedListener(int statusCode, String status) { }

    default void OnEOSLoginListener(int statusCode, String status) { }

    default void OnEOSLogoutListener(int statusCode, String status) { }
}
