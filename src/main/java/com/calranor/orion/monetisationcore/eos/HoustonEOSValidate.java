/*
 * Validates a purchase against the endpoint for the current environment, adding a formatted price
 * amount to the request and tagging the response before the callback sees it. The request JSON is
 * read twice: once to build priceAmount, and again when the service reports a missing entitlement.
 * In that second case the response is filled with this request's entitlement and item ids.
 */
package com.calranor.orion.monetisationcore.eos;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonEOSValidate extends HoustonEOS {

    public interface ValidationCallback {
        void onValidationComplete(JSONObject jsonResponse, int responseCode, String responseMessage);
    }

    private final String houstonProdUrl = "https://purchases-prod.example/validate/epic";
    private final String houstonDevUrl = "https://purchases-dev.example/validate/epic";
    /**
     * Same value as the code HoustonEOS gives for ENTITLEMENT_NOT_FOUND, so that response is the
     * one turned into a redeemed result.
     */
    private final int eosEntitlementStaleCode = 4000;
    private final ValidationCallback callback;

    public HoustonEOSValidate(String data, MonetisationEvents events, ValidationCallback callback) {
        super(data, events);
        this.callback = callback;
    }

    String getHoustonUrl() {
        // 1 selects the dev environment
        if (Utils.getHoustonEnv() == 1) {
            return houstonDevUrl;
        }

        return houstonProdUrl;
    }

    String buildRequestData() {

        String updatedDataJson = dataJson;

        try
        {
            JSONObject jsonObject = new JSONObject(dataJson);
            // If "price" or "priceDecimal" is missing, or FormatPrice throws, the unmodified
            // dataJson is sent without priceAmount.
            String currency = jsonObject.getString("price");
            double decValue = jsonObject.getDouble("priceDecimal");

            jsonObject.put("priceAmount", Utils.FormatPrice(decValue, currency));
            updatedDataJson = jsonObject.toString();
        }
        catch (Exception e)
        {
            Utils.Log("[HoustonEOSValidate] Exception: " + e.getMessage());
        }

        Utils.Log("[HoustonEOSValidate] requestData: " + updatedDataJson);
        return updatedDataJson;
    }

    void ProcessResponse(JSONObject jsonResponse, int responseCode, String responseMessage) {
        // Failed requests arrive without a response body
        if (jsonResponse != null) {
            try {
                jsonResponse.put("source", "eos");

                // Turns 4000 into a success: e.g. a request with entitlementId "e1" and
                // audienceItemId "a1" yields a body with id e1, catalogItemId a1, redeemed true
                // and code 0, the same keys Entitlement.fromJson reads.
                if (responseCode == this.eosEntitlementStaleCode) {
                    JSONObject jsonObject = new JSONObject(dataJson);
                    jsonResponse.put("id", jsonObject.getString("entitlementId"));
                    jsonResponse.put("catalogItemId", jsonObject.getString("audienceItemId"));
                    jsonResponse.put("redeemed", true);
                    responseCode = 0;
                } else {
                    jsonResponse.put("redeemed", false);
                }

            } catch (JSONException e) {
                // If the request JSON lacks either key, the remaining puts are skipped, the code
                // stays 4000 and the body has no redeemed flag.
                e.printStackTrace();
            }
        }

        // Reached on every path; with a null body the code from HoustonEOS is passed through
        // unchanged.
        callback.onValidationComplete(jsonResponse, responseCode, responseMessage);
    }

}
