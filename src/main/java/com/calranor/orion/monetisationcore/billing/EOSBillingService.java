/*
 * Connects the app's billing calls to a native EOS layer. Public methods check the initialised
 * flag and post JNI calls onto a dedicated EOSThread, and the native side calls back through the
 * On* methods, which reshape results into JSON and pass them to MonetisationEvents. The
 * five-argument initialise must run first: it checks the client id against the login scheme
 * resource, starts the thread, and on that thread initialises the SDK and creates the platform.
 * Validation, redemption and ownership requests go to a single-thread executor instead of the EOS
 * thread. Many billing-interface methods here only log an error.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import com.epicgames.mobile.eossdk.EOSSDK;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.R;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.eos.EOSThread;
import com.calranor.orion.monetisationcore.eos.HoustonEOSProductOwnership;
import com.calranor.orion.monetisationcore.eos.HoustonEOSRedeem;
import com.calranor.orion.monetisationcore.eos.HoustonEOSValidate;
import com.calranor.orion.monetisationcore.product.GoogleProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EOSBillingService implements IBillingService
{

    /**
     * Written on the EOS thread inside the initialise task and read on caller threads, so it is
     * volatile. Every guarded method checks it before touching eosThread.
     */
    private volatile boolean initialised;

    /**
     * Set only after the client id check passes, and before initialised can become true, so any
     * method past an initialised guard finds it non-null. finalise leaves it set.
     */
    private EOSThread eosThread = null;
    private final MonetisationEvents monetisationEvents;
    /**
     * Runs the Houston request objects one task at a time. A validate callback can queue a redeem
     * task onto this same executor.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Status codes passed to the listeners; 0 is success, and the same value is compared against
     * Houston response codes.
     */
    private final int eosSuccessCode = 0;
    private final int eosErrorCode = 1;
    private final int eosPlatformCreationFailedCode = 2;
    /**
     * Compared against the validation response code in OnValidateEntitlementForInventory to pick
     * the fixed no-entitlements message.
     */
    private final int eosEntitlementNotFoundCode = 18;

    public EOSBillingService(MonetisationEvents monetisationEvents) {
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    public boolean isInitialised()
    {
        // Asks the native layer rather than reading the initialised field, so the answer can
        // differ from the guards the other methods use.
        return IsInitialised();
    }

    @Override
    @Deprecated
    public void initialise(final Activity activity, final int houstonGameId, final String languageCode, final boolean requestDynamicStoreProducts) {
        // Only logs, and no listener fires, so a caller waiting on OnEOSInitialisedListener gets
        // no result from this overload.
        Utils.LogError("[initialise] Wrong initialise called - use initialise that consumes epic store parameters");
    }

    public void initialise(Activity activity, final String epicStoreProductId, final String epicStoreSandboxId, final String epicStoreDeploymentId, final String epicStoreClientId, final String epicStoreClientSecret) {

        String loginProtocolScheme = activity.getString(R.string.eos_login_protocol_scheme);
        // For client id "AbC" the expected scheme is "eos.abc", because only this side is
        // lowercased before comparing. The resource value must therefore already be lowercase.
        String expectedProtocolScheme = "eos." + epicStoreClientId;

        if (!Objects.equals(expectedProtocolScheme.toLowerCase(), loginProtocolScheme)) {
            Utils.LogError(
                    "[EOSBillingService] initialise: Missing 'EpicStoreClientID' - " +
                    "unexpected value read from gradle.properties. Expected: '" + expectedProtocolScheme.toLowerCase() + "', " +
                    "stored value was: '" + loginProtocolScheme + "'.");

            // Returns before any thread is created, so eosThread stays null and every later
            // guarded call is rejected.
            monetisationEvents.OnEOSInitialisedListener(eosErrorCode, "Unexpected or missing EpicStoreClientID.");
            return;
        }

        eosThread = new EOSThread();
        eosThread.start();

        // SDK setup runs in a strict order on the EOS thread: EOSSDK.init, then native Initialise,
        // then CreatePlatform. Each later step runs only if the one before it succeeded.
        eosThread.post(() ->
        {
            EOSSDK.init(activity);

            // Until this assignment runs on the EOS thread, every guarded public method logs and
            // returns, even though initialise itself has already returned.
            initialised = Initialise(getAppName(activity), getVersionName(activity));
            if (!initialised) {
                monetisationEvents.OnEOSInitialisedListener(eosErrorCode, "Initialisation failed");
                return;
            }

            boolean platformCreated = CreatePlatform(epicStoreProductId, epicStoreSandboxId, epicStoreDeploymentId, epicStoreClientId, epicStoreClientSecret);
            if (!platformCreated) {
                monetisationEvents.OnEOSInitialisedListener(eosPlatformCreationFailedCode, "Platform creation failed");
                return;
            }

            // Each initialise that passes the scheme check ends in exactly one listener call, with
            // code 0, 1 or 2.
            monetisationEvents.OnEOSInitialisedListener(eosSuccessCode, "");
        });
    }

    @Override
    public boolean isStoreAvailable()
    {
        // This service reports no store and no subscription support, so callers that branch on
        // these two methods skip those paths.
        return false;
    }

    @Override
    public boolean isSubscriptionSupported()
    {
        return false;
    }

    public void startGameLoop(final int tickDelayMS)
    {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] startGameLoop: Cannot start game loop, EOS not initialised");
            return;
        }

        // Guarded by initialised, which is set only after eosThread exists, so the dereference
        // cannot hit null here.
        eosThread.StartTick(tickDelayMS);
    }

    public void suspendApplication()
    {
        // No EOS thread exists before initialise, or after it stopped on a client id mismatch.
        if (eosThread == null) return;
        // Posted rather than called directly, so Suspend runs on the EOS thread after any work
        // already queued there.
        eosThread.post(this::Suspend);
    }

    public void resumeApplication()
    {
        if (eosThread == null) return;
        eosThread.post(this::Resume);
    }

    private native void Suspend();
    private native void Resume();

    // login

    @SuppressWarnings("unused")
    public void OnLoginCompleted(int responseCode, String debugMessage) {
        // Called from native code, which is why the unused-warning suppression is there. Forwards
        // the login result unchanged, and serves both login and persistentLogin.
        monetisationEvents.OnEOSLoginListener(responseCode, debugMessage);
    }

    public void persistentLogin()
    {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] persistentLogin: Cannot perform persistent login, EOS not initialised");
            return;
        }
        // Only queues the native call. The result arrives later through OnLoginCompleted.
        eosThread.post(this::PersistentLogin);
    }

    public void login()
    {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] login: Cannot perform login, EOS not initialised");
            return;
        }
        eosThread.post(this::Login);
    }

    public boolean isLoggedIn()
    {
        if (!initialised) {
            return false;
        }

        // Before initialisation this returns false without calling into native code.
        return IsLoggedIn();
    }

    @SuppressWarnings("unused")
    public void OnLogoutCompleted(int responseCode, String debugMessage) {
        // Native logout result, forwarded unchanged.
        monetisationEvents.OnEOSLogoutListener(responseCode, debugMessage);
    }

    public void logout()
    {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] logout: Cannot perform logout, EOS not initialised");
            return;
        }
        eosThread.post(this::Logout);
    }

    @Override
    public void finalise()
    {
        if (eosThread == null) return;
        // The native Shutdown is queued before the flag is cleared and the thread is told to stop.
        // Guarded calls made after this line are rejected, but suspendApplication and
        // resumeApplication still post, because eosThread stays non-null.
        eosThread.post(this::Shutdown);

        initialised = false;
        eosThread.shutdown();
    }

    //inventory

    private native void QueryInventory(boolean includeUnavailableProductsSandbox);

    public void queryInventory(final boolean includeUnavailableProductsSandbox)
    {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] queryInventory: Cannot query inventory, EOS not initialised");
            return;
        }
        // The flag is captured by the lambda, so the value at call time is the one passed on the
        // EOS thread.
        eosThread.post(() -> QueryInventory(includeUnavailableProductsSandbox));
    }

    @SuppressWarnings("unused")
    public void OnInventoryReceived(int responseCode, String responseMessage, String productsJson)
    {
        // Each EOS entry is read with GoogleProduct.fromEosJson and written back with toJson, so
        // listeners get GoogleProduct's JSON form. An empty input array yields "[]".
        String productsJsonEOSFormat;
        try
        {
            JSONArray eosProductList = new JSONArray(productsJson);
            List<GoogleProduct> googleProductList = new ArrayList<>();

            for(int i = 0; i < eosProductList.length(); ++i)
            {
                JSONObject jsonEntry = eosProductList.getJSONObject(i);
                GoogleProduct googleProduct = GoogleProduct.fromEosJson(jsonEntry);
                googleProductList.add(googleProduct);
            }

            JSONArray jsonArr = new JSONArray();
            for(GoogleProduct googleProduct : googleProductList) {
                JSONObject jsonProduct = googleProduct.toJson();
                jsonArr.put(jsonProduct);
            }

            productsJsonEOSFormat = jsonArr.toString();
        }
        catch (JSONException ex) {
            // On a parse error the raw EOS string is passed through unconverted, with code 1
            // replacing the native code.
            monetisationEvents.OnInventoryReceivedListener(eosErrorCode, "Failed to parse product json from EOS: "+ex.getMessage(), productsJson);
            return;
        }

        // After a successful conversion, the native response code and message are forwarded
        // unchanged, even when the list is empty.
        monetisationEvents.OnInventoryReceivedListener(responseCode, responseMessage, productsJsonEOSFormat);
    }

    // entitlements

    private native void QueryEntitlements(int houstonGameId, String itemId, String price, double priceDecimal, String priceCurrency, String androidDeviceId, String deploymentId, String sandboxId);

    public void queryEntitlements(final int houstonGameId, final String itemId, final String price, final double priceDecimal, final String priceCurrency, final String androidDeviceId, final String deploymentId, final String sandboxId)
    {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] queryEntitlements: Cannot query entitlements, EOS not initialised");
            return;
        }
        eosThread.post(() -> QueryEntitlements(houstonGameId, itemId, price, priceDecimal, priceCurrency, androidDeviceId, deploymentId, sandboxId));
    }

    private native void ConsumeEntitlements(String[] redeemedEntitlementIds, int houstonGameId, String productId, String itemId, String price, double priceDecimal, String priceCurrency, String androidDeviceId, String deploymentId, String sandboxId);

    public void consumeEntitlements(final String[] redeemedEntitlementIds, final int houstonGameId, final String productId, final String itemId, final String price, final double priceDecimal, final String priceCurrency, final String androidDeviceId, final String deploymentId, final String sandboxId)
    {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] consumeEntitlements: Cannot consume entitlements, EOS not initialised");
            return;
        }
        // The lambda captures the array reference, not a copy, so changes the caller makes before
        // the task runs are seen by the native call.
        eosThread.post(() -> ConsumeEntitlements(redeemedEntitlementIds, houstonGameId, productId, itemId, price, priceDecimal, priceCurrency, androidDeviceId, deploymentId, sandboxId));
    }

    // purchases

    private native void PurchaseProduct(String productSandboxId, String productName, String price, double priceFloat, String currencyCode);

    public void purchaseProduct(String productSandboxId, String productName, String price, double priceFloat, String currencyCode) {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] purchaseProduct: Cannot purchase product, EOS not initialised");
            return;
        }

        // Arguments pass unchanged to the native purchase on the EOS thread. Nothing is sent to a
        // listener from this method itself.
        eosThread.post(() -> PurchaseProduct(productSandboxId, productName, price, priceFloat, currencyCode));
    }

    @Override
    @Deprecated
    public void purchaseProduct(String productId) {
        // Only logs; no purchase listener fires for this overload.
        Utils.LogError("[purchaseProduct] Wrong purchaseProduct called - use EpicStore purchaseProduct instead");
    }

    @SuppressWarnings("unused")
    public void OnProductPurchased(int responseCode, String responseMessage, String transactionId, String skuId, String skuName, String price, double priceValue, String currencyCode) {
        try {
            // A single purchase is wrapped in a one-element array with "source" fixed to "eos".
            // For example, transaction "t1" and sku "p1" give a list holding one object that
            // carries both values plus the price fields.
            JSONArray jsonArr = new JSONArray();
            JSONObject jsonPurchase = new JSONObject();

            jsonPurchase.put("ubisoftTransactionId", transactionId);
            jsonPurchase.put("productId", skuId);
            jsonPurchase.put("catalogItemId", skuName);
            jsonPurchase.put("price", price);
            jsonPurchase.put("priceDecimal", priceValue);
            jsonPurchase.put("priceCurrency", currencyCode);
            jsonPurchase.put("source", "eos");

            jsonArr.put(jsonPurchase);
            monetisationEvents.OnProductPurchasedListener(responseCode, responseMessage, jsonArr.toString());
        }
        catch (JSONException ex) {
            // In org.json, put with a double throws when the value is NaN or infinite. That case
            // is reported as code 1 with an empty payload.
            monetisationEvents.OnProductPurchasedListener(eosErrorCode, "Failed to create JSON for purchase: " + ex.getMessage(), "");
        }
    }

    private native void PurchaseAndRedeemProduct(int houstonGameId, String productId, String itemId, String price, double priceValue, String currencyCode, String androidDeviceId, String deploymentId, String sandboxId);

    public void purchaseAndRedeemProduct(int houstonGameId, String productId, String itemId, String price, double priceValue, String currencyCode, String androidDeviceId, String deploymentId, String sandboxId)
    {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] purchaseAndRedeemProduct: Cannot purchase and redeem product, EOS not initialised");
            return;
        }
        eosThread.post(() -> PurchaseAndRedeemProduct(houstonGameId, productId, itemId, price, priceValue, currencyCode, androidDeviceId, deploymentId, sandboxId));
    }

    @SuppressWarnings("unused")
    public void OnPurchaseCompleted(int responseCode, String responseMessage, String jsonResponse) {
        // Final stage of the purchase-and-redeem flow; OnValidateEntitlementForPurchase also
        // reports here.
        monetisationEvents.OnPurchaseCompletedListener(responseCode, responseMessage, jsonResponse);
    }

    @SuppressWarnings("unused")
    public void OnValidateEntitlementForPurchase(String jsonRequest) {
        // A failed validation ends the purchase at once with its code. The response JSON is sent
        // when present, otherwise an empty string.
        executor.execute(new HoustonEOSValidate(jsonRequest, monetisationEvents, (jsonResponse, responseCode, responseMessage) -> {
            if (responseCode != eosSuccessCode) {
                OnPurchaseCompleted(responseCode, responseMessage, jsonResponse != null ? jsonResponse.toString() : "");
                return;
            }

            boolean isConsumable;
            try
            {
                // A successful response must carry "consumable". If it is missing or not readable
                // as a boolean, the purchase completes with code 1.
                isConsumable = jsonResponse.getBoolean("consumable");
            }
            catch(JSONException ex)
            {
                Utils.LogError("[EOSBillingService] OnValidateEntitlementForPurchase: Failed to parse entitlement JSON: "+ex.getMessage());
                OnPurchaseCompleted(eosErrorCode, "Failed to parse entitlement JSON: "+ex.getMessage(), "");
                return;
            }

            if (isConsumable) {
                // Consumables need a second Houston request, a redeem built from the same original
                // request. Its code, message and JSON become the purchase result as they are.
                executor.execute(new HoustonEOSRedeem(jsonRequest, monetisationEvents, (jRespons, code, msg) -> {
                    OnPurchaseCompleted(code, msg, jRespons.toString());
                }));
            }
            else {
                // Non-consumables complete as success with the validation JSON itself.
                OnPurchaseCompleted(eosSuccessCode, "", jsonResponse.toString());
            }
        }));
    }

    @SuppressWarnings("unused")
    public void OnValidateEntitlementForInventory(String jsonRequest) {
        // Uses the same validation request as purchases but reports through OnValidatePurchase, so
        // inventory checks never reach OnPurchaseCompleted.
        executor.execute(new HoustonEOSValidate(jsonRequest, monetisationEvents, (jsonResponse, responseCode, responseMessage) -> {
            if (responseCode == eosSuccessCode) {
                OnValidatePurchase(responseCode, responseMessage, jsonResponse.toString());
            }
            else {
                // No entitlements on the user: report a fixed message instead of the server response
                if (responseCode == eosEntitlementNotFoundCode) {
                    OnValidatePurchase(responseCode, "No entitlements associated with the user.", "");    
                }
                else {
                    OnValidatePurchase(responseCode, responseMessage, jsonResponse != null ? jsonResponse.toString() : "");
                }
            }
        }));
    }

    /**
     * Sends the same code, message and JSON to both the V1 and V2 validate listeners, so each
     * result is delivered twice.
     */
    public void OnValidatePurchase(int responseCode, String responseMessage, String jsonResponse) {
        monetisationEvents.OnValidatePurchaseListener(responseCode, responseMessage, jsonResponse);
        monetisationEvents.OnValidatePurchaseV2Listener(responseCode, responseMessage, jsonResponse);
    }

    @Override
    public void completePurchase(String jsonPurchase, boolean isConsumable) {
        // Only logs. Entitlement consumption in this service goes through consumeEntitlements
        // instead.
        Utils.LogError("[EOSBillingService] completePurchase not implemented");
    }

    public void redeemPendingEntitlements(final int houstonGameId, final String language, final String androidId, final String deploymentId)
    {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] redeemPendingEntitlements: Cannot redeem pending entitlements, EOS not initialised");
            return;
        }
        // Queued on the EOS thread like the other native entitlement calls; the four arguments are
        // captured at call time.
        eosThread.post(() -> RedeemPendingEntitlements(houstonGameId, language, androidId, deploymentId));
    }


    private native void RedeemPendingEntitlements(int houstonGameId, String language, String androidId, String deploymentId);

    @Override
    public void checkProductOwnership(final String catalogItemId)
    {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] checkProductOwnership: Cannot check product ownership, EOS not initialised");
            return;
        }
        // Only queues the native ownership query. OnOwnershipTokenReceived then takes the token
        // and catalog id as its two arguments.
        eosThread.post(() -> QueryOwnership(catalogItemId));
    }

    private native void QueryOwnership(String catalogItemId);

    @SuppressWarnings("unused")
    public void OnOwnershipTokenReceived(String ownershipToken, String catalogItemId) {
        // An empty token counts as not owned, and no Houston request is made.
        if (ownershipToken.isEmpty()) {
            monetisationEvents.OnProductOwnershipCheckedListener(catalogItemId, false);
            return;
        }

        // The token is sent as the body {"jwt": token} for the ownership request.
        JSONObject tmp = new JSONObject();
        try {
            tmp.put("jwt", ownershipToken);
        } catch (JSONException ex) {
            Utils.LogError("[EOSBillingService] OnOwnershipTokenReceived: Failed to create JSON for ownership token: " + ex.getMessage());
            monetisationEvents.OnProductOwnershipCheckedListener(catalogItemId, false);
        }

        // A failed ownership request reports the requested id as not owned.
        executor.execute(new HoustonEOSProductOwnership(tmp.toString(), monetisationEvents, (jsonResponse, responseCode, message) -> {
            if (responseCode != eosSuccessCode) {
                monetisationEvents.OnProductOwnershipCheckedListener(catalogItemId, false);
                return;
            }
            try {
                JSONArray entitlements = jsonResponse.getJSONArray("entitlements");
                // An empty entitlements list means nothing is owned, so the requested id is
                // reported false.
                if (entitlements.length() == 0) {
                    monetisationEvents.OnProductOwnershipCheckedListener(catalogItemId, false);
                    return;
                }

                for (int i = 0; i < entitlements.length(); ++i) {
                    JSONObject entry = entitlements.getJSONObject(i);
                    // Each entry is reported under its own catalogItemId, which may differ from
                    // the requested one. For example,
                    // [{"catalogItemId":"a","owned":true},{"catalogItemId":"b","owned":false}]
                    // produces two calls: (a, true) and (b, false).
                    monetisationEvents.OnProductOwnershipCheckedListener(entry.getString("catalogItemId"), entry.getBoolean("owned"));
                }
            } catch (JSONException ex) {
                Utils.LogError("[EOSBillingService] OnOwnershipTokenReceived: Failed to parse ownership response: " + ex.getMessage());
                // A parse error, even after some entries were already reported, adds a false
                // result for the requested id.
                monetisationEvents.OnProductOwnershipCheckedListener(catalogItemId, false);
            }
        }));
    }

    //Android BillingService calls that are not needed for EOS

    @Override
    @Deprecated
    public void queryInventory(List<String> productIdList) {
        // Deprecated list-based query only logs; no inventory listener fires.
        Utils.LogError("[queryInventory] Wrong queryInventory called - use EpicStore queryInventory instead");
    }

    @Override
    public void queryPurchases() {
        // This and the stubs below only log through NotImplementedMessage. None of them calls a
        // listener, so callers waiting on a callback get nothing.
        NotImplementedMessage("queryPurchases");
    }

    @Override
    public void queryPendingPurchases() {
        NotImplementedMessage("queryPendingPurchases");
    }

    @Override
    public void purchaseProductWithOffer(String sku, String offerToken) {
        NotImplementedMessage("purchaseProductWithOffer");
    }

    @Override
    public void updateSubscription(String sku, String offerToken, String oldPurchaseToken, int replacementMode) {
        NotImplementedMessage("updateSubscription");
    }

    @Override
    public void consumePurchase(String purchaseToken) {
        NotImplementedMessage("consumePurchase");
    }

    @Override
    public void acknowledgePurchase(String transactionId) {
        NotImplementedMessage("acknowledgePurchase");
    }

    @Override
    public void validatePurchase(String sku, String purchaseStatus, String orderId, String publicKey) {
        NotImplementedMessage("validatePurchase");
    }

    @Override
    public void setApplicationUsername(String applicationUsername) {
        NotImplementedMessage("setApplicationUsername");
    }

    @Override
    public void getProductsDynamicStore() {
        NotImplementedMessage("getProductsDynamicStore");
    }

    @Override
    public void getFeedDynamicStore()
    {
        NotImplementedMessage("getFeedDynamicStore");
    }

    @Override
    public void getActiveSubscriptions()
    {
        NotImplementedMessage("getActiveSubscriptions");
    }

    @Override
    public void validatePurchaseV2(String productId, String currencyId, String userId, String receipt, String clientType, String isAutoRenewing) {
        NotImplementedMessage("validatePurchaseV2");
    }

    @Override
    public void codashopGetPendingTransactions(String gameKey, String userId) {
        NotImplementedMessage("codashopGetPendingTransactions");
    }

    @Override
    public void codashopConsumeTransaction(String gameKey, String userId, String transactionId) {
        NotImplementedMessage("codashopConsumeTransaction");
    }

    @Override
    public void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency) {
        NotImplementedMessage("codashopSimulatePurchase");
    }

    @Override
    public void showSubscriptionInAppMessage() {
        NotImplementedMessage("showSubscriptionInAppMessage");
    }

    /**
     * Gives the stubs one shared log format: the service tag, the method name, then "not
     * implemented".
     */
    private void NotImplementedMessage(String name) {
        Utils.LogError("[EOSBillingService] " + name + " not implemented");
    }

    // JNI methods

    private native boolean Initialise(String name, String versionName);
    /**
     * Receives the five store values in the order initialise passes them; only its boolean result
     * is checked.
     */
    private native boolean CreatePlatform(final String houstonProductID, final String houstonSandboxID, final String houstonDeploymentID, final String epicStoreClientId, final String epicStoreClientSecret);
    private native void Shutdown();
    private native void Login();
    private native void PersistentLogin();
    private native void Logout();
    /**
     * Backs isInitialised; the Java initialised field is kept separately from it.
     */
    private native boolean IsInitialised();
    private native boolean IsLoggedIn();

    // Help methods

    private String getVersionName(Activity activity) {
        try {
            // Supplies the version name for native Initialise. Any exception, such as the package
            // not being found, yields "unknown".
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }
    private String getAppName(Activity activity) {
        try {
            // Supplies the application label as the name for native Initialise, falling back to
            // "unknown" on any exception.
            return activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
        } catch (Exception e) {
            return "unknown";
        }
    }
}
