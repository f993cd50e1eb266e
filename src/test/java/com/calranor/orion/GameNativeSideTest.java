package com.calranor.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.calranor.GameNativeSide;
import com.calranor.orion.monetisationcore.Monetisation;
import com.calranor.orion.privacycore.PrivacyCore;
import com.calranor.orion.privacycore.playagesignals.PlayAgeSignalsFacade;

import gameserver.GameServer;
import gameserver.PrivacyRoutes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game's native route: with a null listener, results reach the native side's static On*
 * callbacks, which the native side's stand-in prints. Default configuration: the JNI library binds
 * to one class loader, the one the web-view tests load it in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameNativeSideTest {
    @Rule
    public final GameNativeSide nativeSide = new GameNativeSide();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The arguments the native side printed for the given callback, waiting a few seconds. */
    private String callback(String name) throws InterruptedException {
        String start = "game native " + name + "(";
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (String line : nativeSide.printed().split("\n")) {
                if (line.startsWith(start)) return line.substring(start.length(), line.length() - 1);
            }
            Thread.sleep(20);
        }
        fail("the native side received no " + name);
        return null;
    }

    @Test
    public void nullListenersSendEveryResultToTheNativeSide() throws Exception {
        Monetisation store = new Monetisation(null, false);
        store.NativeInitialise(activity, 77, "de", false);
        // No Play store here: BILLING_UNAVAILABLE (3), Play's message, no error details.
        assertEquals("3, Billing service unavailable on device., ", callback("Monetisation.OnInitialised"));
        store.NativeSetHoustonEnv(Monetisation.HOUSTON_PROD);
        store.NativeSetHoustonGameId(31);
        store.NativeSetApplicationUsername("player-n");
        store.NativeGetActiveSubscriptions();
        String subscriptions = callback("Monetisation.OnHoustonSubscriptionsReceived");
        assertEquals("0, , ", subscriptions.substring(0, 5));
        assertEquals("player-n", new JSONObject(subscriptions.substring(5)).getString("deviceid"));

        PrivacyRoutes.zone = "DE";
        new PrivacyCore(activity, null, false).Initialize(PrivacyRoutes.product, "privacy-v2", 5, "", "", false);
        assertEquals("DE, ", callback("PrivacyCore.OnNativeInitialized"));

        new PlayAgeSignalsFacade(activity, true, 1, 13, 15).RequestPlayAgeSignals(null);
        String[] signals = callback("PlayAgeSignalsFacade.OnNativePlayAgeSignalsReceived").split(", ");
        assertEquals("13", signals[0]);
        assertEquals("15", signals[1]);
        assertEquals(activity.getSharedPreferences("PrivacyManager", 0).getString("GoogleInstallId", ""), signals[2]);
        assertEquals("1", signals[3]);
    }
}
