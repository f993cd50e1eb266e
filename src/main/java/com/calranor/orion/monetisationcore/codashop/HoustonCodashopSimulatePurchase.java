/*
 * Requests a simulated purchase of one SKU for one user at a given price and currency. It fills
 * the HoustonCodashop hooks: the JSON body holds sku, priceAmount, priceCurrency, userId and a
 * millisecond timestamp. All four inputs must be non-blank, and each outcome goes to the
 * purchase-simulated listener.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONObject;

public class HoustonCodashopSimulatePurchase extends HoustonCodashop
{
    private final String userId;
    private final String sku;
    private final String price;
    private final String currency;
    private final MonetisationEvents monetisationEvents;

    public HoustonCodashopSimulatePurchase(
            final String gameKey,
            final String userId,
            final String sku,
            final String price,
            final String currency,
            final MonetisationEvents monetisationEvents)
    {
        super(ACTION_SIMULATE_PURCHASE, gameKey);

        this.userId = userId;
        this.sku = sku;
        this.price = price;
        this.currency = currency;
        this.monetisationEvents = monetisationEvents;
    }

    /**
     * price is put as a string, so it is sent as a JSON string exactly as given rather than as a
     * number; for example, "0.99" stays "0.99".
     */
    @Override
    protected String buildRequestJson() throws Exception
    {
        JSONObject requestJson = new JSONObject();
        requestJson.put("sku", sku);
        requestJson.put("priceAmount", price);
        requestJson.put("priceCurrency", currency);
        requestJson.put("userId", userId);
        requestJson.put("timestamp", System.currentTimeMillis());
        Utils.Log("[HoustonCodashopSimulatePurchase] requestJson: " + requestJson);
        return requestJson.toString();
    }

    /**
     * Called with -999 after a failed check, 0 on success, or a server or transport code.
     * responseData is empty except on success and error-JSON replies.
     */
    @Override
    protected void callbackEvent(int responseCode, String code_str, String responseData)
    {
        monetisationEvents.OnCodashopPurchaseSimulatedListener(responseCode, code_str, responseData);
    }

    /**
     * Checks run in field order and stop at the first failure, so at most one missing field is
     * logged per run. price is not parsed, so any non-blank text passes.
     */
    @Override
    protected boolean hasValidData()
    {
        // Check if UserId is null or empty
        if(userId == null || userId.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'userId'.");
            return false;
        }

        // Check if SKU is null or empty
        if(sku == null || sku.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'sku'.");
            return false;
        }

        // Check if price is null or empty
        if(price == null || price.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'price'.");
            return false;
        }

        // Check if currency is null or empty
        if(currency == null || currency.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'currency'.");
            return false;
        }

        return true;
    }
}
