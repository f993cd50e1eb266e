/*
 * Builds a user-data "set" request, sent as POST, carrying the caller's JSON string as its body
 * without change. Only a non-null, non-empty string counts as valid, and an invalid one is logged.
 * Response data, code and message are forwarded to OnHoustonUserDataSet.
 */
package com.calranor.orion.pushnotifications;

import java.util.HashMap;

public class HoustonUserDataSet extends HoustonUserDataBase {
    protected static final String ACTION_SET = "set";
    protected static final RequestType requestType = RequestType.POST;

    private final String jsonData;
    private final PushNotificationsEvents pushNotificationsEvents;

    public HoustonUserDataSet(boolean isProd, int productId, String deviceUid, String language, HashMap<String, String> accounts, String jsonData, PushNotificationsEvents pushNotificationsEvents) {
        super(ACTION_SET, requestType, isProd, productId, deviceUid, language, accounts);
        // Stored unchecked; hasValidData decides later whether it is usable.
        this.jsonData = jsonData;
        this.pushNotificationsEvents = pushNotificationsEvents;
    }

    @Override
    protected boolean hasValidData() {
        if (jsonData != null && !jsonData.isEmpty()) {
            return true;
        } else {
            Logger.logError("[HoustonUserDataSet] Invalid or missing 'jsonData'.");
            return false;
        }
    }

    @Override
    protected String buildRequestJson() {
        // The same string that hasValidData checked is sent, with no parsing or wrapping.
        return this.jsonData;
    }

    @Override
    protected void callbackEvent(int responseCode, String responseMessage, String responseData) {
        // The data comes first here, while callbackEvent receives the code first.
        pushNotificationsEvents.OnHoustonUserDataSet(responseData, responseCode, responseMessage);
    }
}
