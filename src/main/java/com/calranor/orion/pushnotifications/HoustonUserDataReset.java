/*
 * Builds a user-data "reset" request, sent as POST, whose body is the caller's JSON string passed
 * through unchanged. hasValidData rejects a null or empty body and logs an error. The response
 * data, code and message go to OnHoustonUserDataReset.
 */
package com.calranor.orion.pushnotifications;

import java.util.HashMap;

public class HoustonUserDataReset extends HoustonUserDataBase {
    protected static final String ACTION_RESET = "reset";
    protected static final RequestType requestType = RequestType.POST;

    private final String jsonData;
    private final PushNotificationsEvents pushNotificationsEvents;

    public HoustonUserDataReset(boolean isProd, int productId, String deviceUid, String language, HashMap<String, String> accounts, String jsonData, PushNotificationsEvents pushNotificationsEvents) {
        super(ACTION_RESET, requestType, isProd, productId, deviceUid, language, accounts);
        // Not checked here, so a null or empty value can still be constructed; hasValidData is
        // where it is rejected.
        this.jsonData = jsonData;
        this.pushNotificationsEvents = pushNotificationsEvents;
    }

    @Override
    protected boolean hasValidData() {
        if (jsonData != null && !jsonData.isEmpty()) {
            return true;
        } else {
            Logger.logError("[HoustonUserDataReset] jsonData is null or empty, a private and public json field is required.");
            return false;
        }
    }

    @Override
    protected String buildRequestJson() {
        // Returned as is, with no parsing or wrapping.
        return this.jsonData;
    }

    @Override
    protected void callbackEvent(int responseCode, String responseMessage, String responseData) {
        // The argument order differs from callbackEvent: data comes first, then code and message.
        pushNotificationsEvents.OnHoustonUserDataReset(responseData, responseCode, responseMessage);
    }
}
