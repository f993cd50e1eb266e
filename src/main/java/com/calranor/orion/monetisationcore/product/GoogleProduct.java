/*
 * Holds one store product as public final fields, filled either from a Play Billing ProductDetails
 * or from a JSON object carrying EOS offer data, and writes them back out with toJson. For a
 * one-time product the price comes from its one-time offer. For a subscription, every offer goes
 * into the subscriptions list, while the flat price, tags, token and introductory fields come from
 * the first offer's first two pricing phases. The EOS path sets only title, description, price,
 * currency, decimal price and the EOS fields, and leaves the rest empty or zero.
 */
package com.calranor.orion.monetisationcore.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleProduct implements IProduct
{
	public final String type;
	public final String sku;
	public final String title;
	public final String description;
	public final String price;
	/**
	 * Price in millionths of the currency unit, as Play Billing reports it; 0 for products built
	 * from EOS data.
	 */
	public final long priceAmountMicros;
	public final String priceCurrencyCode;
	public final String offerToken;
	public final String offerTags;
	public final String billingPeriod;
	public final int billingCycleCount;
	public final int recurrenceMode;
	public final String introPrice;
	public final long introPriceAmountMicros;
	public final String introPriceCurrencyCode;
	public final String introBillingPeriod;
	public final int introBillingCycleCount;
	public final int introRecurrenceMode;
	/**
	 * Price in whole currency units, derived as priceAmountMicros / 1E6 on the Play path (4990000
	 * gives 4.99) and read straight from JSON on the EOS path.
	 */
	public final double priceDecimal;
	/**
	 * The four eos fields stay 0, empty or false for products built from ProductDetails.
	 */
	public final int eosProductType;
	public final String eosOfferId;
	public final String eosItemId;
	public final boolean eosAvailableForPurchase;

	/**
	 * Null when the product was built from EOS data rather than from Play Billing details.
	 */
	public final ProductDetails productDetails;
	/**
	 * One entry per subscription offer, in the order Play returns them; stays empty for one-time
	 * and EOS products.
	 */
	public final List<GoogleSubscription> subscriptions = new ArrayList<>();

	/**
	 * Used on pricing-phase strings so those fields hold an empty string rather than null.
	 */
	private static String nullToEmpty(String value)
	{
		return (value == null) ? "" : value;
	}

	/**
	 * Writes every field under its own name, then adds the subscriptions array built from each
	 * entry's own toJson.
	 */
	@Override
	public JSONObject toJson()
	{
		final JSONObject productJson = new JSONObject();

		try
		{
			productJson.put("type", this.type);
			productJson.put("sku", this.sku);
			productJson.put("title", this.title);
			productJson.put("description", this.description);
			productJson.put("price", this.price);
			productJson.put("priceAmountMicros", this.priceAmountMicros);
			productJson.put("priceCurrencyCode", this.priceCurrencyCode);
			productJson.put("offerToken", this.offerToken);
			productJson.put("offerTags", this.offerTags);
			productJson.put("billingPeriod", this.billingPeriod);
			productJson.put("billingCycleCount", this.billingCycleCount);
			productJson.put("recurrenceMode", this.recurrenceMode);
			productJson.put("introPrice", this.introPrice);
			productJson.put("introPriceAmountMicros", this.introPriceAmountMicros);
			productJson.put("introPriceCurrencyCode", this.introPriceCurrencyCode);
			productJson.put("introBillingPeriod", this.introBillingPeriod);
			productJson.put("introBillingCycleCount", this.introBillingCycleCount);
			productJson.put("introRecurrenceMode", this.introRecurrenceMode);
			productJson.put("priceDecimal", this.priceDecimal);
			productJson.put("eosProductType", this.eosProductType);
			productJson.put("eosOfferId", this.eosOfferId);
			productJson.put("eosItemId", this.eosItemId);
			productJson.put("eosAvailableForPurchase", this.eosAvailableForPurchase);

			// Serialize subscriptions
			final JSONArray subscriptionsJsonArray = new JSONArray();
			for (GoogleSubscription subscription : this.subscriptions)
			{
				subscriptionsJsonArray.put(subscription.toJson());
			}
			productJson.put("subscriptions", subscriptionsJsonArray);
		}
		catch (JSONException e)
		{
			// A JSON error is only logged, so the caller gets the keys written before it rather
			// than an exception.
			e.printStackTrace();
		}

		return productJson;
	}

	/**
	 * Reads the common fields, then branches on product type; each branch assigns every price and
	 * billing field before the shared EOS defaults at the end.
	 */
	public GoogleProduct(ProductDetails product)
	{
		this.productDetails = product;
		this.type = product.getProductType();
		this.sku = product.getProductId();
		this.title = product.getTitle();
		this.description = product.getDescription();

		// Only INAPP takes the one-time offer path; any other type is handled as a subscription
		// and relies on subscription offer details.
		if (type.equals(BillingClient.ProductType.INAPP))
		{
			this.price = product.getOneTimePurchaseOfferDetails().getFormattedPrice();
			this.priceAmountMicros = product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
			this.priceCurrencyCode = product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
			this.priceDecimal = this.priceAmountMicros / 1E6;

			// Defaults for subscriptions
			this.offerToken = "";
			this.offerTags = "";
			this.billingPeriod = "";
			this.billingCycleCount = 0;
			this.recurrenceMode = 0;
			this.introPrice = "";
			this.introPriceAmountMicros = 0;
			this.introPriceCurrencyCode = "";
			this.introBillingPeriod = "";
			this.introBillingCycleCount = 0;
			this.introRecurrenceMode = 0;
		}
		else
		{
			// Collect subscriptions info
			// (each offer has its own pricing model and tags)
			List<ProductDetails.SubscriptionOfferDetails> subscriptionsOfferDetails = product.getSubscriptionOfferDetails();

			// Build subscriptions list
			for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : subscriptionsOfferDetails)
			{
				// Every offer is wrapped here, but only the first one, which must exist, feeds the
				// flat price and tag fields below.
				this.subscriptions.add(new GoogleSubscription(subscriptionOfferDetails));
			}

			// Get info from first offer
			final ProductDetails.SubscriptionOfferDetails mainOfferDetails = subscriptionsOfferDetails.get(0);

			// Join the offer tags into a comma-separated list
			final StringBuilder tags = new StringBuilder();
			// Tags come from the first offer only; tags a and b become "a,b", and no tags give an
			// empty string.
			for (String tagName : mainOfferDetails.getOfferTags())
			{
				if (tags.length() > 0)
				{
					tags.append(",");
				}
				tags.append(tagName);
			}
			this.offerTags = tags.toString();

			// The token is likewise taken from the first offer, not from any offer chosen by
			// price.
			this.offerToken = mainOfferDetails.getOfferToken();

			// Now pricing phases (an offer can have one or more pricing phases, each one
			// with a specific price and period)
			final List<ProductDetails.PricingPhase> pricingPhasesList = mainOfferDetails.getPricingPhases().getPricingPhaseList();
			// The first phase is read unconditionally, so the main offer needs at least one
			// pricing phase; phases after the second are ignored.
			final ProductDetails.PricingPhase mainPricingPhase = pricingPhasesList.get(0);
			final ProductDetails.PricingPhase introPricingPhase;

			// A second pricing phase defines an introductory price
			if (pricingPhasesList.size() > 1)
			{
				// With two or more phases, the dearer of the first two becomes the regular price
				// and the other becomes the introductory one.
				final ProductDetails.PricingPhase secondaryPricingPhase = pricingPhasesList.get(1);
				final long mainPriceAmountMicros = mainPricingPhase.getPriceAmountMicros();
				final long secondaryPriceAmountMicros = secondaryPricingPhase.getPriceAmountMicros();

				// If the secondary price is higher than the main price, swap them
				if (secondaryPriceAmountMicros > mainPriceAmountMicros)
				{
					// Example: a free first phase (0 micros) followed by 9990000 micros gives
					// price 9.99 and leaves the free phase as the intro.
					this.price = nullToEmpty(secondaryPricingPhase.getFormattedPrice());
					this.priceAmountMicros = secondaryPriceAmountMicros;
					this.priceCurrencyCode = nullToEmpty(secondaryPricingPhase.getPriceCurrencyCode());
					this.priceDecimal = this.priceAmountMicros / 1E6;
					this.billingPeriod = nullToEmpty(secondaryPricingPhase.getBillingPeriod());
					this.billingCycleCount = secondaryPricingPhase.getBillingCycleCount();
					this.recurrenceMode = secondaryPricingPhase.getRecurrenceMode();
					introPricingPhase = mainPricingPhase;
				}
				else
				{
					// Also taken when both prices are equal, so the first phase stays the regular
					// price and the second becomes the intro.
					this.price = nullToEmpty(mainPricingPhase.getFormattedPrice());
					this.priceAmountMicros = mainPriceAmountMicros;
					this.priceCurrencyCode = nullToEmpty(mainPricingPhase.getPriceCurrencyCode());
					this.priceDecimal = this.priceAmountMicros / 1E6;
					this.billingPeriod = nullToEmpty(mainPricingPhase.getBillingPeriod());
					this.billingCycleCount = mainPricingPhase.getBillingCycleCount();
					this.recurrenceMode = mainPricingPhase.getRecurrenceMode();
					introPricingPhase = secondaryPricingPhase;
				}
			}
			else
			{
				// A single phase has no introductory price, so introPricingPhase stays null.
				this.price = nullToEmpty(mainPricingPhase.getFormattedPrice());
				this.priceAmountMicros = mainPricingPhase.getPriceAmountMicros();
				this.priceCurrencyCode = nullToEmpty(mainPricingPhase.getPriceCurrencyCode());
				this.priceDecimal = this.priceAmountMicros / 1E6;
				this.billingPeriod = nullToEmpty(mainPricingPhase.getBillingPeriod());
				this.billingCycleCount = mainPricingPhase.getBillingCycleCount();
				this.recurrenceMode = mainPricingPhase.getRecurrenceMode();
				introPricingPhase = null;
			}

			// Now handle introductory price info if any
			this.introPrice = (introPricingPhase == null) ? "" : nullToEmpty(introPricingPhase.getFormattedPrice());
			// Without an intro phase, the intro fields fall back to empty strings and zeros, the
			// same values the one-time path sets.
			this.introPriceAmountMicros = (introPricingPhase == null) ? 0 : introPricingPhase.getPriceAmountMicros();
			this.introPriceCurrencyCode = (introPricingPhase == null) ? "" : nullToEmpty(introPricingPhase.getPriceCurrencyCode());
			this.introBillingPeriod = (introPricingPhase == null) ? "" : nullToEmpty(introPricingPhase.getBillingPeriod());
			this.introBillingCycleCount = (introPricingPhase == null) ? 0 : introPricingPhase.getBillingCycleCount();
			this.introRecurrenceMode = (introPricingPhase == null) ? 0 : introPricingPhase.getRecurrenceMode();
		}

		// Defaults for EOS product type/ids and availability for purchase
		this.eosProductType = 0;
		this.eosOfferId = "";
		this.eosItemId = "";
		this.eosAvailableForPurchase = false;
	}

	/**
	 * Missing keys become "" (optString), 0 (optInt and optDouble) or false (optBoolean).
	 */
	public static GoogleProduct fromEosJson(JSONObject eosJson)
	{
		// These keys match those toJson writes, but only the fields read here are restored; sku is
		// rebuilt from eosOfferId.
		return new GoogleProduct(
			eosJson.optInt("eosProductType"),
			eosJson.optString("eosOfferId"),
			eosJson.optString("eosItemId"),
			eosJson.optString("title"),
			eosJson.optString("description"),
			eosJson.optString("price"),
			eosJson.optString("priceCurrencyCode"),
			eosJson.optDouble("priceDecimal", 0),
			eosJson.optBoolean("eosAvailableForPurchase")
		);
	}

	/**
	 * Builds a product without ProductDetails: every Play-only field takes an empty or zero value,
	 * and subscriptions stays empty.
	 */
	public GoogleProduct(
		int eosProductType,
		String eosOfferId,
		String eosItemId,
		String title,
		String description,
		String price,
		String priceCurrencyCode,
		double priceDecimal,
		boolean eosAvailableForPurchase)
	{
		// Default for extracted information
		this.type = "";
		this.offerToken = "";
		this.offerTags = "";
		// priceAmountMicros is not derived from priceDecimal here and stays 0.
		this.priceAmountMicros = 0;
		this.billingPeriod = "";
		this.billingCycleCount = 0;
		this.recurrenceMode = 0;
		this.introPrice = "";
		this.introPriceAmountMicros = 0;
		this.introPriceCurrencyCode = "";
		this.introBillingPeriod = "";
		this.introBillingCycleCount = 0;
		this.introRecurrenceMode = 0;

		// Other information coming from Eos JSON serialization
		this.sku = eosOfferId;
		this.eosProductType = eosProductType;
		this.eosOfferId = eosOfferId;
		this.eosItemId = eosItemId;
		this.title = title;
		this.description = description;
		this.price = price;
		this.priceCurrencyCode = priceCurrencyCode;
		this.priceDecimal = priceDecimal;
		this.eosAvailableForPurchase = eosAvailableForPurchase;

		// Don't have ProductDetails
		this.productDetails = null;
	}
}
