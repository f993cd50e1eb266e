/*
 * Asks the endpoint to mark one order as consumed for one user by filling the three
 * HoustonCodashop hooks. The JSON body holds orderId, userId and a millisecond timestamp, both IDs
 * must be non-blank, and every result goes to the consumed-transaction listener.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONObject;

public class HoustonCodashopConsume extends HoustonCodashop
{
    private final String userId;
    private final String orderId;
    private final MonetisationEvents monetisationEvents;

    public HoustonCodashopConsume(
            final String gameKey,
            final String userId,
            final String orderId,
            final MonetisationEvents monetisationEvents)
    {
        super(ACTION_CONSUME, gameKey);

        this.userId = userId;
        this.orderId = orderId;
        this.monetisationEvents = monetisationEvents;
    }

    /**
     * The timestamp is read on each call, so the encrypted body differs between runs even for the
     * same order.
     */
    @Override
    protected String buildRequestJson() throws Exception
    {
        JSONObject requestJson = new JSONObject();
        requestJson.put("orderId", orderId);
        requestJson.put("userId", userId);
        requestJson.put("timestamp", System.currentTimeMillis());
        Utils.Log("[HoustonCodashopConsume] requestJson: " + requestJson);
        return requestJson.toString();
    }

    /**
     * Receives validation, success, error and failure results alike; the listener must tell them
     * apart by responseCode.
     */
    @Override
    protected void callbackEvent(int responseCode, String code_str, String responseData)
    {
        monetisationEvents.OnCodashopTransactionConsumedListener(responseCode, code_str, responseData);
    }

    /**
     * trim makes whitespace-only IDs fail. userId is checked first, so only its error is logged
     * when both are missing.
     */
    @Override
    protected boolean hasValidData()
    {
        // Check if UserId is null or empty
        if(userId == null || userId.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopConsume] Invalid or missing 'userId'.");
            return false;
        }

        // Check if OrderId is null or empty
        if(orderId == null || orderId.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopConsume] Invalid or missing 'orderId'.");
            return false;
        }

        return true;
    }
}
