/*
 * Fetches the transaction list for one user and game through HoustonCodashop. The JSON body
 * carries the game id as product, plus the userId and a millisecond timestamp, and results go to
 * the transactions-received listener.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONObject;

public class HoustonCodashopTransactions extends HoustonCodashop
{
    private final String userId;
    private final int gameId;
    private final MonetisationEvents monetisationEvents;

    public HoustonCodashopTransactions(
            final String gameKey,
            final String userId,
            final int gameId,
            final MonetisationEvents monetisationEvents)
    {
        super(ACTION_TRANSACTIONS, gameKey);

        this.userId = userId;
        this.gameId = gameId;
        this.monetisationEvents = monetisationEvents;
    }

    /**
     * gameId is turned into a decimal string before being put; for example, 42 becomes "42", so
     * product is a JSON string rather than a number.
     */
    @Override
    protected String buildRequestJson() throws Exception
    {
        JSONObject requestJson = new JSONObject();
        requestJson.put("product", Integer.toString(gameId));
        requestJson.put("userId", userId);
        requestJson.put("timestamp", System.currentTimeMillis());
        Utils.Log("[HoustonCodashopTransactions] requestJson: " + requestJson);
        return requestJson.toString();
    }

    @Override
    protected void callbackEvent(int responseCode, String code_str, String responseData)
    {
        monetisationEvents.OnCodashopTransactionsReceivedListener(responseCode, code_str, responseData);
    }

    /**
     * gameId is a primitive int, so zero stands for missing; zero and negative values are
     * rejected. userId is checked first.
     */
    @Override
    protected boolean hasValidData()
    {
        // Check if UserId is null or empty
        if(userId == null || userId.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopTransactions] Invalid or missing 'userId'.");
            return false;
        }

        // Check if GameId is missing
        if(gameId <= 0)
        {
            Utils.LogError("[HoustonCodashopTransactions] Invalid or missing 'gameId'.");
            return false;
        }

        return true;
    }
}
