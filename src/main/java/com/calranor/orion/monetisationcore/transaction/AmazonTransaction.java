/*
 * Combines an Amazon IAP Receipt with the UserData of the account that owns it into one
 * transaction record. Dates are reduced to epoch milliseconds when constructed. toJson writes the
 * copied fields plus the receipt's own JSON.
 */
package com.calranor.orion.monetisationcore.transaction;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonTransaction implements ITransaction
{
    private final String sku;
    private final long purchaseTime;
    private final String purchaseToken;
    private final boolean isCanceled;
    private final long cancelTime;
    private final String productType;
    private final String userMarketplace;
    private final String userId;
    private final Receipt receipt;

    public AmazonTransaction(Receipt receipt, UserData userData) {
        this.sku = receipt.getSku();
        // A missing purchase date is stored as 0 instead of failing; otherwise this is
        // milliseconds since the epoch from Date.getTime.
        this.purchaseTime = receipt.getPurchaseDate() == null ? 0 : receipt.getPurchaseDate().getTime();
        // The receipt id is stored under the name purchaseToken, the same key GoogleTransaction
        // writes.
        this.purchaseToken = receipt.getReceiptId();
        this.isCanceled = receipt.isCanceled();
        // A receipt with no cancel date, which is the case for one that has not been cancelled,
        // gives a cancelTime of 0.
        this.cancelTime = receipt.getCancelDate() == null ? 0 : receipt.getCancelDate().getTime();
        this.productType = receipt.getProductType().toString();
        this.userMarketplace = userData.getMarketplace();
        this.userId = userData.getUserId();
        this.receipt = receipt;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("sku", this.sku);
            jsonObject.put("purchaseTime", this.purchaseTime);
            jsonObject.put("purchaseToken", this.purchaseToken);
            jsonObject.put("isCanceled", this.isCanceled);
            jsonObject.put("cancelTime", this.cancelTime);
            jsonObject.put("productType", this.productType);
            jsonObject.put("userMarketplace", this.userMarketplace);
            jsonObject.put("userId", this.userId);
            // The receipt is serialised with its own toJSON and then turned into a string, so
            // "receipt" holds JSON text that readers must parse a second time.
            jsonObject.put("receipt", this.receipt.toJSON().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
