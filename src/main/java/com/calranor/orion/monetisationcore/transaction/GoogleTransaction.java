/*
 * Copies a Play Billing Purchase into public final fields when constructed and serialises them
 * through toJson. Only the first product id is kept, under the name sku. Account identifiers are
 * null-checked, and anything null ends up absent from the JSON rather than present as null.
 */
package com.calranor.orion.monetisationcore.transaction;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase in the shape the game reads (Play Billing 8 has no purchase-history
 * records).
 */
public class GoogleTransaction implements ITransaction
{
    public final String sku;
    public final boolean acknowledged;
    public final int purchaseState;
    /**
     * originalJson is the raw purchase data that the signature field signs, kept unchanged so it
     * can be checked later.
     */
    public final String originalJson;
    public final String developerPayload;
    public final String orderId;
    public final String packageName;
    public final long purchaseTime;
    public final String purchaseToken;
    public final String signature;
    public final boolean autoRenewing;
    public final String obfuscatedProfileId;
    public final String obfuscatedAccountId;

    public GoogleTransaction(Purchase purchase) {
        // Only the first product id of the purchase is kept. A purchase with an empty product list
        // gives "", and ids after the first are not stored.
        this.sku = purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : "";
        this.acknowledged = purchase.isAcknowledged();
        // The purchase state is kept as the raw int from Play Billing's PurchaseState constants
        // and is not mapped to a name.
        this.purchaseState = purchase.getPurchaseState();
        this.originalJson = purchase.getOriginalJson();
        this.developerPayload = purchase.getDeveloperPayload();
        this.orderId = purchase.getOrderId();
        this.packageName = purchase.getPackageName();
        this.purchaseTime = purchase.getPurchaseTime();
        this.purchaseToken = purchase.getPurchaseToken();
        this.signature = purchase.getSignature();
        this.autoRenewing = purchase.isAutoRenewing();
        this.obfuscatedProfileId = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedProfileId() : null;
        this.obfuscatedAccountId = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedAccountId() : null;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("sku", this.sku);
            jsonObject.put("acknowledged", this.acknowledged);
            jsonObject.put("purchaseState", this.purchaseState);
            jsonObject.put("originalJson", this.originalJson);
            jsonObject.put("developerPayload", this.developerPayload);
            // org.json removes a key put with null. A null orderId or account id is therefore
            // absent from the output, not null.
            jsonObject.put("orderId", this.orderId);
            jsonObject.put("packageName", this.packageName);
            // purchaseTime is Play Billing's value in milliseconds since the epoch, the same unit
            // AmazonTransaction uses.
            jsonObject.put("purchaseTime", this.purchaseTime);
            jsonObject.put("purchaseToken", this.purchaseToken);
            // The signature is written next to originalJson so that both parts needed to verify
            // the purchase travel together.
            jsonObject.put("signature", this.signature);
            jsonObject.put("autoRenewing", this.autoRenewing);
            jsonObject.put("obfuscatedProfileId", this.obfuscatedProfileId);
            jsonObject.put("obfuscatedAccountId", this.obfuscatedAccountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
