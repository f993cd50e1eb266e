/*
 * Copies the fields of an Amazon IAP Product into final fields when constructed and serialises
 * them through toJson as one flat JSON object. The original Product is kept alongside the copied
 * values.
 */
package com.calranor.orion.monetisationcore.product;

import com.amazon.device.iap.model.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonProduct implements IProduct
{
    public final Product product;
    public final String type;
    public final String sku;
    public final String title;
    public final String description;
    public final String iconUrl;
    public final String price;
    private final double priceDecimal;

    public AmazonProduct(Product product) {
        this.product = product;
        // The product type enum is stored in its toString form, so the JSON carries a string
        // rather than an enum value.
        this.type = product.getProductType().toString();
        this.sku = product.getSku();
        this.title = product.getTitle();
        this.description = product.getDescription();
        this.iconUrl = product.getSmallIconUrl();
        this.price = product.getPrice();
        this.priceDecimal = 0;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        // A JSONException is caught and only printed, so toJson never throws; the keys put before
        // a failure stay in the returned object.
        try {
            jsonObject.put("type", this.type);
            jsonObject.put("sku", this.sku);
            jsonObject.put("title", this.title);
            jsonObject.put("description", this.description);
            jsonObject.put("iconUrl", this.iconUrl);
            jsonObject.put("price", this.price);
            jsonObject.put("priceDecimal", this.priceDecimal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
