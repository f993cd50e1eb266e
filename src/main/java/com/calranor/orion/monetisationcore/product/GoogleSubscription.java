/*
 * Wraps one Play Billing subscription offer: it copies the offer's identifiers and tags and
 * converts every pricing phase into a GooglePricing in the constructor. toJson then nests those
 * phases under "pricingPhases", using each GooglePricing's own toJson.
 */
package com.calranor.orion.monetisationcore.product;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSubscription implements IProduct
{
    public final List<GooglePricing> pricingPhases;
    public final String basePlanId;
    public final String offerId;
    public final String offerToken;
    public final List<String> offerTags;

    public GoogleSubscription(ProductDetails.SubscriptionOfferDetails offerDetails) {
        this.basePlanId = offerDetails.getBasePlanId();
        // A null offer id becomes an empty string, so this field is never null and toJson always
        // writes the "offerId" key instead of having org.json drop it.
        this.offerId = offerDetails.getOfferId() != null ? offerDetails.getOfferId() : "";
        this.offerToken = offerDetails.getOfferToken();
        this.offerTags = offerDetails.getOfferTags();
        // The phases are wrapped in the order Play Billing lists them, so index 0 of this list is
        // the first phase returned by getPricingPhaseList.
        this.pricingPhases = new ArrayList<>();
        List<ProductDetails.PricingPhase> pricingPhasesList = offerDetails.getPricingPhases().getPricingPhaseList();
        for (ProductDetails.PricingPhase pricingPhase : pricingPhasesList) {
            this.pricingPhases.add(new GooglePricing(pricingPhase));
        }
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("basePlanId", this.basePlanId);
            jsonObject.put("offerId", this.offerId);
            jsonObject.put("offerToken", this.offerToken);
            JSONArray offerTagsJson = new JSONArray();
            // The tags are copied one by one into a new JSONArray in list order, and an empty list
            // gives an empty array.
            for (String offerTag : this.offerTags) {
                offerTagsJson.put(offerTag);
            }
            jsonObject.put("offerTags", offerTagsJson);
            JSONArray pricingPhasesJson = new JSONArray();
            for (GooglePricing pricingPhase : this.pricingPhases) {
                // Each phase becomes a nested JSON object, not a string, so "pricingPhases" is an
                // array of objects.
                pricingPhasesJson.put(pricingPhase.toJson());
            }
            jsonObject.put("pricingPhases", pricingPhasesJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
