/*
 * Holds one entitlement as three public fields and converts it to and from a JSON object with the
 * keys catalogItemId, id and redeemed. JSON errors in both directions are printed and swallowed
 * rather than thrown.
 */
package com.calranor.orion.monetisationcore.eos;

import org.json.JSONException;
import org.json.JSONObject;

public class Entitlement {
    public String CatalogueItemId;
    public String EntitlementId;
    public boolean Redeemed;

    public Entitlement(String catalogueItemId, String epicEntitlementId, boolean redeemed) {
        CatalogueItemId = catalogueItemId;
        EntitlementId = epicEntitlementId;
        Redeemed = redeemed;
    }

    public String ToJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("catalogItemId", CatalogueItemId);
            jsonObject.put("id", EntitlementId);
            jsonObject.put("redeemed", Redeemed);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static Entitlement fromJson(String jsonString)
    {
        // Starts from empty ids and false so that a parse that fails part way returns what was
        // read so far plus these defaults; e.g. a body without "redeemed" keeps both ids and
        // leaves Redeemed false.
        Entitlement entitlement = new Entitlement("","", false);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            entitlement.CatalogueItemId = jsonObject.getString("catalogItemId");
            entitlement.EntitlementId = jsonObject.getString("id");
            entitlement.Redeemed = jsonObject.getBoolean("redeemed");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return entitlement;
    }
}
