package com.calranor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.calranor.orion.monetisationcore.Monetisation;
import com.calranor.orion.nativeshare.NativeSharingAndroid;
import com.calranor.orion.privacycore.PrivacyCore;
import com.calranor.orion.privacycore.PrivacyCoreEvents;
import com.calranor.orion.privacycore.playagesignals.PlayAgeSignalsEvents;
import com.calranor.orion.privacycore.playagesignals.PlayAgeSignalsFacade;
import com.calranor.orion.pushnotifications.OrionNotificationManager;
import com.calranor.orion.pushnotifications.PushNotificationsEvents;
import com.calranor.orion.tcstring.OrionTCString;
import com.calranor.webview.CWebViewPluginInterfaceNative;
import com.calranor.webview.CustomDialog;
import com.calranor.webview.CustomTabsActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.iabtcf.encoder.TCStringEncoder;
import com.solvivo.paymentlinks.BridgeAPI;
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase;
import com.solvivo.paymentlinks.models.ConfigModel;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import gameserver.GameServer;
import gameserver.PrivacyRoutes;
import gameserver.StoreRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's part, played once under Robolectric: sets each plug-in going through its entry
 * points and prints every callback it receives. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static final String CODASHOP_KEY = "0123456789abcdef";
    private final Set<String> answered = ConcurrentHashMap.newKeySet();

    /** The game's listener for one part: prints each callback. */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type, String part) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            answered.add(part + "." + method.getName());
            say(part, method.getName() + (args == null ? "()" : Arrays.toString(args)));
            return null;
        });
    }

    private void say(String part, String what) {
        answered.add(part);
        System.out.println("[" + part + "] " + what);
    }

    @Test
    public void play() throws Exception {
        // The game's own set-up: its servers (the stand-in), its native side, its Firebase app.
        GameServer.start();
        System.loadLibrary("game");
        // What the native side's stand-in prints for the store counts as the store's answer.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line.startsWith("game native Monetisation.")) answered.add("store");
                super.println(line);
            }
        });
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Android's job scheduler, which runs WorkManager's work, is played by WorkManager's test driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder()
                .setApplicationId("1:123456789012:android:0123456789abcdef")
                .setApiKey("AIzaSyA-0123456789abcdefghijklmnopqrstu")
                .setProjectId("game-push-demo").setGcmSenderId("123456789012").build());

        // The store as the game's native side runs it: a null listener sends results to the native side.
        Monetisation store = new Monetisation(null, false);
        store.NativeSetHoustonEnv(Monetisation.HOUSTON_DEV);
        store.NativeSetApplicationUsername("player-1");
        store.NativeInitialise(activity, 77, "en", false);
        store.NativeGetProductsDynamicStore();
        StoreRoutes.setCodashopGameKey(CODASHOP_KEY);
        store.NativeCodashopSimulatePurchase(CODASHOP_KEY, "player-1", "gems", "4.99", "EUR");

        PushNotificationsEvents pushEvents = listener(PushNotificationsEvents.class, "push");
        OrionNotificationManager push = OrionNotificationManager.getInstance();
        push.initialize(activity, pushEvents);
        push.enableForegroundNotificationsCallback(true);
        push.registerForRemoteNotifications(pushEvents);
        push.registerForHoustonNotifications(false, 1234, "device-1", "push-token-1", "en", pushEvents);
        int notification = push.scheduleLocalNotificationWithSeconds("Energy full", "Come back and play!", 60, "{\"reward\":5}");
        for (WorkInfo work : WorkManager.getInstance(activity).getWorkInfosByTag(String.valueOf(notification)).get()) {
            WorkManagerTestInitHelper.getTestDriver(activity).setInitialDelayMet(work.getId());
        }

        PrivacyCore privacy = new PrivacyCore(activity, listener(PrivacyCoreEvents.class, "privacy"), false);
        privacy.Initialize(PrivacyRoutes.product, "privacy-v2", 5, "", "", false);
        new PlayAgeSignalsFacade(activity, true, 0, 18, 99)
                .RequestPlayAgeSignals(listener(PlayAgeSignalsEvents.class, "age signals"));

        OrionTCString consent = new OrionTCString(activity);
        Instant now = Instant.now();
        consent.SetTCStringForDebug(TCStringEncoder.newBuilder().version(2).created(now).lastUpdated(now)
                .cmpId(7).cmpVersion(1).consentScreen(1).consentLanguage("EN").vendorListVersion(50)
                .tcfPolicyVersion(2).publisherCC("FR").addVendorConsent(10).encode());
        consent.AddVendorLegitimateInterests(new int[] {755});
        say("consent string", consent.GetTCString());

        NativeSharingAndroid.Create(activity, "ShareManager").ShareText("I reached level 10!");
        say("sharing", "chooser " + shadowOf(activity).getNextStartedActivity());

        Intent open = new Intent(activity, CustomTabsActivity.class).setAction(CustomTabsActivity.OPEN_ACTION)
                .putExtra(CustomTabsActivity.URL_EXTRA, "https://shop.example/offer");
        Activity tab = Robolectric.buildActivity(CustomTabsActivity.class, open).setup().get();
        say("custom tab", "opened " + shadowOf(tab).getNextStartedActivity().getData());

        CWebViewPluginInterfaceNative webView = new CWebViewPluginInterfaceNative(activity);
        webView.setNativeOnStartedCallback(0x1000L);
        webView.call("CallOnStarted", "https://shop.example/offer");

        CustomDialog dialog = new CustomDialog(activity, new View(activity));
        dialog.setOnShowCallback(() -> say("dialog", "shown"));
        dialog.setOnDismissCallback(() -> say("dialog", "dismissed"));
        dialog.show();
        dialog.dismiss();

        BridgeAPI checkout = new BridgeAPI();
        checkout.init(activity, new ConfigModel("pk_test_1", "sandbox"), "player-1",
                listener(ICheckoutPurchase.class, "checkout"));
        await("checkout");
        checkout.getPricePoints();

        await("store", "push.OnNotificationReceived", "privacy", "age signals", "checkout.onPricePointsSuccess");
        answered.removeIf(name -> name.contains("."));
        System.out.println("Parts that answered: " + answered + ", Unity messages: " + UnityPlayer.messages.size());
    }

    /** Runs the main looper (and its clock) until each part has answered, or 20 s have passed. */
    private void await(String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!answered.containsAll(Arrays.asList(parts)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
