/*
 * Builds a "segments" GET request that carries no parameters or body and always reports itself
 * valid. The only request-specific behaviour is the callback, which passes the response data, code
 * and message to OnHoustonUserSegmentsGet.
 */
package com.calranor.orion.pushnotifications;

import java.util.HashMap;

public class HoustonUserSegmentsGet extends HoustonUserDataBase  {
    protected static final String ACTION_SEGMENTS = "segments";
    protected static final RequestType requestType = RequestType.GET;

    private final PushNotificationsEvents pushNotificationsEvents;

    public HoustonUserSegmentsGet(boolean isProd, int productId, String deviceUid, String language, HashMap<String, String> accounts, PushNotificationsEvents pushNotificationsEvents) {
        super(ACTION_SEGMENTS, requestType, isProd, productId, deviceUid, language, accounts);
        this.pushNotificationsEvents = pushNotificationsEvents;
    }

    @Override
    protected boolean hasValidData() {
        // No caller input exists to check, so the request is always valid.
        return true;
    }

    @Override
    protected String buildRequestJson() {
        // Empty text means nothing beyond the values given to the constructor is added.
        return "";
    }

    @Override
    protected void callbackEvent(int responseCode, String responseMessage, String responseData) {
        pushNotificationsEvents.OnHoustonUserSegmentsGet(responseData, responseCode, responseMessage);
    }
}
