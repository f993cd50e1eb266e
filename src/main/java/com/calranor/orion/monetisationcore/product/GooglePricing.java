/*
 * Flattens one Play Billing pricing phase into final fields when constructed, adds a decimal form
 * of the price, and serialises the result through toJson. GoogleSubscription builds one of these
 * for each phase of an offer.
 */
package com.calranor.orion.monetisationcore.product;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePricing implements IProduct
{
    public final String price;
    public final long priceAmountMicros;
    public final String priceCurrencyCode;
    public final double priceDecimal;
    public final String billingPeriod;
    public final int billingCycleCount;
    public final int recurrenceMode;

    public GooglePricing(ProductDetails.PricingPhase pricingPhase) {
        this.price = pricingPhase.getFormattedPrice();
        this.priceAmountMicros = pricingPhase.getPriceAmountMicros();
        this.priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
        // The long is divided by a double literal, so the result is not truncated, e.g. 4990000
        // micros gives 4.99 here, where integer division would give 4.
        this.priceDecimal = this.priceAmountMicros / 1000000d;
        // The billing period is kept as the ISO 8601 duration string Play Billing returns, such as
        // "P1M", and is not parsed.
        this.billingPeriod = pricingPhase.getBillingPeriod();
        this.billingCycleCount = pricingPhase.getBillingCycleCount();
        this.recurrenceMode = pricingPhase.getRecurrenceMode();
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("price", this.price);
            // Both the exact integer micros and the approximate decimal are written, so readers
            // can choose between precision and convenience.
            jsonObject.put("priceAmountMicros", this.priceAmountMicros);
            jsonObject.put("priceCurrencyCode", this.priceCurrencyCode);
            jsonObject.put("priceDecimal", this.priceDecimal);
            jsonObject.put("billingPeriod", this.billingPeriod);
            jsonObject.put("billingCycleCount", this.billingCycleCount);
            jsonObject.put("recurrenceMode", this.recurrenceMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
