/*
 * Holds subscription status fields that callers assign directly, since there is no constructor.
 * toJson writes them out as a flat object.
 */
package com.calranor.orion.monetisationcore.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonTransaction implements ITransaction
{
    public String houstonTransactionId;
    public String expiresDate;
    public boolean expired;
    public boolean autoRenewing;
    public String renewalStatus;
    public boolean trialPeriod;

    @Override
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        try {
            // String fields that were never set are null, so org.json leaves them out. The boolean
            // fields default to false and are always written.
            jsonObject.put("houstonTransactionId", this.houstonTransactionId);
            jsonObject.put("expiresDate", this.expiresDate);
            jsonObject.put("expired", this.expired);
            jsonObject.put("autoRenewing", this.autoRenewing);
            jsonObject.put("renewalStatus", this.renewalStatus);
            jsonObject.put("trialPeriod", this.trialPeriod);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
