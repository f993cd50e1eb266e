/*
 * Builds a user-data "get" request, sent as GET, whose only parameter is an optional user id. The
 * constructor passes the action and request type to the base class, and the overrides supply
 * validity, the request text and the callback that passes the response to OnHoustonUserDataGet.
 */
package com.calranor.orion.pushnotifications;

import java.util.HashMap;
import java.util.Locale;

public class HoustonUserDataGet extends HoustonUserDataBase  {
    protected static final String ACTION_GET = "get";
    protected static final RequestType requestType = RequestType.GET;

    /**
     * Template for the user id fragment; userId "42" gives "&userId=42".
     */
    private static final String getRequestParams = "&userId=%s";

    private final String userId;
    private final PushNotificationsEvents pushNotificationsEvents;

    public HoustonUserDataGet(boolean isProd, int productId, String deviceUid, String language, HashMap<String, String> accounts, String userId, PushNotificationsEvents pushNotificationsEvents) {
        super(ACTION_GET, requestType, isProd, productId, deviceUid, language, accounts);
        // Null is stored as "", so buildRequestJson can call isEmpty safely and then sends no
        // parameter.
        this.userId = userId == null ? "" : userId;
        this.pushNotificationsEvents = pushNotificationsEvents;
    }

    @Override
    protected boolean hasValidData() {
        // Always valid, since an empty user id is allowed.
        return true;
    }

    @Override
    protected String buildRequestJson() {
        // Locale.US keeps the formatted text the same whatever the device locale is.
        return userId.isEmpty() ? "" : String.format(Locale.US, getRequestParams, userId);
    }

    @Override
    protected void callbackEvent(int responseCode, String responseMessage, String responseData) {
        pushNotificationsEvents.OnHoustonUserDataGet(responseData, responseCode, responseMessage);
    }
}
