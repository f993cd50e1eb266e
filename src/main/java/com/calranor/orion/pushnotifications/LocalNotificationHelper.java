package com.calranor.orion.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.GregorianCalendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for scheduling, showing and cancelling local notifications. One id ties together
 * four things: the WorkManager tag, the persisted record, the PendingIntent request code and the
 * system notification id.
 */
public class LocalNotificationHelper {
    private final static Random random = new Random();

    private final static String channelId = "Orion_PushNotifications_ChannelId";

    /**
     * Remove specific scheduled notification
     *
     * @param context Current Android context
     */
    public static void cancel(Context context, int notificationId) {
        Logger.logInfo("LocalNotificationHelper: cancelAll");
        String strNotificationId = Integer.toString(notificationId);
        // Work is found through the persisted records. Anything not saved through
        // LocalPreferencesHelper cannot be cancelled by tag here.
        for (Intent notification : LocalPreferencesHelper.getNotifications(context)) {
            Bundle b = notification.getExtras();
            // A record without an id reads as "0", which only matches when notificationId is 0.
            String id = b.getString(LocalPreferencesHelper.notificationKeyId, "0");
            if (strNotificationId.equals(id)) {
                Logger.logInfo("LocalNotificationHelper: canceling notification #" + id);
                WorkManager.getInstance(context).cancelAllWorkByTag(id);
            }
        }

        // The record is cleared even if no saved notification matched. The visible notification is
        // then removed by the same integer that showNotification passed to notify.
        LocalPreferencesHelper.clearNotification(context, strNotificationId);

        NotificationManager notificationManager = getNotificationManager(context);
        if(notificationManager != null) {
            Logger.logInfo("LocalNotificationHelper: canceling UI notification: " + notificationId);
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Remove all scheduled notifications
     *
     * @param context Current Android context
     */
    public static void cancelAll(Context context) {
        Logger.logInfo("LocalNotificationHelper: cancelAll");

        // Work must be cancelled before clearAll runs, because the tags are read from the records
        // that clearAll deletes.
        for (Intent notification : LocalPreferencesHelper.getNotifications(context)) {
            Bundle b = notification.getExtras();
            String id = b.getString(LocalPreferencesHelper.notificationKeyId, "0");
            Logger.logInfo("LocalNotificationHelper: canceling alert for notification: " + id);
            WorkManager.getInstance(context).cancelAllWorkByTag(id);
        }
        LocalPreferencesHelper.clearAll(context);

        NotificationManager notificationManager = getNotificationManager(context);
        if(notificationManager != null) {
            Logger.logInfo("LocalNotificationHelper: canceling all");
            // Removes every notification this app is showing, not only the ones scheduled here.
            notificationManager.cancelAll();
        }
    }

    /**
     * Checks if the app has permissions to show notifications to user
     *
     * @param context Current Android context
     * @return true if the permissions are good, false otherwise
     */
    public static boolean checkPermissions(Context context) {
        Logger.logInfo("LocalNotificationHelper: checkPermissions");
        boolean permissions = false;
        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager != null) {
            permissions = notificationManager.areNotificationsEnabled();
        }

        Logger.logInfo("LocalNotificationHelper: permissions " + (permissions ? "Allowed" : "Not allowed"));
        return permissions;
    }

    /**
     * Create the default notification channel to be used
     *
     * @param context Current Android context
     */
    public static void createDefaultChannel(Context context) {
        // Notification channels exist only from API 26 on. Older versions rely on the builder
        // priority set in showNotification instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.logInfo("LocalNotificationHelper: createDefaultChannel skipped (for API 25 and smaller)");
            return;
        }
        Logger.logInfo("LocalNotificationHelper: createDefaultChannel (for API 26 and bigger)");

        CharSequence name = context.getString(R.string.default_channel_name);
        String description = context.getString(R.string.default_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Every notification uses this one fixed channel id, so creating it again on each show
        // re-registers the same channel.
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setShowBadge(true);

        NotificationManager notificationManager = getNotificationManager(context);
        if(notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Gets a reference to the notification manager system service
     */
    public static NotificationManager getNotificationManager(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) {
            Logger.logError("LocalNotificationHelper: Failed to getSystemService NOTIFICATION_SERVICE");
        }
        return notificationManager;
    }

    /**
     * Schedule a notification using WorkManager API
     *
     * @param context Current Android context
     * @param tapIntent The intent to be used when triggering the notification.
     * @param title Local notification title
     * @param message Local notification body text
     * @param unixMsTime The unix time (in milliseconds format) of when the event should be triggered
     * @return The id for the created notification
     */
    public static int scheduleNotificationWithUnixTime(Context context,
                                                Intent tapIntent,
                                                String title,
                                                String message,
                                                long unixMsTime,
                                                String payload) {
        Logger.logInfo("LocalNotificationHelper: scheduleNotificationWithUnixTime: " + unixMsTime);

        // Math.abs leaves Integer.MIN_VALUE negative, so in that one case the id is negative. It
        // still round-trips through Integer.toString and parseInt.
        int notificationId = Math.abs(random.nextInt());
        String strNotificationId = Integer.toString(notificationId);

        if (Logger.isEnableDebug()) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(unixMsTime);
            Logger.logInfo("LocalNotificationHelper: Scheduling, nid: " + notificationId + ", time:" + calendar.getTime());
        }

        // The full notification content travels in these extras and is persisted below. The worker
        // receives only the id as input data.
        Intent notificationIntent = new Intent(context, OrionNotificationBroadcastReceiver.class);
        notificationIntent.putExtra(LocalPreferencesHelper.notificationKeyIntent, tapIntent);
        notificationIntent.putExtra(LocalPreferencesHelper.notificationKeyTime, unixMsTime);
        notificationIntent.putExtra(LocalPreferencesHelper.notificationKeyTitle, title);
        notificationIntent.putExtra(LocalPreferencesHelper.notificationKeyContent, message);
        notificationIntent.putExtra(LocalPreferencesHelper.notificationKeyId, strNotificationId);
        notificationIntent.putExtra(LocalPreferencesHelper.notificationKeyLocalFlag, true);
        notificationIntent.putExtra(LocalPreferencesHelper.notificationKeyLocalPayload, payload);

        Data.Builder data = new Data.Builder().
                putString(LocalPreferencesHelper.notificationKeyId, strNotificationId);

        // The tag is the id string, so cancel and cancelAll can reach this work through
        // cancelAllWorkByTag. The delay is the time left until unixMsTime, none if it has passed.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInitialDelay(Math.max(0, unixMsTime - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                .addTag(strNotificationId)
                .setInputData(data.build())
                .build();
        // Saved before enqueuing, so work that runs at once finds it. The id is the only link
        // between this record and the work tag.
        LocalPreferencesHelper.saveNotification(context, strNotificationId, notificationIntent);
        WorkManager.getInstance(context).enqueue(workRequest);

        return notificationId;
    }

    public static void showLocalNotification(Context context, Intent tapIntent, Bundle extras) {
        Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: preparing to show a local notification");

        // These flags are written into the caller's bundle, so the caller sees them too. They are
        // stored as strings, not booleans.
        extras.putString(LocalPreferencesHelper.notificationCenterFlag, "true");
        extras.putString(LocalPreferencesHelper.notificationProcessedFlag, "false");

        // Works on a copy, so the added flags and extras do not change the caller's tapIntent.
        Intent alreadyProcessedIntent = new Intent(tapIntent);

        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        alreadyProcessedIntent.addFlags(flags);
        alreadyProcessedIntent.putExtras(extras);
        Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: new tap intent: " + alreadyProcessedIntent);

        showNotification(context,
                alreadyProcessedIntent, 
                extras.getString(LocalPreferencesHelper.notificationKeyTitle, ""),
                extras.getString(LocalPreferencesHelper.notificationKeyContent, ""),
                extras.getString(LocalPreferencesHelper.notificationKeyId, "0"));
        // Once the notification is shown, its record is dropped. It then no longer counts as
        // pending, and cancel finds no work to cancel for it.
        LocalPreferencesHelper.clearNotification(context, extras.getString(LocalPreferencesHelper.notificationKeyId, "0"));
    }

    /**
     * Show the notification to the user
     *
     * @param context   Current Android context
     * @param tapIntent Action to be performed when user taps on the notification
     * @param title     Title of the notification
     * @param message   Content of the notification
     * @param strNotificationId Id of the notification
     */
    public static void showNotification(Context context, Intent tapIntent, String title, String message,
                                 String strNotificationId) {
        Logger.logInfo("LocalNotificationHelper: showNotification, nid: " + strNotificationId);
        final NotificationManager manager = getNotificationManager(context);
        if(manager == null) {
            Logger.logError("LocalNotificationHelper: Failed to display notification #" + strNotificationId);
            return;
        }

        Resources resources = context.getResources();
        // getIdentifier returns 0 when the drawable does not exist. For the large icon,
        // decodeResource then yields null and the large icon is left out.
        int smallIconId = resources.getIdentifier("ic_notification_small", "drawable", context.getPackageName());
        int bigIconId = resources.getIdentifier("ic_notification_large", "drawable", context.getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(resources, bigIconId);

        boolean autoCancel = true;
        int defaults = Notification.DEFAULT_SOUND;

        Logger.logInfo("LocalNotificationHelper: creating builder");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(autoCancel)
                .setDefaults(defaults)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }

        // On API 26+ the channel importance controls how the notification is presented; below
        // that, builder priority does. The channel is created on each call so it exists even if
        // createDefaultChannel was never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.logInfo("LocalNotificationHelper: creating channel (for API 26 and bigger)");
            createDefaultChannel(context);
        } else {
            Logger.logInfo("LocalNotificationHelper: setting priority (for API 25 and smaller)");
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Throws NumberFormatException for a non-numeric id. Using the id as the request code
        // keeps each local notification's PendingIntent distinct; pushes all share the id "0", so
        // FLAG_UPDATE_CURRENT gives the PendingIntent the latest push's extras.
        int resultRequestCode = Integer.parseInt(strNotificationId);
        // FLAG_IMMUTABLE stops the tap intent from being filled in later. Android 12 and later
        // require every PendingIntent to state its mutability.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, resultRequestCode, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);

        Logger.logInfo("LocalNotificationHelper: notify");
        manager.notify(resultRequestCode, builder.build());
    }
}
