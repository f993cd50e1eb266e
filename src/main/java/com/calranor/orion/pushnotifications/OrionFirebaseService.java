/*
 * Forwards incoming Firebase messages to OrionNotificationBroadcastReceiver as a broadcast intent
 * whose extras are the message's data entries. A message with a notification section, or a data
 * message whose "origin" is "helpshift", gets title, content and flag extras before it is sent.
 * Any other data-only message is logged and dropped. New tokens are only logged.
 */
package com.calranor.orion.pushnotifications;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The {@code OrionFirebaseService} class extends {@code com.google.firebase.messaging.FirebaseMessagingService} to handle Firebase push notifications.
 * Messages with a notification section and Helpshift data messages are forwarded to
 * {@code com.calranor.orion.pushnotifications.OrionNotificationBroadcastReceiver}; other data only messages are ignored.
 */
public class OrionFirebaseService extends FirebaseMessagingService
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.logInfo("OrionFirebaseService: onCreate");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Logger.logInfo("OrionFirebaseService.onMessageReceived: Incoming Firebase push notification from " + remoteMessage.getFrom());
        Context context = getApplicationContext();
        // Explicit intent aimed at the receiver class, so the broadcast reaches that receiver
        // directly.
        Intent intent = new Intent(context, OrionNotificationBroadcastReceiver.class);
        Map<String, String> data = remoteMessage.getData();
        // Every data entry is copied first, so both branches below forward the full payload
        // alongside the extras they add.
        for (String key : data.keySet()) {
            String value = data.get(key);
            intent.putExtra(key, value);
            Logger.logInfo("OrionFirebaseService.onMessageReceived: Data: Key: " + key + " Value: " + value);
        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            // The id is fixed at "0" for every forwarded push.
            intent.putExtra(LocalPreferencesHelper.notificationKeyId, "0");
            intent.putExtra(LocalPreferencesHelper.notificationKeyTitle, notification.getTitle());
            intent.putExtra(LocalPreferencesHelper.notificationKeyContent, notification.getBody());
            // The payload comes from the data map under RemoteNotificationPayloadKey, or an empty
            // string if that key is absent.
            intent.putExtra(LocalPreferencesHelper.notificationKeyLocalPayload, data.getOrDefault(LocalPreferencesHelper.RemoteNotificationPayloadKey, ""));
            // This flag tells the receiver the signal is a push, so it does not mark it as a local
            // alarm when the app is in the foreground.
            intent.putExtra(LocalPreferencesHelper.receivedPushSignalInForegroundFlag, "true");
            context.sendBroadcast(intent);
        } else if (data.containsKey("origin") && data.get("origin").equals("helpshift")) {
            intent.putExtra(LocalPreferencesHelper.notificationKeyId, "0");
            // The title is the origin value itself, which this branch has already matched as
            // "helpshift".
            intent.putExtra(LocalPreferencesHelper.notificationKeyTitle, data.get("origin"));
            intent.putExtra(LocalPreferencesHelper.notificationKeyContent, data.get("alert"));
            intent.putExtra(LocalPreferencesHelper.RemoteNotificationRemoteFlagKey, "true");
            intent.putExtra(LocalPreferencesHelper.receivedPushSignalInForegroundFlag, "true");
            context.sendBroadcast(intent);
        } else {
            Logger.logWarning("OrionFirebaseService.onMessageReceived: received data only notification from Firebase");
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is neither stored nor sent anywhere here.
        Logger.logInfo("Refreshed token received");
    }
}
