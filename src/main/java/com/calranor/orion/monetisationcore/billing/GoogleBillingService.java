/*
 * Wraps the Google Play Billing client for a monetisation layer. It connects to the client,
 * fetches product details and owned purchases, launches purchase and subscription-change flows,
 * and consumes or acknowledges purchases, passing results as a response code, debug message and
 * JSON string to a MonetisationEvents object. initialise must run first: it builds the client, the
 * UI-thread Handler used for reconnect retries, and the setup listener that raises the
 * initialisation event. queryInventory caches product details by id, and the purchase and
 * validation methods read them from that cache; updatePurchases splits purchases into acknowledged
 * and unacknowledged lists, which consume, acknowledge and completePurchase search. Houston and
 * Codashop server work is handed as runnables to one single-thread executor.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopConsume;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopSimulatePurchase;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopTransactions;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.calranor.orion.monetisationcore.houston.HoustonValidationV2;
import com.calranor.orion.monetisationcore.product.GoogleProduct;
import com.calranor.orion.monetisationcore.transaction.GoogleTransaction;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingService implements IBillingService
{
    /**
     * Response code sent with consume and acknowledge events when no cached purchase matches the
     * requested token, used in place of a billing library code.
     */
    private static final int CUSTOM_ERROR_CORE_NOT_FOUND = 404;
    /**
     * Starting retry delay; onBillingSetupFinished resets reconnectMilliseconds to this after any
     * setup result, success or failure.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L; // 1 sec start delay
    /**
     * Cap on the doubling retry delay: 1000 * 60 * 15 = 900000 ms.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L; // 15 mins max delay

    /**
     * Activity the billing flow and in-app messages are shown over; set by initialise.
     */
    private Activity mainActivity;
    private MonetisationEvents monetisationEvents;
    private BillingClient billingClient; // Google Play Billing Client
    private String applicationUsername;
    private String languageCode;
    /**
     * Product details cache keyed by product id. updateAvailableProducts fills it and keeps the
     * first entry for an id. Only the public queryInventory empties it.
     */
    private Hashtable<String, GoogleProduct> availableProducts = new Hashtable<>();
    /**
     * Purchases whose Purchase.isAcknowledged() was true when updatePurchases sorted them.
     */
    private ArrayList<GoogleTransaction> transactionPurchases = new ArrayList<>();
    /**
     * Purchases not yet acknowledged, including ones still in the pending state;
     * findPendingPurchase searches this list first.
     */
    private ArrayList<GoogleTransaction> pendingPurchases = new ArrayList<>();
    /**
     * One worker thread, so Houston and Codashop requests run one after another in submission
     * order rather than in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Delay for the next reconnect attempt, doubled each time a retry is scheduled.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * True only after a setup callback returned OK. It stops reconnects from repeating the
     * initialisation events, and initialise and finalise clear it.
     */
    private boolean initialised;
    /**
     * When true, a successful first setup starts a dynamic store request instead of calling
     * OnInitialisedListener directly.
     */
    private boolean requestDynamicStoreProducts;
    /**
     * Created on the UI thread in initialise; used only to schedule reconnect attempts.
     */
    private Handler handler;

    public GoogleBillingService(MonetisationEvents events)
    {
        monetisationEvents = events;
    }

    /**
     * Schedules one reconnect after the current delay, then doubles the delay up to the cap.
     * Starting at 1000 ms, the waits run 1 s, 2 s, 4 s and so on up to 512 s. The next doubling
     * gives 1024000, which Math.min cuts to 900000, so every later wait is 15 minutes until a
     * setup callback resets the delay.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff()
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked when the runnable fires, which can be up to 15 minutes after it was
                // posted.
                if(billingClient!=null)
                {
                    // Retry if disconnected
                    billingClient.startConnection(billingClientStateListener);
                }
                else
                {
                    Utils.LogError("[retryBillingServiceConnectionWithExponentialBackoff] BillingClient is null");
                }
            }
        }, reconnectMilliseconds);

        // Doubling happens at posting time, so the attempt just posted uses the old value and the
        // next one gets the doubled one.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    // Callback for changes in the billing client state
    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() 
    {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult)
        {
            // Runs after each startConnection call, both the first one from initialise and every
            // retry from the backoff loop.
            Utils.Log("[onBillingSetupFinished] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage());

            // Reset reconnection delay.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

            // After a successful first setup, later reconnects only reset the delay and raise no
            // events. A failed setup leaves initialised false, so a later OK result still goes
            // through the initialisation path below.
            if(initialised)
            {
                // Already initialised fine, no events required
                return;
            }

            initialised = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

            // With dynamic store requests on and an OK result, the Houston request is queued with
            // the Initialisation type and OnInitialisedListener is not called here. A failed
            // result, or an OK result with the store request off, reports through
            // OnInitialisedListener with an empty third argument.
            if(initialised && requestDynamicStoreProducts)
            {
                // Success, trigger the dynamic store products request
                executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(),
                        "Google",
                        languageCode,
                        monetisationEvents,
                        HoustonDynamicStore.RequestType.Initialisation));
            }
            else
            {
                monetisationEvents.OnInitialisedListener(billingResult.getResponseCode(),
                        billingResult.getDebugMessage(),
                        "");
            }
        }

        @Override
        public void onBillingServiceDisconnected()
        {
            // Only this callback schedules retries. A setup callback with an error code resets the
            // delay but does not itself schedule another attempt.
            Utils.Log("[onBillingServiceDisconnected] ResponseCode: -1 DebugMessage: Billing Service Disconnected");

            retryBillingServiceConnectionWithExponentialBackoff();
        }
    };

    // Callback for queryProductDetailsAsync()
    private final ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() 
    {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result)
        {
            // Last step of the two-query inventory chain: it receives the SUBS results, merges
            // them into the cache that already holds the INAPP ones, and reports the whole cache.
            // The response code sent is the SUBS query's, so an INAPP failure is not passed on.
            updateAvailableProducts(result.getProductDetailsList());

            monetisationEvents.OnInventoryReceivedListener(billingResult.getResponseCode(),
                    billingResult.getDebugMessage(),
                    convertProductsToJsonString(getAvailableProducts()));
        }
    };

    // Callback for purchasesUpdated for launchBillingFlow()
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
        {
            // Receives the outcome of launchBillingFlow, including cancellations and errors. On
            // those, purchases may be null, and then an empty JSON array is sent.
            Utils.Log("[onPurchasesUpdated] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " Purchases: " + purchases);

            ArrayList<GoogleTransaction> transactions = new ArrayList<>();

            if (purchases != null)
            {
                // Also files the new purchases into the acknowledged or pending lists.
                // completePurchase, consumePurchase and acknowledgePurchase can then find their
                // tokens without a fresh query. Entries are appended here, never cleared.
                updatePurchases(purchases);

                for (Purchase purchase : purchases)
                {
                    Utils.Log("[onPurchasesUpdated] JSON: " + purchase.getOriginalJson());

                    transactions.add(new GoogleTransaction(purchase));
                }
            }

            monetisationEvents.OnProductPurchasedListener(billingResult.getResponseCode(),
                    billingResult.getDebugMessage(),
                    convertTransactionsToJsonString(transactions));
        }
    };

    // Callback for queryPurchases() method for BillingClient.ProductType.INAPP and BillingClient.ProductType.SUBS products
    private final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() 
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
        {
            // Receives the SUBS half of queryPurchases. transactionPurchases then holds
            // acknowledged items of both types and is what gets reported; unacknowledged ones stay
            // only in pendingPurchases.
            updatePurchases(purchases);

            monetisationEvents.OnPurchasesListener(billingResult.getResponseCode(),
                    billingResult.getDebugMessage(),
                    convertTransactionsToJsonString(transactionPurchases));
        }
    };

    // Callback for queryPurchases() method for BillingClient.ProductType.INAPP and BillingClient.ProductType.SUBS products
    private final PurchasesResponseListener pendingPurchasesResponseListener = new PurchasesResponseListener()
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
        {
            // Same as purchasesResponseListener, but reports pendingPurchases, the unacknowledged
            // items of both types, for queryPendingPurchases.
            updatePurchases(purchases);

            monetisationEvents.OnPendingPurchasesListener(billingResult.getResponseCode(),
                    billingResult.getDebugMessage(),
                    convertTransactionsToJsonString(pendingPurchases));
        }
    };

    /**
     * Stores the call's settings, builds the client and starts connecting; the result arrives
     * later through billingClientStateListener, not as a return value. The client enables pending
     * purchases for one-time products.
     */
    @Override
    public void initialise(Activity activity, int houstonGameId, String lang, boolean shouldRequestDynamicStoreProducts)
    {
        mainActivity = activity;
        Utils.setHoustonGameId(houstonGameId);
        languageCode = lang;
        requestDynamicStoreProducts = shouldRequestDynamicStoreProducts;
        // Cleared so that the coming setup callback emits the initialisation event even when
        // initialise is called a second time.
        initialised = false;

        // Initialize the Google Play BillingClient with Purchase Listener
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // new Handler() binds to the looper of the thread that builds it, so building it inside
        // runOnUiThread makes the reconnect runnables run on the main thread.
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                handler = new Handler();
            }
        });

        // Start the connection to the billing client
        billingClient.startConnection(billingClientStateListener);
    }

    @Override
    public void finalise()
    {
        Utils.Log("[finalise] Ending the connection with the billing client API");

        // Clearing initialised after ending the connection lets a later initialise raise the
        // initialisation event again.
        if (billingClient != null)
        {
            billingClient.endConnection();
        }

        initialised = false;
    }

    @Override
    public boolean isStoreAvailable()
    {
        // Reflects the live connection, unlike isInitialised, which stays true across a disconnect
        // until finalise or initialise.
        return billingClient.isReady(); // Checks if the billing client is ready
    }

    @Override
    public boolean isSubscriptionSupported()
    {
        // Compares the library's feature check against OK, so any other code, including one caused
        // by a lost connection, reads as unsupported.
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void queryInventory(List<String> skuList)
    {
        // clear list before adding to it
        availableProducts.clear();

        // The cache was emptied first, so the reported inventory holds only products returned for
        // this skuList.
        queryInventory(skuList, productDetailsResponseListener);
    }

    // Query Inventory for product details
    private void queryInventory(List<String> skuList, ProductDetailsResponseListener responseListener)
    {
        // Sends the list as INAPP first; that listener stores those results and then sends the
        // same ids as SUBS to responseListener. Every SKU goes into both queries, so a caller
        // passes one list mixing one-time and subscription ids.
        queryInventory(skuList, BillingClient.ProductType.INAPP, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result)
            {
                // Stores the INAPP results before the SUBS query starts, so both sets are in the
                // cache by the time responseListener runs.
                updateAvailableProducts(result.getProductDetailsList());

                // Also query for BillingClient.ProductType.SUBS types
                queryInventory(skuList, BillingClient.ProductType.SUBS, responseListener);
            }
        });
    }

    /**
     * Builds one request holding every SKU, each tagged with the same productType, and returns at
     * once; the results go to responseListener.
     */
    private void queryInventory(List<String> skuList, String productType, ProductDetailsResponseListener responseListener)
    {
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        // Iterate through the SKU list & create a product of the given type for each item
        for (String sku : skuList)
        {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(productType).build());
        }
        // Create the Query ProductDetails for Google product
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // Use the Query ProductDetails for Google product with the billing client
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, responseListener);
    }

    @Override
    public void queryPurchases()
    {
        // clear list before adding to it
        transactionPurchases.clear();
        pendingPurchases.clear();

        // Both lists were cleared above, then INAPP and SUBS results are filed in turn. The INAPP
        // response code is dropped, and only the SUBS code reaches OnPurchasesListener.
        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
            {
                updatePurchases(purchases);

                // Also query for BillingClient.ProductType.SUBS types
                queryPurchases(BillingClient.ProductType.SUBS, purchasesResponseListener);
            }
        });
    }

    /**
     * Shared by queryPurchases, queryPendingPurchases and checkProductOwnership; each caller
     * passes its own listener for the result.
     */
    private void queryPurchases(String productType, PurchasesResponseListener responseListener)
    {
        // Query for purchases
        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(productType)
                        .build();

        // Use the queryPurchases() method of the billing client
        billingClient.queryPurchasesAsync(queryPurchasesParams, responseListener);
    }

    @Override
    public void queryPendingPurchases()
    {
        // clear list before adding to it
        transactionPurchases.clear();
        pendingPurchases.clear();

        // Same chain as queryPurchases except for the final listener. Because both lists are
        // rebuilt, this call also refreshes transactionPurchases.
        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
            {
                Utils.Log("[onQueryPendingPurchasesResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " Purchases: " + purchases);

                updatePurchases(purchases);

                // Also query for BillingClient.ProductType.SUBS types
                queryPurchases(BillingClient.ProductType.SUBS, pendingPurchasesResponseListener);
            }
        });
    }

    @Override
    public void purchaseProduct(String sku)
    {
        Utils.Log("Purchasing product: "+ sku);

        // The SKU must already be cached by queryInventory. Otherwise an ERROR result with an
        // empty JSON string goes straight to OnProductPurchasedListener and no flow starts.
        if(availableProducts.containsKey(sku))
        {
            ProductDetails productDetails = Objects.requireNonNull(getProductBySku(sku)).productDetails;

            // An empty offer token means a subscription gets its first listed offer and a one-time
            // product gets none.
            purchaseProduct(productDetails, "");
        }
        else
        {
            String debugMessage = "Product not found for productId/Sku: " + sku + "." +
                    " Make sure you call QueryInventory() first.";
            Utils.LogWarning(debugMessage);

            monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ERROR,
                    debugMessage,
                    "");
        }
    }

    @Override
    public void purchaseProductWithOffer(String sku, String offerId)
    {
        Utils.Log("Purchasing product: " + sku + " with offerToken: " + offerId);

        // offerId is compared against the product's offer tokens in CreateProductDetailsParams. If
        // it matches none, the flow is launched with no offer token set.
        if (availableProducts.containsKey(sku))
        {
            ProductDetails productDetails = Objects.requireNonNull(getProductBySku(sku)).productDetails;

            purchaseProduct(productDetails, offerId);
        }
        else
        {
            String debugMessage = "Product not found for productId/Sku: " + sku + "." +
                    " Make sure you call QueryInventory() first.";
            Utils.LogWarning(debugMessage);

            monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ERROR,
                    debugMessage,
                    "");
        }
    }

    /**
     * Changes an existing subscription: oldToken names the purchase being replaced, and
     * prorationMode is passed on as the replacement mode. The new SKU must be cached, as for
     * purchaseProduct.
     */
    @Override
    public void updateSubscription(String sku, String offerToken, String oldToken, int prorationMode)
    {
        Utils.Log("Updating subscription product: " + sku + " with offerToken: " + offerToken + " for the old purchase token: " + oldToken + " and mode: " + prorationMode);

        if (availableProducts.containsKey(sku))
        {
            ProductDetails productDetails = Objects.requireNonNull(getProductBySku(sku)).productDetails;

            purchaseProduct(productDetails, offerToken, oldToken, prorationMode);
        }
        else
        {
            String debugMessage = "Product not found for productId/Sku: " + sku + "." +
                    " Make sure you call QueryInventory() first.";
            Utils.LogWarning(debugMessage);

            monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ERROR,
                    debugMessage,
                    "");
        }
    }

    private void purchaseProduct(ProductDetails productDetails, String offerToken)
    {
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();

        // Returns a single item ProductDetailsParams object
        productDetailsParams.add(CreateProductDetailsParams(productDetails, offerToken));

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .setObfuscatedAccountId(applicationUsername)
                .build();

        // Launch the Google Play billing flow
        purchaseProduct(productDetails, billingFlowParams);
    }

    /**
     * Same flow as the two-argument overload plus SubscriptionUpdateParams, which ties the new
     * purchase to the earlier purchase token it replaces.
     */
    private void purchaseProduct(ProductDetails productDetails, String offerToken, String oldToken, int prorationMode)
    {
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();

        // Returns a single item ProductDetailsParams object
        productDetailsParams.add(CreateProductDetailsParams(productDetails, offerToken));

        BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldToken)
                        .setSubscriptionReplacementMode(prorationMode)
                        .build();

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .setObfuscatedAccountId(applicationUsername)
                .setSubscriptionUpdateParams(subscriptionUpdateParams)
                .build();

        // Launch the Google Play billing flow
        purchaseProduct(productDetails, billingFlowParams);
    }

    private void purchaseProduct(ProductDetails productDetails, BillingFlowParams billingFlowParams)
    {
        // Launch the Google Play billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(mainActivity, billingFlowParams);

        // Only a failure to launch is reported here. When the flow does start, the purchase
        // outcome arrives later in purchasesUpdatedListener.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            Utils.LogWarning("Failed to launch billing flow for productId/Sku: " + productDetails.getProductId() + " Error:" + billingResult.getDebugMessage());

            // In case of a error result, sent it to higher level
            monetisationEvents.OnProductPurchasedListener(billingResult.getResponseCode(),
                    billingResult.getDebugMessage(),
                    "");
        }
    }

    /**
     * Offer tokens apply only to subscriptions; one-time products get the product details alone.
     */
    private BillingFlowParams.ProductDetailsParams CreateProductDetailsParams(ProductDetails productDetails, String offerToken)
    {
        // Returns a single item ProductDetailsParams object
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
        builder.setProductDetails(productDetails);

        // Check if it's a subscription type product
        if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS))
        {
            // If an offerToken has been requested by the caller then add it to the param
            if (offerToken.isEmpty() == false)
            {
                // Make sure the offerToken is valid for this subscription product
                for(ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : productDetails.getSubscriptionOfferDetails())
                {
                    // A requested token is set only if one of the product's offers carries exactly
                    // that token. With no match, the loop ends without setting any.
                    if(subscriptionOfferDetails.getOfferToken().equals(offerToken))
                    {
                        Utils.Log("OfferToken found in SubscriptionOfferDetails: " + offerToken);

                        builder.setOfferToken(offerToken);
                        break;
                    }
                }
            }
            else
            {
                //Get all the offerTokens available for this product
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();

                // With no token requested, the offer at index 0 of the library's list is used.
                String offerTokenForThisOffer = subscriptionOfferDetails.get(0).getOfferToken();

                builder.setOfferToken(offerTokenForThisOffer);
            }
        }

        return builder.build();
    }

    /**
     * Passing false lets an already acknowledged purchase be found as well, searching
     * pendingPurchases first and then transactionPurchases.
     */
    @Override
    public void consumePurchase(String purchaseToken)
    {
        // Find the purchase for the specified purchaseToken which are pending
        GoogleTransaction purchase = findPendingPurchase(purchaseToken, false);

        if (purchase != null)
        {
            consumePurchase(purchase, new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                {
                    Utils.Log("[onConsumeResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " PurchaseToken: " + purchaseToken);

                    // The JSON is built from the cached transaction, not from a fresh query after
                    // consuming.
                    monetisationEvents.OnProductConsumedListener(billingResult.getResponseCode(),
                            billingResult.getDebugMessage(),
                            purchaseToken,
                            purchase.toJson().toString());
                }
            });
        }
        else
        {
            String debugMessage = "Purchase not found to be consumed for transactionId: " + purchaseToken;
            Utils.LogWarning(debugMessage);

            // The not-found reply has an empty token argument plus a JSON object holding only the
            // requested token.
            monetisationEvents.OnProductConsumedListener(CUSTOM_ERROR_CORE_NOT_FOUND,
                    debugMessage,
                    "",
                    getTransactionIdAsJson(purchaseToken));
        }
    }

    /**
     * Consumption is keyed only by the purchase token; the listener receives the library's result
     * and token.
     */
    private void consumePurchase(GoogleTransaction purchase, ConsumeResponseListener listener)
    {
        // Consume the purchase
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build();

        // Consume the purchase
        billingClient.consumeAsync(consumeParams, listener);
    }

    @Override
    public void acknowledgePurchase(String purchaseToken)
    {
        // Find the purchase for the specified purchaseToken which are pending
        GoogleTransaction purchase = findPendingPurchase(purchaseToken, true);

        if (purchase != null)
        {
            acknowledgePurchase(purchase, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {
                    Utils.Log("[onAcknowledgePurchaseResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage());

                    monetisationEvents.OnTransactionFinishedListener(billingResult.getResponseCode(),
                            billingResult.getDebugMessage(),
                            purchase.toJson().toString());
                }
            });
        }
        else
        {
            String debugMessage = "Purchase not found to be acknowledge for transactionId: " + purchaseToken;
            Utils.LogWarning(debugMessage);

            monetisationEvents.OnTransactionFinishedListener(CUSTOM_ERROR_CORE_NOT_FOUND,
                    debugMessage,
                    getTransactionIdAsJson(purchaseToken));
        }
    }

    /**
     * Only a PURCHASED, unacknowledged transaction reaches the billing client. Otherwise an ERROR
     * with empty JSON goes to OnTransactionFinishedListener and the given listener is never
     * called. completePurchase uses this too, so its acknowledge refusals arrive through
     * OnTransactionFinishedListener, not OnPurchaseCompletedListener.
     */
    private void acknowledgePurchase(GoogleTransaction purchase, AcknowledgePurchaseResponseListener listener)
    {
        String errorMessage = null;

        // Because initialise enables pending purchases for one-time products, an INAPP purchase
        // can be cached in PENDING state; it lands in the else branch until a later query shows it
        // as PURCHASED.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            // Check to make sure the purchase is not already acknowledged
            if (purchase.acknowledged == false)
            {
                // Acknowledge the purchase
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build();

                // Use the billing client to complete the acknowledge purchase
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            }
            else
            {
                errorMessage = "Purchase of the transactionId: " + purchase.purchaseToken + " was already acknowledge";
            }
        }
        else
        {
            errorMessage = "Purchase of the transactionId: " + purchase.purchaseToken + " is at state " + purchase.purchaseState;
        }

        if (errorMessage != null)
        {
            Utils.LogWarning(errorMessage);

            monetisationEvents.OnTransactionFinishedListener(BillingClient.BillingResponseCode.ERROR,
                    errorMessage,
                    "");
        }
    }

    /**
     * Looks up the cached product for its price, so the SKU must have been loaded by
     * queryInventory. The request runs on the executor thread and reports through the events
     * object it is given.
     */
    @Override
    public void validatePurchase(String sku, String transactionId, String signature, String token)
    {
        GoogleProduct product = getProductBySku(sku);

        executor.execute(new HoustonValidation(transactionId,
                signature,
                product.price,
                applicationUsername,
                token,
                monetisationEvents,
                "google"));
    }

    /**
     * V2 sends the cached product's decimal price and currency code, not the price field used by
     * validatePurchase, and includes the game id stored by initialise.
     */
    @Override
    public void validatePurchaseV2(String sku, String transactionId, String signature, String language, String context, String region)
    {
        GoogleProduct product = getProductBySku(sku);

        executor.execute(new HoustonValidationV2(Utils.getHoustonGameId(),
                applicationUsername,
                transactionId,
                signature,
                language,
                product.priceDecimal,
                product.priceCurrencyCode,
                context,
                region,
                monetisationEvents));
    }

    /**
     * Read each time a flow or runnable is built, so a change affects only requests built
     * afterwards.
     */
    @Override
    public void setApplicationUsername(String name)
    {
        applicationUsername = name;

        Utils.Log("setApplicationUsername = " + applicationUsername);
    }

    @Override
    public void getProductsDynamicStore()
    {
        // Same request as the one made on a successful setup, but with the Packs type; it does not
        // use billingClient.
        executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(),
                "Google",
                languageCode,
                monetisationEvents,
                HoustonDynamicStore.RequestType.Packs));
    }

    @Override
    public void getFeedDynamicStore()
    {
        // Feed variant of the dynamic store request; otherwise identical to
        // getProductsDynamicStore.
        executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(),
                "Google",
                languageCode,
                monetisationEvents,
                HoustonDynamicStore.RequestType.Feed));
    }

    @Override
    public void getActiveSubscriptions()
    {
        // Uses applicationUsername and the stored game id; the local purchase lists are not read.
        executor.execute(new HoustonSubscription(applicationUsername,
                Utils.getHoustonGameId(),
                "google",
                monetisationEvents));
    }

    @Override
    public void codashopGetPendingTransactions(String gameKey, String userId)
    {
        // Like the two Codashop methods after it, this passes its arguments straight to a runnable
        // and does not use billingClient or the cached products.
        executor.execute(new HoustonCodashopTransactions(gameKey,
                userId,
                Utils.getHoustonGameId(),
                monetisationEvents));
    }

    @Override
    public void codashopConsumeTransaction(String gameKey, String userId, String transactionId)
    {
        executor.execute(new HoustonCodashopConsume(gameKey,
                userId,
                transactionId,
                monetisationEvents));
    }

    @Override
    public void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency)
    {
        // Price and currency pass through as strings, unchanged.
        executor.execute(new HoustonCodashopSimulatePurchase(gameKey,
                userId,
                sku,
                price,
                currency,
                monetisationEvents));
    }

    @Override
    public void showSubscriptionInAppMessage()
    {
        // Builds the params to contain the message category set to show only messages related to subscriptions
        InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder().addInAppMessageCategoryToShow(
                InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL).build();

        billingClient.showInAppMessages(mainActivity, inAppMessageParams,
                new InAppMessageResponseListener()
                {
                    @Override
                    public void onInAppMessageResponse(InAppMessageResult inAppMessageResult)
                    {
                        // Only these two codes raise an event; any other response code produces no
                        // callback.
                        if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED)
                        {
                            Utils.Log("[onInAppMessageResponse] NO_ACTION_NEEDED");

                            monetisationEvents.OnInAppMessageReceivedListener(false);
                        }
                        else if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED)
                        {
                            Utils.Log("[onInAppMessageResponse] SUBSCRIPTION_STATUS_UPDATED");

                            // true means the library reported that the subscription status was
                            // updated.
                            monetisationEvents.OnInAppMessageReceivedListener(true);
                        }
                    }
                }
        );
    }

    /**
     * Checks live purchases, not the cached lists, and leaves those lists unchanged. INAPP is
     * checked first, and a match ends the search without a SUBS query. Otherwise the SUBS query
     * decides, and false is sent only when neither type lists the SKU. A purchase can list several
     * product ids, so each one is compared.
     */
    @Override
    public void checkProductOwnership(String sku)
    {
        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
            {
                for(Purchase purchase : purchases)
                {
                    for(String skuPurchase : purchase.getProducts())
                    {
                        if (skuPurchase.equals(sku))
                        {
                            // Found ownership so stop query and return true
                            monetisationEvents.OnProductOwnershipCheckedListener(sku,
                                    true);
                            return;
                        }
                    }
                }

                // Also query for BillingClient.ProductType.SUBS types
                queryPurchases(BillingClient.ProductType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                    {
                        for (Purchase purchase : purchases)
                        {
                            for (String skuPurchase : purchase.getProducts())
                            {
                                if (skuPurchase.equals(sku))
                                {
                                    // Found ownership so stop query and return true
                                    monetisationEvents.OnProductOwnershipCheckedListener(sku,
                                            true);
                                    return;
                                }
                            }
                        }

                        // Not found in both so this user does not own the product
                        monetisationEvents.OnProductOwnershipCheckedListener(sku,
                                false);
                    }
                });
            }
        });
    }

    @Override
    public boolean isInitialised()
    {
        // Stays true across disconnects; isStoreAvailable gives the live connection state.
        return initialised;
    }

    @Override
    public void completePurchase(String purchaseToken, boolean shouldConsume)
    {
        // After the validation by the server was a success then you complete the purchase so find the pending purchase
        // with the given purchase token
        final GoogleTransaction transaction = findPendingPurchase(purchaseToken, !shouldConsume);

        if(transaction != null)
        {
            // if this is meant to be a consumable purchase then consume it
            if(shouldConsume)
            {
                // The consume outcome, success or failure, goes to OnPurchaseCompletedListener
                // with the cached transaction's JSON.
                consumePurchase(transaction, new ConsumeResponseListener()
                {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                    {
                        monetisationEvents.OnPurchaseCompletedListener(billingResult.getResponseCode(),
                                billingResult.getDebugMessage(),
                                transaction.toJson().toString());
                    }
                });
            }
            else
            {
                // Else it's a non-consumable purchase so acknowledge it
                acknowledgePurchase(transaction, new AcknowledgePurchaseResponseListener()
                {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                    {
                        monetisationEvents.OnPurchaseCompletedListener(billingResult.getResponseCode(),
                                billingResult.getDebugMessage(),
                                transaction.toJson().toString());
                    }
                });
            }
        }
    }

    /**
     * Adds products not yet cached and ignores a null list. An id already present keeps its first
     * details object.
     */
    private void updateAvailableProducts(final List<ProductDetails> skuDetailsList)
    {
        // Iterate through one or more product details & create new entries in the
        // availableProducts dictionary as required.
        if (skuDetailsList != null)
        {
            for (ProductDetails productDetails : skuDetailsList)
            {
                Utils.Log("[Product] JSON: " + productDetails.toString());

                if (availableProducts.containsKey(productDetails.getProductId()) == false)
                {
                    // Doesn't exist so add it to Google products array
                    availableProducts.put(productDetails.getProductId(), new GoogleProduct(Objects.requireNonNull(productDetails)));
                }
            }
        }
    }

    private ArrayList<GoogleProduct> getAvailableProducts()
    {
        // Copy of the values in the Hashtable's own iteration order, not the order of the
        // requested SKU list.
        return new ArrayList<>(availableProducts.values());
    }

    /**
     * Sorts each purchase by the library's acknowledged flag, so an unacknowledged purchase goes
     * to pendingPurchases whether its state is PURCHASED or PENDING. Entries are only appended, so
     * a purchase reported twice appears twice until a query method clears the lists.
     */
    private void updatePurchases(final List<Purchase> purchases)
    {
        // Iterate through one or more purchases & add them to the acknowledged or pending purchases list.
        if (purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                Utils.Log("[Purchase] JSON: " + purchase.getOriginalJson());

                GoogleTransaction purchaseItem = new GoogleTransaction(purchase);

                if (purchase.isAcknowledged())
                {
                    transactionPurchases.add(purchaseItem);
                }
                else
                {
                    // Else assume that is not acknowledged means it must be pending purchase validation
                    pendingPurchases.add(purchaseItem);
                }
            }
        }
    }

    /**
     * Example: a consumable bought and acknowledged earlier sits in transactionPurchases.
     * completePurchase(token, true) passes false, finds nothing in pendingPurchases and returns it
     * from the second loop, while acknowledgePurchase(token) passes true and gets null.
     */
    private GoogleTransaction findPendingPurchase(String purchaseToken, boolean ignoreAcknowledged)
    {
        for (GoogleTransaction purchase : pendingPurchases)
        {
            boolean foundPurchase = false;
            if (purchase.purchaseToken.equals(purchaseToken))
            {
                // With ignoreAcknowledged false, any token match counts. With true, an
                // acknowledged entry is skipped and the loop moves on to later entries.
                if(ignoreAcknowledged == false)
                {
                    foundPurchase = true;
                }
                else if(purchase.acknowledged == false)
                {
                    foundPurchase = true;
                }

                if(foundPurchase)
                {
                    return purchase;
                }
            }
        }

        // Not found in pending purchases so check in validated transaction purchases instead.
        if(ignoreAcknowledged == false)
        {
            for (GoogleTransaction purchase : transactionPurchases)
            {
                if (purchase.purchaseToken.equals(purchaseToken))
                {
                    return purchase;
                }
            }
        }

        return null;
    }

    /**
     * Returns null for an unknown SKU; the purchase methods check containsKey before calling it.
     */
    private GoogleProduct getProductBySku(String sku)
    {
        if (availableProducts.containsKey(sku))
        {
            return availableProducts.get(sku);
        }

        return null;
    }

    private String convertProductsToJsonString(final ArrayList<GoogleProduct> products)
    {
        JSONArray jsonArray = new JSONArray();
        // Each element is the product's own toJson output; an empty list gives "[]".
        for(GoogleProduct product : products)
        {
            jsonArray.put(product.toJson());
        }

        return jsonArray.toString();
    }

    private String convertTransactionsToJsonString(final ArrayList<GoogleTransaction> transactions)
    {
        JSONArray jsonArray = new JSONArray();
        // Same conversion as for products; an empty list gives "[]".
        for(GoogleTransaction transaction : transactions)
        {
            jsonArray.put(transaction.toJson());
        }

        return jsonArray.toString();
    }

    private String getTransactionIdAsJson(String transactionId)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            // Builds {"purchaseToken": transactionId} for the not-found replies; if put throws,
            // the empty object is returned instead.
            jsonObject.put("purchaseToken", transactionId);
        }
        catch (JSONException e)
        {
            // nothing to do.
        }

        return  jsonObject.toString();
    }
}
