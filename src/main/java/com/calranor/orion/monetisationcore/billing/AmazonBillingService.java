/*
 * Connects the Amazon in-app purchasing SDK to the game's monetisation callbacks and to Houston
 * and Codashop web requests. The caller must call initialise first; it registers one listener and
 * asks for user data, and every later SDK request answers through that same listener.
 * queryInventory feeds SKUs to the SDK in batches and reports products once all batches are back.
 * Purchase receipts are cached by receipt id until consume, acknowledge or complete fulfils them,
 * and each outcome is raised as a status code, status name and JSON string on MonetisationEvents.
 * Network work for validation, dynamic store, subscriptions and Codashop runs on a single
 * background thread.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopConsume;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopSimulatePurchase;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopTransactions;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.calranor.orion.monetisationcore.product.AmazonProduct;
import com.calranor.orion.monetisationcore.transaction.AmazonTransaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Holds the SDK results between calls, so later methods such as purchaseProduct and
 * consumePurchase depend on earlier queries having filled its tables.
 */
public class AmazonBillingService implements IBillingService
{
    //	==============================================

    private enum QueryPurchaseType {
        /**
         * Records which of the two purchase queries ran last, since both answer through the same
         * onPurchaseUpdatesResponse callback.
         */
        All,
        Pending,
    }

    /**
     * Status codes for results this class decides itself; the ordinal goes out as the numeric code
     * beside the name, so SUCCESSFUL is 0, FAILED is 1 and NOT_SUPPORTED is 2.
     */
    private enum AmazonRequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    /**
     * Set false when initialise starts and true once the user data callback arrives, whether or
     * not that request succeeded.
     */
    private boolean initialised;
    private Activity mainActivity;
    private MonetisationEvents monetisationEvents;
    private String languageCode;
    /**
     * Product details keyed by SKU, emptied by each queryInventory; purchaseProduct refuses any
     * SKU not present here.
     */
    private final Hashtable<String, AmazonProduct> availableProducts = new Hashtable<>();
    /**
     * Unfulfilled receipts keyed by receipt id; that id is the token consume, acknowledge and
     * complete take, and each of them removes the entry it uses.
     */
    private final Hashtable<String, Receipt> availablePurchases = new Hashtable<>();
    /**
     * SKUs still waiting to be sent to getProductData, drained in batches by requestNextSkuBatch.
     */
    private final ArrayDeque<String> skuProcessQueue = new ArrayDeque<>();
    private final int SKU_PROCESS_BATCH_SIZE = 100;
    /**
     * A single worker thread runs the Houston and Codashop requests one at a time, in the order
     * they were submitted, off the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String applicationUsername;
    /**
     * Filled only by a successful user data response; otherwise it stays null and is passed into
     * the transactions built when a receipt is fulfilled.
     */
    private UserData userData;
    /**
     * Overwritten by each purchase query, so if both queries are outstanding, every later response
     * goes to the event chosen by the most recent call.
     */
    private QueryPurchaseType queryPurchaseType;

    //	==============================================

    public AmazonBillingService(MonetisationEvents monetisationEvents)
    {
        this.monetisationEvents = monetisationEvents;
    }

    //	==============================================

    private String ConvertProductsToJsonString(ArrayList<AmazonProduct> products)
    {
        // Collects each product's JSON into one array string; an empty list gives "[]".
        JSONArray productArray = new JSONArray();

        for (AmazonProduct product : products)
        {
            productArray.put(product.toJson());
        }

        return productArray.toString();
    }

    //	==============================================

    private String ConvertTransactionsToJsonString(ArrayList<AmazonTransaction> transactions)
    {
        JSONArray transactionArray = new JSONArray();

        for (AmazonTransaction transaction : transactions)
        {
            transactionArray.put(transaction.toJson());
        }

        return transactionArray.toString();
    }

    //	==============================================

    private ArrayList<AmazonProduct> getAvailableProducts()
    {
        // Returns a copy, so later changes to the table do not affect the list being serialised.
        return new ArrayList<>(availableProducts.values());
    }

    //	==============================================

    private AmazonProduct getProductBySku(String sku)
    {
        // Null when the SKU was not returned by the last inventory query; validatePurchase then
        // sends an empty price.
        AmazonProduct amazonProduct = null;

        if (availableProducts.containsKey(sku))
        {
            amazonProduct = availableProducts.get(sku);
        }

        return amazonProduct;
    }

    //	==============================================

    private PurchasingListener getPurchaseListener()
    {
        // One listener handles every SDK callback and writes straight into this object's tables
        // and flags.
        return new PurchasingListener() {
            @Override
            public void onUserDataResponse(UserDataResponse response)
            {
                Utils.Log("[onUserDataResponse] requestStatus: " + response.getRequestStatus());

                if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
                {
                    userData = response.getUserData();
                }

                // Marked initialised even on FAILED or NOT_SUPPORTED; the caller tells success
                // apart by the status code sent next.
                initialised = true;
                monetisationEvents.OnInitialisedListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), "");
            }

            @Override
            public void onProductDataResponse(ProductDataResponse response)
            {
                Utils.Log("[onProductDataResponse] requestStatus: " + response.getRequestStatus());

                String jsonResponse = "";

                if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL)
                {
                    for (Map.Entry<String, Product> entry : response.getProductData().entrySet())
                    {
                        Utils.Log("[Product] JSON: " + entry.getKey());

                        // Do a check for duplicate entries
                        if (!availableProducts.containsKey(entry.getKey()))
                        {
                            // Only the first description seen for a SKU is kept, so a SKU repeated
                            // across batches does not replace its entry.
                            availableProducts.put(entry.getKey(), new AmazonProduct(entry.getValue()));
                        }
                    }

                    // check if we still have SKUs that we haven't process yet
                    if (!skuProcessQueue.isEmpty())
                    {
                        // More SKUs remain, so the next batch is requested and no event fires yet.
                        // Example: 250 SKUs go out as 100, 100 and 50, and only the third
                        // successful response reports all products.
                        requestNextSkuBatch();
                        return;
                    }

                    jsonResponse = ConvertProductsToJsonString(getAvailableProducts());
                }

                // A failed batch reports at once with empty JSON; any SKUs still queued stay
                // unrequested until the next queryInventory clears them.
                monetisationEvents.OnInventoryReceivedListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonResponse);
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse response)
            {
                Utils.Log("[onPurchaseResponse] requestStatus: " + response.getRequestStatus());

                String jsonResponse = "";

                if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL)
                {
                    // Cached by receipt id so a later consume, acknowledge or complete call can
                    // find it; the reported list holds only this one transaction.
                    availablePurchases.put(response.getReceipt().getReceiptId(), response.getReceipt());
                    ArrayList<AmazonTransaction> transactions = new ArrayList<>();
                    transactions.add(new AmazonTransaction(response.getReceipt(), response.getUserData()));
                    jsonResponse = ConvertTransactionsToJsonString(transactions);
                }

                monetisationEvents.OnProductPurchasedListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonResponse);
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
            {
                Utils.Log("[onPurchaseUpdatesResponse] requestStatus: " + response.getRequestStatus());

                String jsonResponse = "";

                if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                {
                    ArrayList<AmazonTransaction> transactions = new ArrayList<>();

                    for (Receipt receipt : response.getReceipts())
                    {
                        // A receipt already cached keeps its stored object, but every receipt in
                        // the response, new or not, goes into the reported list.
                        if (!availablePurchases.containsKey(receipt.getReceiptId()))
                        {
                            availablePurchases.put(receipt.getReceiptId(), receipt);
                        }
                        transactions.add(new AmazonTransaction(receipt, response.getUserData()));
                    }

                    jsonResponse = ConvertTransactionsToJsonString(transactions);
                }

                // Both purchase queries share this callback, so the type set by the last query
                // decides which event fires.
                switch (queryPurchaseType)
                {
                    case All:
                        monetisationEvents.OnPurchasesListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonResponse);
                        break;

                    case Pending:
                        monetisationEvents.OnPendingPurchasesListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonResponse);
                        break;
                }
            }
        };
    }

    //	==============================================

    private void requestNextSkuBatch()
    {
        // A set, so a SKU repeated within one batch is sent once; the batch holds fewer than 100
        // when the queue runs short, and with an empty queue the request goes out with an empty
        // set.
        HashSet<String> skuBatch = new HashSet<>();

        // Query for the products in batches of 100
        for (int i = 0; i < SKU_PROCESS_BATCH_SIZE; i++)
        {
            if (skuProcessQueue.isEmpty())
                break;

            skuBatch.add(skuProcessQueue.poll());
        }

        PurchasingService.getProductData(skuBatch);
    }

    //	==============================================

    @Override
    public boolean isInitialised()
    {
        return initialised;
    }

    @Override
    public void finalise()
    {
        // Clears the cached products, receipts and queued SKUs, drops the event sink and marks the
        // service uninitialised.
        Utils.Log("[finalise] Ending the connection with the billing client API");

        monetisationEvents = null;
        mainActivity = null;
        userData = null;
        availableProducts.clear();
        availablePurchases.clear();
        skuProcessQueue.clear();

        initialised = false;
    }

    @Override
    public void initialise(Activity mainActivity, int houstonGameId, String languageCode, boolean sandboxMode)
    {
        Utils.Log("[initialise] IS_SANDBOX_MODE: " + sandboxMode);

        this.mainActivity = mainActivity;
        // save houston game id
        Utils.setHoustonGameId(houstonGameId);
        this.languageCode = languageCode;

        // The listener has to be registered before getUserData so that the user data response
        // reaches it and sets initialised.
        PurchasingService.registerListener(this.mainActivity.getApplicationContext(), getPurchaseListener());

        initialised = false;
        PurchasingService.getUserData();
    }

    @Override
    public boolean isStoreAvailable()
    {
        // Reported as available without asking the device or the SDK.
        return true;
    }

    @Override
    public boolean isSubscriptionSupported()
    {
        return true;
    }

    @Override
    public void showSubscriptionInAppMessage()
    {
        // Not used for Amazon
    }

    @Override
    public void queryInventory(List<String> skus)
    {
        // Starts a fresh query: earlier products and any unfinished batch queue are discarded
        // before the first batch is sent.
        availableProducts.clear();

        skuProcessQueue.clear();
        skuProcessQueue.addAll(skus);

        requestNextSkuBatch();
    }

    @Override
    public void queryPurchases()
    {
        queryPurchaseType = QueryPurchaseType.All;
        // true asks the SDK for the full receipt history, reported through OnPurchasesListener.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void queryPendingPurchases()
    {
        queryPurchaseType = QueryPurchaseType.Pending;
        // false asks only for receipts since the last purchase-updates call, reported through
        // OnPendingPurchasesListener.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void getProductsDynamicStore()
    {
        // Runs on the executor; the game id is the one saved by initialise.
        executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(), "Amazon", languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Packs));
    }

    @Override
    public void getFeedDynamicStore()
    {
        executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(), "Amazon", languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Feed));
    }

    @Override
    public void purchaseProduct(String sku)
    {
        // Only SKUs returned by queryInventory can be bought; any other SKU fails at once with
        // FAILED (code 1) and empty JSON, without calling the SDK.
        if (availableProducts.containsKey(sku))
        {
            PurchasingService.purchase(sku);
        }
        else
        {
            Utils.LogWarning("Product not found for productId/Sku: " + sku + ". Make sure you call QueryInventory() first.");
            monetisationEvents.OnProductPurchasedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void purchaseProductWithOffer(String sku, String offerId)
    {
        //NOT_SUPPORTED
    }

    @Override
    public void updateSubscription(String sku, String offerToken, String oldPurchaseToken, int replacementMode)
    {
        //NOT_SUPPORTED
    }

    @Override
    public void consumePurchase(String purchaseToken)
    {
        // consumePurchase, acknowledgePurchase and completePurchase fulfil a receipt the same way
        // and differ only in which event they raise and what they pass to it.
        if (availablePurchases.containsKey(purchaseToken))
        {
            Receipt receipt = availablePurchases.get(purchaseToken);

            AmazonTransaction transaction = new AmazonTransaction(receipt, userData);
            // Removed before fulfilment is sent, so a second call with the same token finds
            // nothing and reports FAILED.
            availablePurchases.remove(purchaseToken);
            // Marks the receipt as FULFILLED to the SDK; the success event is raised right after,
            // not in answer to any SDK response.
            PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);

            monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), purchaseToken, transaction.toJson().toString());
        }
        else
        {
            Utils.LogWarning("Purchase not found to be consumed for transactionId: " + purchaseToken);
            monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "", "");
        }
    }

    @Override
    public void acknowledgePurchase(String purchaseToken)
    {
        if (availablePurchases.containsKey(purchaseToken))
        {
            Receipt receipt = availablePurchases.get(purchaseToken);

            AmazonTransaction transaction = new AmazonTransaction(receipt, userData);
            // Same removal and fulfilment as consumePurchase; only the reported event differs.
            availablePurchases.remove(purchaseToken);
            PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);

            monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
        }
        else
        {
            Utils.LogWarning("Purchase not found to be acknowledge for transactionId: " + purchaseToken);
            monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void completePurchase(String developerPayload, boolean isConsumable)
    {
        // developerPayload is used as the receipt id here, and isConsumable does not change the
        // outcome.
        if (availablePurchases.containsKey(developerPayload))
        {
            Receipt receipt = availablePurchases.get(developerPayload);

            AmazonTransaction transaction = new AmazonTransaction(receipt, userData);
            availablePurchases.remove(developerPayload);
            PurchasingService.notifyFulfillment(developerPayload, FulfillmentResult.FULFILLED);

            monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
        }
        else
        {
            Utils.LogWarning("Purchase not found to be completed for transactionId: " + developerPayload);
            monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void setApplicationUsername(String applicationId)
    {
        // Kept for later validation and subscription requests, which read it when they are
        // submitted.
        applicationUsername = applicationId;
        Utils.Log("setApplicationUsername = " + applicationUsername);
    }

    @Override
    public void validatePurchase(String sku, String packagePayload, String receiptPayload, String signature)
    {
        String price = "";
        AmazonProduct amazonProduct = getProductBySku(sku);

        if (amazonProduct != null)
        {
            // The price comes from the cached product and stays empty when the SKU is unknown.
            price = amazonProduct.price;
        }

        // Validation runs on the executor, so its result arrives later through the events object,
        // not as a return value.
        executor.execute(new HoustonValidation(packagePayload, receiptPayload, price, applicationUsername, signature, monetisationEvents, "amazon"));
    }

    @Override
    public void validatePurchaseV2(String sku, String purchaseToken, String orderId, String payload, String price, String currency)
    {
        //NOT_SUPPORTED
    }

    @Override
    public void codashopConsumeTransaction(String gameKey, String userId, String transactionId)
    {
        // Codashop requests take the game key and user id from the caller; of the three, only the
        // pending-transactions request adds the saved Houston game id.
        executor.execute(new HoustonCodashopConsume(gameKey, userId, transactionId, monetisationEvents));
    }

    @Override
    public void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency)
    {
        executor.execute(new HoustonCodashopSimulatePurchase(gameKey, userId, sku, price, currency, monetisationEvents));
    }

    @Override
    public void codashopGetPendingTransactions(String gameKey, String userId)
    {
        executor.execute(new HoustonCodashopTransactions(gameKey, userId, Utils.getHoustonGameId(), monetisationEvents));
    }

    @Override
    public void getActiveSubscriptions()
    {
        // Sends applicationUsername as last set by setApplicationUsername, or null if that was
        // never called.
        executor.execute(new HoustonSubscription(applicationUsername, Utils.getHoustonGameId(), "amazon", monetisationEvents));
    }

    @Override
    public void checkProductOwnership(String sku)
    {
        //NOT_SUPPORTED
    }
}
