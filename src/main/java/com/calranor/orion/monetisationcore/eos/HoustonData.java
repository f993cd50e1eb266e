/*
 * Carries the fields of one purchase validation request and maps each one to a camelCase JSON key
 * in both directions. fromJson reads the keys in the order shown and stops at the first one that
 * is missing or of the wrong type. Any later fields keep their Java defaults (0, 0.0 or null),
 * since the error is only printed.
 */
package com.calranor.orion.monetisationcore.eos;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonData {
    public int GameId;
    public String Receipt;
    public String OfferId;
    public String AudienceItemId;
    public String Price;
    /**
     * Kept beside the text Price; the validation request reads both the "price" and "priceDecimal"
     * keys to build its formatted amount.
     */
    public double PriceDecimal;
    public String PriceCurrency;
    public String DeviceId;
    public String EpicUserId;
    public String DeploymentId;
    public String SandboxId;
    public String EntitlementId;

    /**
     * With org.json, putting a null value removes the key, so any string field left null is simply
     * absent from the output instead of appearing as null.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("gameId", GameId);
            jsonObject.put("receipt", Receipt);
            jsonObject.put("offerId", OfferId);
            jsonObject.put("audienceItemId", AudienceItemId);
            jsonObject.put("price", Price);
            jsonObject.put("priceDecimal", PriceDecimal);
            jsonObject.put("priceCurrency", PriceCurrency);
            jsonObject.put("deviceId", DeviceId);
            jsonObject.put("epicUserId", EpicUserId);
            jsonObject.put("deploymentId", DeploymentId);
            jsonObject.put("sandboxId", SandboxId);
            jsonObject.put("entitlementId",EntitlementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static HoustonData fromJson(String jsonString)
    {
        HoustonData obj = new HoustonData();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A failure on this first read, e.g. a body with no "gameId", leaves GameId at 0 and
            // every string field null, because the remaining reads are skipped.
            obj.GameId = jsonObject.getInt("gameId");
            obj.Receipt = jsonObject.getString("receipt");
            obj.OfferId = jsonObject.getString("offerId");
            obj.AudienceItemId = jsonObject.getString("audienceItemId");
            obj.Price = jsonObject.getString("price");
            obj.PriceDecimal = jsonObject.getDouble("priceDecimal");
            obj.PriceCurrency = jsonObject.getString("priceCurrency");
            obj.DeviceId = jsonObject.getString("deviceId");
            obj.EpicUserId = jsonObject.getString("epicUserId");
            obj.DeploymentId = jsonObject.getString("deploymentId");
            obj.SandboxId = jsonObject.getString("sandboxId");
            obj.EntitlementId = jsonObject.getString("entitlementId");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
