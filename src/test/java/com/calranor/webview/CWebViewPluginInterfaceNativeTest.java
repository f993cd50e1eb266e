/*
 * Checks that CWebViewPluginInterfaceNative forwards named calls to the native callbacks
 * registered for them, and drops them once those callbacks are removed. The GameNativeSide rule
 * records every callback value and message it receives, so a test can compare both the order and
 * the routing. CallOnStarted goes to the started callback, CallOnHooked to the general one, and
 * CallOnBackButtonPressed to the back-button one. The second test removes every callback and
 * checks two things: nothing reaches the native side, and the plugin logs both a missing-callback
 * warning and the ignored one-argument call under the UbiWebview tag.
 */
package com.calranor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calranor.GameNativeSide;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CWebViewPluginInterfaceNativeTest {
    // The game has its native side loaded; the stand-in prints what it receives.
    @Rule
    public final GameNativeSide nativeSide = new GameNativeSide();
    private CWebViewPluginInterfaceNative plugin;

    @Before
    public void setUp() {
        plugin = new CWebViewPluginInterfaceNative(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void callsReachTheGameNativeSide() {
        // Three distinct values make each printed line show which callback a call was routed to.
        plugin.setNativeCallback(0x7f001000L);
        plugin.setNativeOnStartedCallback(0x7f002000L);
        plugin.setNativeOnBackButtonPressedCallback(0x7f003000L);
        // The back-button callback being registered is what makes isGoBackCallbackSet report true.
        assertTrue(plugin.isGoBackCallbackSet());

        plugin.call("CallOnStarted", "started");
        plugin.call("CallOnHooked", "{\"url\":\"https://shop.example/\"}");
        plugin.call("CallOnBackButtonPressed", "back");

        // The expected text has one line per call, in call order, each naming the callback value
        // in hex before the message.
        assertEquals("game native callback 0x7f002000: started\n"
                + "game native callback 0x7f001000: {\"url\":\"https://shop.example/\"}\n"
                + "game native callback 0x7f003000: back\n", nativeSide.printed());
    }

    @Test
    public void withoutCallbacksNothingReachesTheNativeSide() {
        // Callbacks are set first and then removed, so the test covers removal rather than
        // callbacks that were never set.
        plugin.setNativeCallback(1);
        plugin.setNativeOnBackButtonPressedCallback(2);
        plugin.removeNativeCallback();
        plugin.removeNativeOnStartedCallback();
        plugin.removeNativeOnBackButtonPressedCallback();
        assertFalse(plugin.isGoBackCallbackSet());

        plugin.call("CallOnHooked", "hooked");
        plugin.call("CallOnStarted", "started");
        plugin.call("CallOnBackButtonPressed", "back");
        // From JavaScript: only logged.
        plugin.call("from page");

        assertEquals("", nativeSide.printed());
        // At least one CallOnHooked, CallOnStarted or CallOnBackButtonPressed call with no
        // callback set must log this warning.
        assertTrue(ShadowLog.getLogsForTag("UbiWebview").stream()
                .anyMatch(l -> l.msg.equals("[WARNING] Web View callback is not set!")));
        // A one-argument call is logged under the CallFromJS name together with its message, and
        // goes no further.
        assertTrue(ShadowLog.getLogsForTag("UbiWebview").stream()
                .anyMatch(l -> l.msg.equals("Callback ignored for [CallFromJS] from page")));
    }
}
