package com.calranor.orion.pushnotifications;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Run by WorkManager when a local notification scheduled by {@link LocalNotificationHelper} is due.
 * Its input holds only the notification id; the notification itself is read back from
 * {@link LocalPreferencesHelper} and handed to {@link OrionNotificationBroadcastReceiver}, which shows it.
 */
public class LocalNotificationWorker extends Worker {
    public LocalNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String id = getInputData().getString(LocalPreferencesHelper.notificationKeyId);
        Logger.logInfo("LocalNotificationWorker: doWork, nid: " + id);
        for (Intent notification : LocalPreferencesHelper.getNotifications(context)) {
            if (notification.getExtras().getString(LocalPreferencesHelper.notificationKeyId, "0").equals(id)) {
                // The saved intent is rebuilt with another target class, so it is handed to the
                // receiver directly rather than broadcast.
                OrionNotificationBroadcastReceiver.getInstance().onReceive(context, notification);
                return Result.success();
            }
        }
        Logger.logWarning("LocalNotificationWorker: no saved notification #" + id);
        return Result.failure();
    }
}
