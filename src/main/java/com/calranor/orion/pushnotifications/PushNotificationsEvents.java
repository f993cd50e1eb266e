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
     * @param federatedId federated id of the registered device, empty on error
     * @param status registration status, or the error kind
     * @param message response message, or the error message
     */
    void OnHoustonRegistrationFinished(final String federatedId, final String status, final String message);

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
     * @param responseData
     * @param responseCode
     * @param responseMessage
     */
    void OnHoustonUserDataSet(final String responseData, final int responseCode, final String responseMessage);

    /**
     * Called when User Data is Get.
     *
     * @param responseData
     * @param responseCode
     * @param responseMessage
     */
    void OnHoustonUserDataGet(final String responseData, final int responseCode, final String responseMessage);

    /**
     * Called when User Segments are Get.
     *
     * @param responseData
     * @param responseCode
     * @param responseMessage
     */
    void OnHoustonUserSegmentsGet(final String responseData, final int responseCode, final String responseMessage);

    /**
     * Called when User Data is Reset.
     *
     * @param responseData
     * @param responseCode
     * @param responseMessage
     */
    void OnHoustonUserDataReset(final String responseData, final int responseCode, final String responseMessage);
}
