package com.calranor.orion.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Class that helps serializing and persisting local notifications in SharedPreferences
public class LocalPreferencesHelper {
    /**
     * Each notification is stored in its own preferences file, named with this prefix plus the id.
     * The ids are kept in a separate index file so that all records can be listed.
     */
    private static final String notificationStorageFileName = "Orion_PushNotification";
    private static final String notificationStorageKey = "Orion_PushNotification_Key";
    private static final String notificationIdsStorageFileName = "Orion_PushNotificationIds";
    private static final String notificationIdsStorageKey = "Orion_PushNotificationIds_Key";
    
    public static final String notificationKeyIntent = "mx_tapIntent";
    public static final String notificationKeyTime = "mx_time";
    public static final String notificationKeyTitle = "mx_title";
    public static final String notificationKeyContent = "mx_content";
    public static final String notificationKeyId = "mx_notificationId";
    public static final String notificationKeyLocalPayload = "mx_payload";
    public static final String notificationKeyLocalFlag = "mx_local";
    public static final String RemoteNotificationPayloadKey = "custom";
    public static final String RemoteNotificationHoustonNotificationIdKey = "mx_id";
    public static final String RemoteHoustonJobExecutionIdKey = "mx_job_execution_id";
    public static final String RemoteNotificationHoustonTemplateIdKey = "mx_template";
    public static final String RemoteNotificationRemoteFlagKey = "mx_remote";
    public static final String notificationCenterFlag = "mx_received_from_notification_center";
    public static final String notificationProcessedFlag = "mx_processed";
    public static final String receivedPushSignalInForegroundFlag = "mx_received_in_foreground_push";
    public static final String receivedLocalSignalInForegroundFlag = "mx_received_in_foreground_local";
    public static final String receivedLocalSignalInBackgroundFlag = "mx_received_in_background_local";

    /**
     * Saves a notification (serialized as Intent extras) in the SharedPreferences of the plugin.
     * Each notification is uniquely identified by its Id
     *  @param context Current Android context
     * @param intent Current Notification information as an intent
     */
    public static void saveNotification(Context context, String notificationId, Intent intent) {
        Logger.logInfo("LocalPreferencesHelper: saveNotification #" + notificationId);
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(notificationStorageFileName + notificationId, Context.MODE_PRIVATE);
            // clear() drops any earlier record saved under the same id, so saving twice keeps only
            // the latest intent.
            SharedPreferences.Editor editor = sharedPreferences.edit().clear();
            editor.putString(notificationStorageKey, serializeNotificationIntent(intent));
            editor.apply();

            sharedPreferences = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            // The set returned by getStringSet must not be modified in place, hence the copy
            // before adding.
            Set<String> notificationIds = new HashSet<>(sharedPreferences.getStringSet(notificationIdsStorageKey, new HashSet<>()));
            notificationIds.add(notificationId);
            // The index file holds only this one key, so clearing it before writing loses nothing.
            editor = sharedPreferences.edit().clear();
            editor.putStringSet(notificationIdsStorageKey, notificationIds);
            editor.apply();
        } catch (Exception e) {
            Logger.logError("LocalPreferencesHelper: saveNotification: Cannot read/write shared preferences.");
            e.printStackTrace();
        }
    }

    /**
     * Deletes all saved notifications in the SharedPreferences of the plugin.
     *
     * @param context Current Android context
     */
    public static void clearAll(Context context) {
        Logger.logInfo("LocalPreferencesHelper: clearAll");
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            Set<String> notificationIds = new HashSet<>(sharedPreferences.getStringSet(notificationIdsStorageKey, new HashSet<>()));
            // Iterates over a copy, so clearNotification rewriting the index inside the loop does
            // not disturb the iteration.
            for (String id : notificationIds) {
                context.getSharedPreferences(notificationStorageFileName + id, Context.MODE_PRIVATE);
                clearNotification(context, id);
            }
        }
        catch (Exception e) {
            Logger.logError("LocalPreferencesHelper: clearAll: Cannot read/write shared preferences.");
            e.printStackTrace();
        }
    }

    /**
     * Deletes a particular persisted notification
     *
     * @param context Current Android context
     * @param notificationId Notification to be deleted
     */
    public static void clearNotification(Context context, String notificationId) {
        Logger.logInfo("LocalPreferencesHelper: clearNotification: " + notificationId);
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(notificationStorageFileName + notificationId, Context.MODE_PRIVATE);
            // Clearing an id that was never saved only empties an empty file and removes nothing
            // from the index.
            sharedPreferences.edit().clear().apply();

            sharedPreferences = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            Set<String> notificationIds = new HashSet<>(sharedPreferences.getStringSet(notificationIdsStorageKey, new HashSet<>()));
            notificationIds.remove(notificationId);
            SharedPreferences.Editor editor = sharedPreferences.edit().clear();
            editor.putStringSet(notificationIdsStorageKey, notificationIds);
            editor.apply();
        }
        catch (Exception e) {
            Logger.logError("LocalPreferencesHelper: clearNotification: Cannot read/write shared preferences.");
            e.printStackTrace();
        }
    }

    /**
     * Gets a list of all saved notifications, each one as an intent
     *
     * @param context Current Android context
     * @return A list of intents representing each one a saved & unexecuted local notification
     */
    public static List<Intent> getNotifications(Context context) {
        Logger.logInfo("LocalPreferencesHelper: getNotifications");
        List<Intent> notifications = new ArrayList<>();
        List<String> notificationToDelete = new ArrayList<>();

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            Set<String> notificationIds = new HashSet<>(sharedPreferences.getStringSet(notificationIdsStorageKey, new HashSet<>()));
            for (String id : notificationIds) {
                Logger.logInfo("LocalPreferencesHelper: reading notification #" + id);
                String data = context.getSharedPreferences(notificationStorageFileName + id, Context.MODE_PRIVATE).getString(notificationStorageKey, "");
                Logger.logInfo("LocalPreferencesHelper: " + data);
                // A missing record reads as "". Anything of length 1 or less is treated as gone
                // and removed from the index after the loop.
                if (data.length() > 1) {
                    // A record that fails to decode is removed like a missing one.
                    try {
                        notifications.add(deserializeNotificationIntent(context, data));
                    } catch (Exception e) {
                        Logger.logError("LocalPreferencesHelper: cannot read notification #" + id);
                        notificationToDelete.add(id);
                    }
                }
                else {
                    notificationToDelete.add(id);
                }
            }

            // some notifications did not exist anymore; we'll delete them.
            for(String id : notificationToDelete) {
                clearNotification(context, id);
            }
        }
        catch (Exception e) {
            Logger.logError("LocalPreferencesHelper: getNotifications: Cannot read/write shared preferences.");
            e.printStackTrace();
        }

        return notifications;
    }

    /**
     * Serialize an Intent data as a String (Base64-encoded) to be persisted in SharedPreferences
     *
     * @param notification Notification information as an intent
     * @return Serialized notification object
     */
    private static String serializeNotificationIntent(Intent notification) {
        // Only the extras are stored, not the intent's action or component. An intent without
        // extras throws here, and saveNotification catches it.
        Bundle b = notification.getExtras();
        Parcel p = Parcel.obtain();
        b.writeToParcel(p, 0);
        byte[] bytes = p.marshall();
        p.recycle();
        // DEFAULT encoding inserts line breaks; deserializeNotificationIntent decodes with the
        // same flag.
        return Base64.encodeToString(bytes, 0, bytes.length, Base64.DEFAULT);
    }

    /**
     * Deserializes a string from SharedPreferences into an Intent object of a Notification
     *
     * @param context Current Android context
     * @return Notification object
     */
    private static Intent deserializeNotificationIntent(Context context, String data) {
        Bundle bundle = new Bundle();
        Parcel parcel = Parcel.obtain();
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end of the data, so it must be reset before
        // the bundle can read anything.
        parcel.setDataPosition(0);
        bundle.readFromParcel(parcel);
        parcel.recycle();
        // The rebuilt intent always targets OrionNotificationManager, whatever the saved intent
        // pointed at. cancel and cancelAll read only its extras.
        Intent intent = new Intent(context, OrionNotificationManager.class);
        intent.putExtras(bundle);
        return intent;
    }
}
