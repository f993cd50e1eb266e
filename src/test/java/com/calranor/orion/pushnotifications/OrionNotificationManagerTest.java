package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The push entry points of OrionNotificationManager.getInstance(), with the game's listener. */
@RunWith(RobolectricTestRunner.class)
public class OrionNotificationManagerTest {
    private final OrionNotificationManager manager = OrionNotificationManager.getInstance();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final PushNotificationsEvents listener = new PushNotificationsEvents() {
        public void OnRemoteRegistrationFinished(String token, String error) { events.add("token|" + token + "|" + error); }
        public void OnHoustonRegistrationFinished(String federatedId, String status, String message) {
            events.add("houston|" + federatedId + "|" + status + "|" + message);
        }
        public void OnNotificationReceived(String payload, Boolean isRemote, Boolean isForeground, String nid, String tid, String jid) {
            events.add("notification|" + payload + "|" + isRemote + "|" + isForeground + "|" + nid + "|" + tid + "|" + jid);
        }
        public void OnHoustonUserDataSet(String data, int code, String message) { events.add("set|" + code + "|" + message + "|" + data); }
        public void OnHoustonUserDataGet(String data, int code, String message) { events.add("get|" + code + "|" + message + "|" + data); }
        public void OnHoustonUserSegmentsGet(String data, int code, String message) { events.add("segments|" + code + "|" + message + "|" + data); }
        public void OnHoustonUserDataReset(String data, int code, String message) { events.add("reset|" + code + "|" + message + "|" + data); }
    };
    private Application context;
    private Activity activity;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.initialize(activity, listener);
        manager.enableNotificationsInForeground(false);
        manager.enableForegroundNotificationsCallback(false);
    }

    /** The next callback, waiting a few seconds (main-thread callbacks run as the looper idles). */
    private String next() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) return event;
        }
        fail("no callback");
        return null;
    }

    /** The game's process importance as ActivityManager reports it (Robolectric: foreground). */
    private void appImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private static JSONObject body(String event) throws Exception {
        return new JSONObject(event.substring(event.indexOf('{')));
    }

    @Test
    public void configuration() {
        assertTrue(manager.isInitialized());
        OrionNotificationManager.enableDebug(true);
        assertTrue(Logger.isEnableDebug());
        manager.setTimeout(3);
        assertEquals(3000, HoustonManagerV2.getTimeoutMs());
        manager.enableNotificationsInForeground(true);
        manager.enableForegroundNotificationsCallback(true);
        assertTrue(manager.getShowNotificationsInForeground());
        assertTrue(manager.getTriggerForegroundNotificationsCallback());
        manager.setTimeout(20);
        OrionNotificationManager.enableDebug(false);
    }

    @Test
    public void deviceTokenFromFirebase() throws Exception {
        // The game's own Firebase set-up.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:123456789012:android:0123456789abcdef")
                    .setApiKey("AIzaSyA-0123456789abcdefghijklmnopqrstu")
                    .setProjectId("game-push-demo").setGcmSenderId("123456789012").build());
        }
        manager.registerForRemoteNotifications(listener);
        // No Google servers here: Firebase's failure is what the game hears.
        assertEquals("token||Fetching FCM registration APN token failed", next());
        // No token yet: getToken answers "" and asks Firebase again.
        manager.setToken("");
        assertEquals("", manager.getToken());
        assertEquals("token||Fetching FCM registration APN token failed", next());
        manager.setToken("restored-token");
        assertEquals("restored-token", manager.getToken());
    }

    @Test
    public void pushRegistration() throws Exception {
        manager.registerForHoustonNotifications(false, 42, "device-A", "fcm-token-1", "fr-FR", listener);
        String[] first = next().split("\\|", -1);
        assertFalse(first[1].isEmpty());
        assertEquals("CREATED", first[2]);
        assertEquals("", first[3]);
        HashMap<String, String> accounts = new HashMap<>(Collections.singletonMap("psn", "player-7"));
        manager.registerForHoustonNotifications(false, 42, "device-A", "fcm-token-1", "fr-FR", accounts, listener);
        // Same device, same user: the stand-in knows this registration.
        assertEquals("houston|" + first[1] + "|UPDATED|", next());
        manager.registerForHoustonNotifications(true, 42, "device-B", "fcm-token-2", "fr-FR", listener);
        String[] other = next().split("\\|", -1);
        assertNotEquals(first[1], other[1]);
        assertEquals("CREATED", other[2]);
    }

    @Test
    public void userData() throws Exception {
        HashMap<String, String> accounts = new HashMap<>();
        manager.setUserData(false, 7, "device-C", "en-GB", accounts, "{\"level\":3,\"name\":\"Zo\u00eb\"}", listener);
        JSONObject set = body(next());
        String userId = set.getString("userId");
        manager.setUserData(false, 7, "device-C", "en-GB", accounts, "{\"gold\":10}", listener);
        assertEquals(10, body(next()).getJSONObject("data").getInt("gold"));
        manager.getUserData(false, 7, "device-C", "en-GB", accounts, "", listener);
        String get = next();
        assertTrue(get.startsWith("get|0||"));
        assertEquals(userId, body(get).getString("userId"));
        assertEquals(3, body(get).getJSONObject("data").getInt("level"));
        assertEquals(10, body(get).getJSONObject("data").getInt("gold"));
        assertEquals("Zo\u00eb", body(get).getJSONObject("data").getString("name"));
        manager.resetUserData(false, 7, "device-C", "en-GB", accounts, "{\"level\":1}", listener);
        assertEquals("{\"level\":1}", body(next()).getJSONObject("data").toString());
        manager.getUserSegments(false, 7, "device-C", "en-GB", accounts, listener);
        String segments = next();
        assertTrue(segments.startsWith("segments|0||"));
        assertEquals("[\"country_GB\",\"has_level\"]", body(segments).getJSONArray("segments").toString());
    }

    @Test
    public void houstonErrorPaths() throws Exception {
        // Empty data never reaches the server.
        manager.setUserData(false, 7, "device-C", "en-GB", new HashMap<>(), "", listener);
        assertEquals("set|400|Invalid Request Data. Double check all parameters.|", next());
        manager.resetUserData(false, 7, "device-C", "en-GB", new HashMap<>(), null, listener);
        assertEquals("reset|400|Invalid Request Data. Double check all parameters.|", next());
        // The server refuses a device with no id.
        manager.registerForHoustonNotifications(false, 42, "", "fcm-token-1", "fr-FR", listener);
        assertEquals("houston||AUTHENTICATION_ERROR|Houston authentication unsuccessful", next());
        manager.getUserData(false, 7, "", "en-GB", new HashMap<>(), "", listener);
        assertEquals("get|401|Houston authentication unsuccessful|", next());
        // An error in a 200 body is reported once, as an error.
        manager.setUserData(false, 7, "device-C", "en-GB", new HashMap<>(), "[1]", listener);
        assertEquals("set|400|INVALID_DATA|{\"code\":400,\"code_str\":\"INVALID_DATA\"}", next());
        manager.getUserSegments(false, 7, "device-C", "en-GB", new HashMap<>(), listener);
        assertTrue(next().startsWith("segments|0||"));
        assertNull(events.poll());
    }

    @Test
    public void localNotifications() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        WorkManager work = WorkManager.getInstance(context);
        long inTwoHours = System.currentTimeMillis() + 7200000;
        int id = manager.scheduleLocalNotificationWithUnixTime("Chest ready", "Open it now", inTwoHours, "{\"chest\":1}");
        WorkInfo info = work.getWorkInfosByTag(String.valueOf(id)).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        // A unix time two hours away waits about two hours.
        assertEquals(7200000, info.getInitialDelayMillis(), 60000);
        assertNull(shadowOf(notifications).getNotification(id));
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The player left the game; the two hours are up: WorkManager runs the worker, the receiver shows the notification.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(info.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(info.getId()).get().getState());
        Notification shown = shadowOf(notifications).getNotification(id);
        assertEquals("Chest ready", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open it now", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotEquals(0, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        manager.clearScheduledNotification(id);
        assertNull(shadowOf(notifications).getNotification(id));

        // Due at once: posted as it is scheduled.
        int now = manager.scheduleLocalNotificationWithSeconds("Energy full", "Play", 0, "");
        assertEquals("Energy full", shadowOf(notifications).getNotification(now).extras.getString(Notification.EXTRA_TITLE));

        int later = manager.scheduleLocalNotificationWithSeconds("Later", "Soon", 60, "");
        // A record that can't be read is dropped from the index, and the others are still read.
        SharedPreferences index = context.getSharedPreferences("Orion_PushNotificationIds", Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>(index.getStringSet("Orion_PushNotificationIds_Key", null));
        ids.add("13");
        index.edit().putStringSet("Orion_PushNotificationIds_Key", ids).commit();
        Parcel notABundle = Parcel.obtain();
        notABundle.writeInt(8);
        notABundle.writeInt(0);
        String record = Base64.encodeToString(notABundle.marshall(), Base64.DEFAULT);
        context.getSharedPreferences("Orion_PushNotification13", Context.MODE_PRIVATE).edit().putString("Orion_PushNotification_Key", record).commit();
        manager.clearScheduledNotification(now);
        assertFalse(index.getStringSet("Orion_PushNotificationIds_Key", null).contains("13"));
        manager.clearAllScheduledNotifications();
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosByTag(String.valueOf(later)).get().get(0).getState());
    }

    @Test
    public void openedFromNotification() throws Exception {
        Intent tap = new Intent(context, Activity.class).putExtra("mx_local", true).putExtra("mx_payload", "{\"gift\":5}")
                .putExtra("mx_received_from_notification_center", "true").putExtra("mx_received_in_foreground_local", "true");
        // Cold start: initialize reports the tap that launched the game.
        Activity opened = Robolectric.buildActivity(Activity.class, tap).setup().get();
        manager.initialize(opened, listener);
        assertEquals("notification|{\"gift\":5}|false|false|||", next());
        manager.checkAppWasOpenedViaNotification(opened);
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        // onNewIntent with a push tap.
        Intent push = new Intent().putExtra("custom", "{\"raid\":2}").putExtra("mx_remote", "true")
                .putExtra("mx_id", "n-1").putExtra("mx_template", "t-1").putExtra("mx_job_execution_id", "j-1");
        manager.checkAppWasOpenedViaNotification(push);
        assertEquals("notification|{\"raid\":2}|true|false|n-1|t-1|j-1", next());
    }

    /** Push n as Firebase delivers it to the game's service. */
    private static RemoteMessage push(int n) {
        Bundle message = new Bundle();
        message.putString("from", "123456789012");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Raid " + n);
        message.putString("gcm.n.body", "The boss is up");
        message.putString("custom", "{\"raid\":" + n + "}");
        message.putString("mx_remote", "true");
        message.putString("mx_id", "n-" + n);
        message.putString("mx_template", "t-" + n);
        message.putString("mx_job_execution_id", "j-" + n);
        return new RemoteMessage(message);
    }

    @Test
    public void incomingPush() throws Exception {
        manager.enableForegroundNotificationsCallback(true);
        OrionFirebaseService service = Robolectric.buildService(OrionFirebaseService.class).create().get();
        service.onMessageReceived(push(2));
        assertEquals("notification|{\"raid\":2}|true|true|n-2|t-2|j-2", next());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // In the background each push is shown (it opens the game's launcher) and reported when tapped.
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        for (int n = 3; n <= 4; n++) {
            service.onMessageReceived(push(n));
            ShadowLooper.idleMainLooper();
            Notification shown = shadowOf(notifications).getNotification(0);
            assertEquals("Raid " + n, shown.extras.getString(Notification.EXTRA_TITLE));
            manager.checkAppWasOpenedViaNotification(shadowOf(shown.contentIntent).getSavedIntent());
            assertEquals("notification|{\"raid\":" + n + "}|true|false|n-" + n + "|t-" + n + "|j-" + n, next());
        }
        service.onNewToken("refreshed-token");
    }

    @Test
    public void permissionAndSettings() {
        assertTrue(manager.checkNotificationPermission());
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(manager.checkNotificationPermission());
        manager.requestNotificationPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(context.getString(R.string.default_channel_name),
                notifications.getNotificationChannel("Orion_PushNotifications_ChannelId").getName());
        manager.openDeviceNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertEquals(Activity.class.getName(), manager.createLaunchingIntent().getComponent().getClassName());
    }

    /** A local notification as the worker hands it to the receiver. */
    private Intent due(String id, String payload) {
        return new Intent(context, OrionNotificationBroadcastReceiver.class)
                .putExtra("mx_tapIntent", new Intent(context, Activity.class)).putExtra("mx_title", "Title " + id)
                .putExtra("mx_content", "Text " + id).putExtra("mx_notificationId", id).putExtra("mx_local", true)
                .putExtra("mx_payload", payload);
    }

    @Test
    public void receiverForegroundAndBackground() throws Exception {
        OrionNotificationBroadcastReceiver receiver = OrionNotificationBroadcastReceiver.getInstance();
        // Foreground, the game asked for neither: nothing.
        receiver.onReceive(context, due("11", "a"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Foreground with the callback and the banner.
        manager.enableForegroundNotificationsCallback(true);
        manager.enableNotificationsInForeground(true);
        receiver.onReceive(context, due("12", "b"));
        assertEquals("notification|b|false|true|||", next());
        assertEquals("Title 12", shadowOf(notifications).getNotification(12).extras.getString(Notification.EXTRA_TITLE));
        // Background: always shown, reported only when tapped (from the notification centre).
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        receiver.onReceive(context, due("13", "c"));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(13).contentIntent).getSavedIntent();
        manager.checkAppWasOpenedViaNotification(tapped);
        assertEquals("notification|c|false|false|||", next());
        // The same intent seen again (activity resumed) is not reported twice.
        manager.checkAppWasOpenedViaNotification(tapped);
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }
}
