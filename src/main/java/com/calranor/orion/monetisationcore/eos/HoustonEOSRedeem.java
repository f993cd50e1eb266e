/*
 * Posts the caller's JSON unchanged to the redemption endpoint for the current environment and
 * passes the result from HoustonEOS straight to the RedemptionCallback.
 */
package com.calranor.orion.monetisationcore.eos;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONObject;

public class HoustonEOSRedeem extends HoustonEOS
{
    /**
     * Invoked on the request thread; code 0 carries the parsed body, 4000 means the service
     * reported ENTITLEMENT_NOT_FOUND, and a null body means the request threw.
     */
    public interface RedemptionCallback {
        void onRedemptionCompleted(JSONObject jsonResponse, int responseCode, String responseMessage);
    }
    private final String houstonProdUrl = "https://purchases-prod.example/redeem/epic";
    private final String houstonDevUrl = "https://purchases-dev.example/redeem/epic";
    private final RedemptionCallback callback;

    public HoustonEOSRedeem(String data, MonetisationEvents events, RedemptionCallback callback)
    {
        super(data, events);
        this.callback = callback;
    }

    String getHoustonUrl()
    {
        // 1 selects the dev environment
        if (Utils.getHoustonEnv() == 1)
        {
            return houstonDevUrl;
        }

        // Every value other than 1 resolves to the production URL.
        return houstonProdUrl;
    }

    String buildRequestData()
    {
        Utils.Log("[HoustonEOSRedeem] requestData: " + dataJson);
        // The full request body is logged before it is sent.
        return dataJson;
    }

    void ProcessResponse(JSONObject jsonResponse, int responseCode, String responseMessage)
    {
        callback.onRedemptionCompleted(jsonResponse, responseCode, responseMessage);
    }
}
