/*
 * Turns notification broadcasts, from scheduled local alarms or from OrionFirebaseService, into a
 * callback on OrionNotificationManager, a shown local notification, or both. It logs every extra,
 * then takes the first matching path. With the notification-center flag set, the intent goes
 * straight to the manager. Otherwise it needs a tap intent, taken from the extras or built from
 * the package's launch intent. In the foreground, the manager's two settings separately decide the
 * callback and the display. In the background, it always shows the notification and defers the
 * callback.
 */
package com.calranor.orion.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The {@code OrionNotificationBroadcastReceiver} class handles broadcast notifications.
 * Generally, broadcast notifications are emitted by scheduled local notifications. However,
 * {@code com.calranor.orion.pushnotifications.OrionFirebaseService} also sends them for incoming Firebase push notifications.
 */
public class OrionNotificationBroadcastReceiver extends BroadcastReceiver
{
    /**
     * The singleton instance of this class.
     */
    private static final OrionNotificationBroadcastReceiver shared = new OrionNotificationBroadcastReceiver();

    /**
     * Returns the shared broadcast receiver singleton instance.
     * @return OrionNotificationBroadcastReceiver
     */
    public static OrionNotificationBroadcastReceiver getInstance()
    {
        // The instance is created once when the class loads and is never replaced.
        return shared;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive");
        // A null intent and an intent without extras both lead to the warning at the end.
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Data: Key: " + key + " Value: " + bundle.get(key));
            }
            OrionNotificationManager notificationManager = OrionNotificationManager.getInstance();
            // Without a manager nothing is shown or raised; the broadcast is only logged.
            if (notificationManager == null) {
                Logger.logError("OrionNotificationBroadcastReceiver.onReceive: Can't obtain OrionNotificationManager instance");
                return;
            }
            // The foreground state and both settings are read once, before branching, and are used
            // only on the regular-notification path.
            boolean applicationInForeground = OrionApplicationHelper.isApplicationRunningInForeground(context);
            boolean shouldShowNotificationsInForeground = notificationManager.getShowNotificationsInForeground();
            boolean shouldTriggerCallback = notificationManager.getTriggerForegroundNotificationsCallback();
            Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: foreground: " + applicationInForeground + ", show: " + shouldShowNotificationsInForeground + ", trigger: " + shouldTriggerCallback);
            // The flag is compared as the string "true". The empty default makes a missing flag
            // count as a regular notification.
            if (bundle.getString(LocalPreferencesHelper.notificationCenterFlag, "").equals("true")) {
                // notification received from the notification center
                Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: the app is started via notification");
                notificationManager.checkAppWasOpenedViaNotification(intent);
            } else {
                // regular notifications
                Intent tapIntent = (Intent) bundle.get(LocalPreferencesHelper.notificationKeyIntent);
                // The tap intent is removed from the local bundle, so the later putExtras calls
                // and showLocalNotification receive the data without that intent inside it.
                bundle.remove(LocalPreferencesHelper.notificationKeyIntent);
                if (tapIntent == null) {
                    // Fallback launcher intent for this app. The remaining extras are copied in,
                    // so a tap still carries the notification data.
                    tapIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Adding tap intent from context for package:" + context.getPackageName());
                    if (tapIntent != null) {
                        tapIntent.putExtras(bundle);
                    }
                }
                // If the package has no launch intent, nothing is shown and no callback is raised.
                if (tapIntent == null) {
                    Logger.logError("OrionNotificationBroadcastReceiver.onReceive: tapIntent is null");
                    return;
                } else {
                    if (applicationInForeground) {
                        // Only OrionFirebaseService sets this flag. Local alarms take the else
                        // branch and are marked as received in the foreground.
                        if (bundle.getString(LocalPreferencesHelper.receivedPushSignalInForegroundFlag, "").equals("true")) {
                            // push signal received
                            Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: push signal received (foreground)");
                        } else {
                            // alarm signal received in foreground
                            Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: alarm signal received (foreground)");
                            bundle.putString(LocalPreferencesHelper.receivedLocalSignalInForegroundFlag, "true");
                            // Extras are copied again because the tap intent was built before this
                            // flag was added. A tap intent taken from the extras gets the bundle
                            // only here.
                            tapIntent.putExtras(bundle);
                        }
                        // if the app is in the foreground trigger the callback only if requested
                        if (shouldTriggerCallback) {
                            Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Callback (foreground) - raise");
                            // The callback receives the tap intent, not the broadcast intent, so
                            // it sees the flags added above.
                            notificationManager.checkAppWasOpenedViaNotification(tapIntent);
                        } else {
                            Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Callback (foreground) - skip");
                        }
                        // show local notification (alert, banner in foreground) if requested
                        if (shouldShowNotificationsInForeground) {
                            Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Local notification (foreground) - show");
                            LocalNotificationHelper.showLocalNotification(context, tapIntent, bundle);
                        } else {
                            Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Local notification (foreground) - skip");
                        }
                    } else {
                        // if the app is in the background show local notification and do not trigger callback at this stage
                        Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Local notification (background) - show)");
                        // Background signals always set this flag. A push arriving here is marked
                        // as a local background signal as well.
                        bundle.putString(LocalPreferencesHelper.receivedLocalSignalInBackgroundFlag, "true");
                        tapIntent.putExtras(bundle);
                        // The notification is shown whatever the foreground setting says.
                        LocalNotificationHelper.showLocalNotification(context, tapIntent, bundle);
                    }
                }
            }
        } else {
            Logger.logWarning("OrionNotificationBroadcastReceiver.onReceive: Received an intent without extras data");
        }
    }
}
