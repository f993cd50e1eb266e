package com.calranor.orion.pushnotifications;

/**
 * Implementation of the Push Notifications Events.
 */
public interface PushNotificationsEvents {

    /**
     * Calls back with the results of remote registration to FCM
     * If registration is successful, token is provided and error message is empty
     * Otherwise the token is empty and error message contains the error.
     *
     * @param token device token
     * @param errorMessage error message
     */
    void OnRemoteRegistrationFinished(final String token, final String errorMessage);

    /**
     * Calls back with the results of Houston Device registration
     *
     * @param responseCode response code
     * @param error error message
     * @param responseData response data
     */
    void OnHoustonRegistrationFinished(final String responseCode, final String error, final String responseData);

    /**
     * Called when a local or push notification is received.
     *
     * The payload loaded from the local or remote push provider.
     *
     * @param payload
     * @param isRemote
     * @param isForeground
     * @param houstonNID
     * @param houstonTID
     * @param houstonJID
     */
    void OnNotificationReceived(final String payload, final Boolean isRemote, final Boolean isForeground, final String houstonNID, final String houstonTID, final String houstonJID);

    /**
     * Called when User Data is Set.
     *
     * @param error
     * @param responseCode
     * @param responseData
     */
    void OnHoustonUserDataSet(final String error, final int responseCode, final String responseData);

    /**
     * Called when User Data is Get.
     *
     * @param error
     * @param responseCode
     * @param responseData
     */
    void OnHoustonUserDataGet(final String error, final int responseCode, final String responseData);

    /**
     * Called when User Segments are Get.
     *
     * @param error
     * @param responseCode
     * @param responseData
     */
    void OnHoustonUserSegmentsGet(final String error, final int responseCode, final String responseData);

    /**
     * Called when User Data is Reset.
     *
     * @param error
     * @param responseCode
     * @param responseData
     */
    void OnHoustonUserDataReset(final String error, final int responseCode, final String responseData);
}
