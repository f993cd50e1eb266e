package com.calranor.orion.pushnotifications;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is the entry point of the Orion Push Notifications Library.<br>
 * <br>
 * It provides the following features:
 * <li>A - Remote notifications registration on a Firebase Project</li>
 * <li>B - Local notifications</li>
 * <li>C - Registration on Houston for remote notifications</li>
 * <ol>
 * The order as followed:
 * <li>0 - Check if notification permission is granted.</li>
 * <li>1 - Call {@link #initialize(Activity, PushNotificationsEvents)} to set up the library.</li>
 * <li>2 - You will have to implement the {@link PushNotificationsEvents} class
 * and provide an instance of it as a parameter in some of the following
 * calls.</li>
 * <li>3 - (Optional) call
 * {@link #registerForRemoteNotifications(PushNotificationsEvents)} and/or
 * {@link #registerForHoustonNotifications(boolean, int, String, String, String, PushNotificationsEvents)}.</li>
 * <li>4 - Use the local push notification functions to schedule notifications</li>
 * </ol>
 */
public class OrionNotificationManager {
    /**
     * Returned by getToken and stored as deviceToken after a failed fetch. It is also passed as
     * the error argument on success, so handlers read an empty error string as "the token request
     * succeeded".
     */
    private final static String emptyToken = "";
    /**
     * Set only by initialize. The FCM callback in requestDeviceToken calls it without a null
     * check, so initialize must run before any token request completes.
     */
    private static PushNotificationsEvents pushNotificationsEvents;

    private static final OrionNotificationManager shared = new OrionNotificationManager();
    /**
     * Shared by every caller; enableDebug and setTimeout change its settings for the whole
     * process.
     */
    private static final HoustonManagerV2 houston = new HoustonManagerV2();

    /**
     * Null until the first fetch or setToken, and empty after a failed fetch. getToken treats both
     * as having no token.
     */
    private static String deviceToken = null;
    /**
     * Filled by initialize. The activity supplies the class that local notification intents target
     * and is used for permission requests and the settings screen. The context is its application
     * context.
     */
    public static Activity launchingActivity = null;
    public static Context launchingContext = null;
    private static boolean showNotificationsInForeground = false;
    private static boolean triggerForegroundNotificationsCallback = false;
    /**
     * Single thread, so the Houston user data tasks run one at a time in submission order. A task
     * from setUserData followed by one from getUserData starts only after the earlier task's run()
     * returns.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set at the end of initialize and never reset. Until then checkAppWasOpenedViaNotification
     * ignores intents.
     */
    private static boolean isInitialized = false;

    private OrionNotificationManager() {
        Logger.logInfo("OrionNotificationManager()");
    }

    /**
     * Gives access to this Singleton
     *
     * @return The instance of the {@link OrionNotificationManager} class
     */
    public static OrionNotificationManager getInstance() {
        return shared;
    }

    /**
     * Enable DEBUG logs.
     *
     * @param enable should enable
     */
    public static void enableDebug(boolean enable) {
        Logger.setEnableDebug(enable);
        houston.enableDebug(enable);
        Logger.logInfo("Debug logs for OrionNotificationManager are enabled");
    }

    /**
     * Returns true when the {@link #initialize(Activity, PushNotificationsEvents)} function was called.
     *
     * @return true when the call to the initialize function was received
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Get the cached push notification device token. When no token is cached yet, a new token
     * is requested from FCM and an empty string is returned; the token is delivered through
     * {@link PushNotificationsEvents#OnRemoteRegistrationFinished(String, String)}.
     *
     * @return the cached device token, or an empty string
     */
    public String getToken() {
        // Empty counts as missing because a failed fetch stores emptyToken. The method returns at
        // once; the new token arrives later through OnRemoteRegistrationFinished, so callers use
        // that callback or call again.
        if (deviceToken == null || deviceToken.isEmpty()){
            Logger.logWarning("getToken: No Cached APN Token. Requesting FCM. Try again later.");
            requestDeviceToken();
            return emptyToken;
        }
        Logger.logInfo("getToken: Token = " + deviceToken);
        return deviceToken;
    }

    /**
     * User setter, allow to use a restored token
     *
     * @param newToken restored device token
     */
    public void setToken(String newToken) {
        // No validation. A null or empty value makes the next getToken start a new FCM request.
        Logger.logInfo("setToken: new token = " + newToken);
        deviceToken = newToken;
    }

    public void enableForegroundNotificationsCallback(boolean shouldTriggerForegroundNotificationsCallback) {
        Logger.logInfo("enableForegroundNotificationsCallback(boolean) : "
                + shouldTriggerForegroundNotificationsCallback);
        triggerForegroundNotificationsCallback = shouldTriggerForegroundNotificationsCallback;
    }

    public boolean getTriggerForegroundNotificationsCallback() {
        Logger.logInfo("getTriggerForegroundNotificationsCallback()");
        return triggerForegroundNotificationsCallback;
    }

    public void enableNotificationsInForeground(boolean shouldShowNotificationsInForeground) {
        Logger.logInfo("enableNotificationsInForeground(boolean) : " + shouldShowNotificationsInForeground);
        showNotificationsInForeground = shouldShowNotificationsInForeground;
    }

    public boolean getShowNotificationsInForeground() {
        Logger.logInfo("getShowNotificationsInForeground()");
        return showNotificationsInForeground;
    }

    /**
     * Sets the timeout used by the Houston requests.
     *
     * @param timeoutSeconds is the timeout in seconds passed to the Houston manager
     */
    public void setTimeout(int timeoutSeconds) {
        Logger.logInfo("setTimeout(int)");
        HoustonManagerV2.setTimeout(timeoutSeconds);
    }

    // ------------------------------------------------Initialization------------------------------------------------

    /**
     * Should be called prior to every call to the plugin.<br>
     * <br>
     * When the final user clicks on a notification, the developer should call
     * {@link #checkAppWasOpenedViaNotification(Intent)} with the received intent.
     * This method will call {@link PushNotificationsEvents#OnNotificationReceived(String, Boolean, Boolean, String, String, String)}
     * on the handler given to this method.
     *
     * @param launchingActivity       the launching activity of the application
     * @param pushNotificationsEvents push notification event handler
     */
    public void initialize(Activity launchingActivity, final PushNotificationsEvents pushNotificationsEvents) {
        Logger.logInfo("initialize(Activity)");
        launchingContext = launchingActivity.getApplicationContext();
        OrionNotificationManager.launchingActivity = launchingActivity;
        OrionNotificationManager.pushNotificationsEvents = pushNotificationsEvents;

        // Only logs: initialization continues and isInitialized still becomes true.
        if (launchingContext == null) {
            Logger.logError("Orion Notification Manager Initialization error: Context is not set!");
        }
        houston.initialize(launchingActivity);
        isInitialized = true;
        Logger.logInfo("initialize(Activity) successful!");
        // isInitialized is already true here, so the intent that launched the activity is not
        // dropped by the initialization check. This is how a tap that cold-started the app reaches
        // the handler.
        checkAppWasOpenedViaNotification(launchingActivity);
    }

    // ------------------------------------------------Registration------------------------------------------------

    /**
     * Asks FCM for the device token. The result is cached and passed to
     * {@link PushNotificationsEvents#OnRemoteRegistrationFinished(String, String)}.
     */
    private static void requestDeviceToken() {
        Logger.logInfo("Requesting FCM to get APN token");

        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // Both branches call the handler. On failure the token is empty and the
                    // message is not; on success the message is empty.
                    if (!task.isSuccessful()) {
                        // On failed, return message as error
                        Logger.logError("Fetching FCM registration APN token failed");
                        Exception e = task.getException();
                        if (e != null) {
                            e.printStackTrace();
                        }
                        // Storing the empty value makes the next getToken issue a new request
                        // instead of returning a stale token.
                        deviceToken = emptyToken;
                        pushNotificationsEvents.OnRemoteRegistrationFinished(
                            deviceToken,
                            "Fetching FCM registration APN token failed"
                        );
                    } else {
                        deviceToken = task.getResult();
                        Logger.logInfo("FCM callback returns APN token: " + deviceToken);
                        pushNotificationsEvents.OnRemoteRegistrationFinished(deviceToken, emptyToken);
                    }
                }
            });
    }

    /**
     * Registers to the Firebase push notification services. The token is delivered through
     * {@link PushNotificationsEvents#OnRemoteRegistrationFinished(String, String)} of the handler
     * given to {@link #initialize(Activity, PushNotificationsEvents)}.
     *
     * @param pushNotificationsEvents not used, the handler given at initialization receives the result
     */
    public void registerForRemoteNotifications(final PushNotificationsEvents pushNotificationsEvents) {
        Logger.logInfo("registerForRemoteNotifications");
        // Turning auto-init on lets FCM generate and refresh the token by itself; Firebase keeps
        // this setting across app restarts.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // Request update token from FCM, the answer will be in the callback
        requestDeviceToken();
    }

    // ------------------------------------------------Houston (Ubisoft Services)------------------------------------------------

    /**
     * Using <b>Houston V2</b>, resets the current user data in Houston. Runs on a background executor.
     *
     * @param usePROD true will allow you to target Houston's prod environments
     * @param appId the Houston product ID
     * @param deviceUDID the identifier of the device
     * @param language i.e. "EN", "FR"
     * @param externalAccounts external accounts linked to the current user
     * @param jsonData the json formated user data to reset
     * @param pushNotificationsEvents an interface implementation for callbacks and event listeners
     */
    public void resetUserData(final boolean usePROD,
                              final int appId,
                              final String deviceUDID,
                              final String language,
                              final HashMap<String, String> externalAccounts,
                              final String jsonData,
                              final PushNotificationsEvents pushNotificationsEvents) {
        // Returns immediately. Results go to the handler passed here, not to the one given to
        // initialize.
        executor.execute(new HoustonUserDataReset(usePROD, appId, deviceUDID, language, externalAccounts, jsonData, pushNotificationsEvents));
    }

    /**
     * Using <b>Houston V2</b>, sets the current user data in Houston. Runs on a background executor.
     *
     * @param usePROD true will allow you to target Houston's prod environments
     * @param appId   the Houston product ID
     * @param deviceUDID the identifier of the device
     * @param language i.e. "EN", "FR"
     * @param externalAccounts external accounts linked to the current user
     * @param jsonData the json formated user data to set
     * @param pushNotificationsEvents   an interface implementation for callbacks and event listeners
     */
    public void setUserData(final boolean usePROD,
                            final int appId,
                            final String deviceUDID,
                            final String language,
                            final HashMap<String, String> externalAccounts,
                            final String jsonData,
                            final PushNotificationsEvents pushNotificationsEvents) {
        executor.execute(new HoustonUserDataSet(usePROD, appId, deviceUDID, language, externalAccounts, jsonData, pushNotificationsEvents));
    }

    /**
     * Using <b>Houston V2</b>, registers the device with its push token.
     *
     * @param usePROD true will allow you to target Houston's prod environments
     * @param appId   the Houston product ID
     * @param deviceUDID the identifier of the device
     * @param aPNToken the push token to send, you can get it with {@link #getToken()}.
     * @param language i.e. "EN", "FR"
     * @param externalAccounts external accounts linked to the current user
     * @param pushNotificationsEvents   interface implementation of handlers for callbacks and event listeners
     */
    public void registerForHoustonNotifications(final boolean usePROD,
                                                final int appId,
                                                final String deviceUDID,
                                                final String aPNToken,
                                                final String language,
                                                final HashMap<String, String> externalAccounts,
                                                final PushNotificationsEvents pushNotificationsEvents) throws Exception {
        // Unlike the user data calls, this is not submitted to the executor. It runs on the
        // caller's thread, and exceptions from registerDevice propagate to the caller.
        houston.registerDevice(usePROD, appId, deviceUDID, aPNToken, language, externalAccounts, pushNotificationsEvents);
    }

    /**
     * Using <b>Houston V2</b>, registers the device with its push token.
     *
     * @param usePROD true will allow you to target Houston's prod environments
     * @param appId   the Houston product ID
     * @param deviceUDID the identifier of the device
     * @param aPNToken the push token to send, you can get it with {@link #getToken()}.
     * @param language i.e. "EN", "FR"
     * @param pushNotificationsEvents   interface implementation of handlers for callbacks and event listeners
     */
    public void registerForHoustonNotifications(final boolean usePROD,
                                                final int appId,
                                                final String deviceUDID,
                                                final String aPNToken,
                                                final String language,
                                                final PushNotificationsEvents pushNotificationsEvents) throws Exception {
        houston.registerDevice(usePROD, appId, deviceUDID, aPNToken, language, pushNotificationsEvents);
    }

    /**
     * Using <b>Houston V2</b>, gets the current user data from Houston. Runs on a background executor.
     *
     * @param usePROD true will allow you to target Houston's prod environments
     * @param appId   the Houston product ID
     * @param deviceUDID the identifier of the device
     * @param language i.e. "EN", "FR"
     * @param externalAccounts external accounts linked to the current user
     * @param userId the user identifier
     * @param pushNotificationsEvents   interface implementation of handlers for callbacks and event listeners
     */
    public void getUserData(final boolean usePROD,
                            final int appId,
                            final String deviceUDID,
                            final String language,
                            final HashMap<String, String> externalAccounts,
                            final String userId,
                            final PushNotificationsEvents pushNotificationsEvents) {
        executor.execute(new HoustonUserDataGet(usePROD, appId, deviceUDID, language, externalAccounts, userId, pushNotificationsEvents));
    }

    /**
     * Using <b>Houston V2</b>, gets the user segment information. Runs on a background executor.
     *
     * @param usePROD true will allow you to target Houston's prod environments
     * @param appId   the Houston product ID
     * @param deviceUDID the identifier of the device
     * @param language i.e. "EN", "FR"
     * @param externalAccounts external accounts linked to the current user
     * @param pushNotificationsEvents   interface implementation of handlers for callbacks and event listeners
     */
    public void getUserSegments(boolean usePROD, int appId, String deviceUDID, String language,
                                final HashMap<String, String> externalAccounts, PushNotificationsEvents pushNotificationsEvents) {
        executor.execute(new HoustonUserSegmentsGet(usePROD, appId, deviceUDID, language, externalAccounts, pushNotificationsEvents));
    }

    // ------------------------------------------------Notifications------------------------------------------------

    /**
     * Creates an intent targeting the launching activity
     *
     * @return an intent for the launching activity, or null when not initialized
     */
    public Intent createLaunchingIntent() {
        // Null when either field is unset, which is the case before initialize.
        Intent intent = null;
        if (launchingContext != null) {
            if (launchingActivity != null) {
                intent = new Intent(launchingContext, launchingActivity.getClass());
            }
        }
        return intent;
    }

    /**
     * Checks if the application has push notification permissions.
     *
     * @return true when permitted to show notifications
     */
    public boolean checkNotificationPermission() {
        Logger.logInfo("checkNotificationPermission");
        // Before initialize this passes a null context.
        return LocalNotificationHelper.checkPermissions(launchingContext);
    }

    /**
     * Requests the notification permission on API 33 and above, then creates the default
     * notification channel.
     */
    public void requestNotificationPermission() {
        String androidAPIName = Build.VERSION.CODENAME;
        int androidAPI = Build.VERSION.SDK_INT;
        Logger.logInfo("requestNotificationPermission: " + androidAPIName + " API "+ androidAPI);
        // POST_NOTIFICATIONS is a runtime permission from API 33. The result goes to the
        // activity's onRequestPermissionsResult with request code 0. The request does not block,
        // so the channel below is created whether or not the user grants it.
        if(androidAPI >= Build.VERSION_CODES.TIRAMISU) {
            launchingActivity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        LocalNotificationHelper.createDefaultChannel(launchingContext);
    }

    /**
     * Opens the current device notification settings, android version.
     */
    public void openDeviceNotificationSettings() {
        if (launchingActivity == null) {
            Logger.logWarning("launchingActivity is NULL, open device notification settings failed");
            return;
        }

        Intent intent = new Intent();
        // These are the system action and extras for an app's notification settings. "app_package"
        // and "app_uid" serve older releases, and the APP_PACKAGE extra serves Android 8 and
        // later. NEW_TASK lets the settings screen start as its own task.
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_package", launchingActivity.getPackageName());
        intent.putExtra("app_uid", launchingActivity.getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", launchingActivity.getPackageName());
        launchingActivity.startActivity(intent);
    }

    /**
     * Schedules a local notification. The seconds are converted to milliseconds, added to the
     * current time and passed to {@link #scheduleLocalNotificationWithUnixTime(String, String, long, String)}.
     *
     * @param title   Notification title displayed on notification content drawer
     * @param content Notification body text content displayed on notification content drawer
     * @param seconds    the time in seconds
     * @param customData the custom data to associate to the local notification
     * @return the notification ID
     */
    public int scheduleLocalNotificationWithSeconds(String title, String content, long seconds, String customData) {
        Logger.logInfo("scheduleLocalNotificationWithSeconds: " + seconds);
        // The 1000L literal forces long multiplication. For example, 90 seconds becomes 90000
        // milliseconds from now. Inputs above Long.MAX_VALUE / 1000 overflow and wrap.
        return scheduleLocalNotificationWithUnixTime(title, content, System.currentTimeMillis() + seconds * 1000L, customData);
    }

    /**
     * Schedules a local notification that opens the launching activity.
     *
     * @param title      Notification title displayed on notification content drawer
     * @param content    Notification body text content displayed on notification content drawer
     * @param unixTime   the unix timestamp in milliseconds
     * @param customData the custom data to associate to the local notification
     * @return the notification ID
     */
    public int scheduleLocalNotificationWithUnixTime(String title, String content, long unixTime, String customData) {
        Logger.logInfo("scheduleLocalNotificationWithUnixTime: " + unixTime);
        // Requires initialize: launchingActivity.getClass() throws NullPointerException while it
        // is unset.
        Intent intent = new Intent(launchingContext, launchingActivity.getClass());
        return LocalNotificationHelper.scheduleNotificationWithUnixTime(launchingContext, intent, title, content, unixTime, customData);
    }

    /**
     * Clears a scheduled local notification.
     *
     * @param notificationId local notification's id
     */
    public void clearScheduledNotification(int notificationId) {
        Logger.logInfo("clearScheduledNotification, nid: " + notificationId);
        // Does nothing before initialize.
        if (launchingContext != null) {
            LocalNotificationHelper.cancel(launchingContext, notificationId);
        }
    }

    /**
     * Clears all scheduled local notifications. Firebase is left untouched by this
     * call
     */
    public void clearAllScheduledNotifications() {
        Logger.logInfo("clearAllScheduledNotifications");
        // Does nothing before initialize.
        if (launchingContext != null) {
            LocalNotificationHelper.cancelAll(launchingContext);
        }
    }

    /**
     * Checks the intent of the given activity for notification data and triggers
     * {@link PushNotificationsEvents#OnNotificationReceived(String, Boolean, Boolean, String, String, String)}
     * when it came from a local or remote notification.
     *
     * @param activity the current android application {@link Activity}
     */
    public void checkAppWasOpenedViaNotification(Activity activity) {
        Logger.logInfo("checkAppWasOpenedViaNotification(Activity)");
        checkAppWasOpenedViaNotification(activity.getIntent());
    }

    /**
     * Allow to process the intent received by an activity's onNewIntent method.
     *
     * @param intent the latest current {@link Intent} from an android {@link Activity}
     */
    public void checkAppWasOpenedViaNotification(Intent intent) {
        Logger.logInfo("checkAppWasOpenedViaNotification(Intent)");
        boolean isLocal = false;
        boolean isRemote = false;
        boolean isForeground = false;
        String customData = "";
        String houstonTemplateID = "";
        String houstonNotificationID = "";
        String houstonJobID = "";

        Bundle bundle = intent.getExtras();
        // An intent without extras cannot carry a notification, so it is neither reported nor
        // marked.
        if (bundle == null) {
            Logger.logWarning("checkAppWasOpenedViaNotification(Intent): has no extras!");
            return;
        }

        for (String key : bundle.keySet()) {
            Logger.logInfo("checkAppWasOpenedViaNotification(Intent): Data: Key: " + key + " Value: " + bundle.get(key));
        }

        // The marker is written at the end of this method, and only after initialization. An
        // intent seen before initialize stays unmarked, so initialize can still process it later.
        if (bundle.getString("mx_processed", "").equals("true")) {
            Logger.logInfo("checkAppWasOpenedViaNotification(Intent): THIS INTENT WAS PROCESSED!");
            return;
        }

        if (!isInitialized()) {
            Logger.logInfo("checkAppWasOpenedViaNotification(Intent): OrionNotificationManager not initialized yet!");
            return;
        }

        String remotePayload = bundle.getString("custom", "");
        customData = bundle.getString("mx_payload", ""); // Field used by the local notification class
        // When origin has this value, remotePayload is replaced by the literal "helpshift". That
        // string then becomes the payload reported for a remote notification.
        if (bundle.containsKey("origin") && bundle.get("origin").equals("helpshift")) {
            // This is an Helpshift Message
            remotePayload = "helpshift";
        }
        // The extras are compared as the string "true"; a Boolean extra reads as absent.
        boolean foregroundLocalExtra = bundle.getString("mx_received_in_foreground_local", "").equals("true");
        boolean foregroundPushExtra = bundle.getString("mx_received_in_foreground_push", "").equals("true");
        boolean receivedFromNotificationCenterExtra = bundle.getString("mx_received_from_notification_center", "").equals("true");

        // A tap from the notification center always reports isForeground false, even when one of
        // the foreground extras is "true". For example, local="true" with
        // from_notification_center="true" gives false.
        if (!receivedFromNotificationCenterExtra && (foregroundLocalExtra || foregroundPushExtra)) {
            isForeground = true;
        }
        // mx_local is read as a boolean but mx_remote as the string "true". If mx_local is stored
        // as a String, getBoolean returns false and the notification is not treated as local.
        isLocal = bundle.getBoolean("mx_local", false);
        isRemote = bundle.getString("mx_remote", "").equals("true");
        houstonNotificationID = bundle.getString("mx_id", "");
        houstonTemplateID = bundle.getString("mx_template", "");
        houstonJobID = bundle.getString("mx_job_execution_id", "");

        // Only trigger the callback if the intent is a mx Remote notification or a mx local notification
        boolean shouldTriggerCallback = (isLocal || isRemote);

        // If it's a local notification, customData will hold the local notification
        // payload
        // Else, it's the custom data from the remote notification's payload
        String notificationPayload = (isLocal) ? customData : remotePayload;
        Logger.logInfo(String.format(
                "checkAppWasOpenedViaNotification(Intent):" +
                        " Is Local: %b (%s), IsRemote: %b (%s)," +
                        " IsForeground: %b," +
                        " Houston notification id: %s," +
                        " Houston template id: %s," +
                        " Houston job id: %s",
                isLocal,
                customData,
                isRemote,
                remotePayload,
                isForeground,
                houstonNotificationID,
                houstonTemplateID,
                houstonJobID));

        // Intents that are neither local nor remote get no callback, but they are still marked as
        // processed below.
        if (shouldTriggerCallback) {
            pushNotificationsEvents.OnNotificationReceived(notificationPayload, isRemote,
                isForeground, houstonNotificationID, houstonTemplateID, houstonJobID);
        }

        // Prevent from re-executing the notification in case of a pause & resume
        bundle.putString("mx_processed", "true");
        // Intent.getExtras returns a copy, so the marker lives on the intent only after putExtras.
        // Without this line a resumed activity would report the same notification again.
        intent.putExtras(bundle);
    }
}
