/*
 * Sends the caller's JSON unchanged to the ownership validation endpoint for the current
 * environment. The body, code and message produced by HoustonEOS go to the callback without any
 * change, so 0 means HTTP 200 and a null body means the request threw.
 */
package com.calranor.orion.monetisationcore.eos;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONObject;

public class HoustonEOSProductOwnership extends HoustonEOS
{
    /**
     * Invoked on the thread running the request, not on the caller's thread.
     */
    public interface CheckProductOwnershipCallback {
        void onProductOwnershipChecked(JSONObject jsonResponse, int responseCode, String responseMessage);
    }
    private final String houstonProdUrl = "https://purchases-prod.example/validate/epic/ownership";
    private final String houstonDevUrl = "https://purchases-dev.example/validate/epic/ownership";
    /**
     * ProcessResponse calls this without a null check, so it has to be supplied.
     */
    private final CheckProductOwnershipCallback callback;

    public HoustonEOSProductOwnership(String data, MonetisationEvents events, CheckProductOwnershipCallback callback)
    {
        super(data, events);
        this.callback = callback;
    }

    String buildRequestData()
    {
        Utils.Log("[HoustonEOSProductOwnership] requestData: " + dataJson);
        return dataJson;
    }

    String getHoustonUrl()
    {
        // 1 selects the dev environment
        if (Utils.getHoustonEnv() == 1)
        {
            return houstonDevUrl;
        }

        // Every value from Utils.getHoustonEnv other than 1, including unexpected ones, selects
        // the production URL.
        return houstonProdUrl;
    }

    void ProcessResponse(JSONObject jsonResponse, int responseCode, String responseMessage)
    {
        callback.onProductOwnershipChecked(jsonResponse, responseCode, responseMessage);
    }
}
