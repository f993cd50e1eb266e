/*
 * Exercises BridgeAPI end to end against a local GameServer whose PaymentLinksRoutes serve boot,
 * price points, order polling, cancel, logs and events. The routes record each request so tests
 * can check what was sent. Every ICheckoutPurchase callback is pushed onto one blocking queue, and
 * next waits up to five seconds for the following result. A typical flow runs in four steps. The
 * test boots through init, then openCheckout starts CheckoutActivity from the host activity. Next,
 * browse runs that activity until it starts the browser and the user comes back. Finally, the
 * polled order state arrives as an OrderResponseModel or an ErrorMessage. The static route
 * settings are reset before each test, and the API's portrait-lock and debug flags are switched
 * off after each one.
 */
package com.solvivo.paymentlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.lifecycle.DefaultLifecycleObserver;

import com.solvivo.paymentlinks.checkout.CheckoutController;
import com.solvivo.paymentlinks.constants.ErrorCode;
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase;
import com.solvivo.paymentlinks.models.ConfigModel;
import com.solvivo.paymentlinks.models.ErrorMessage;
import com.solvivo.paymentlinks.models.OrderResponseModel;
import com.solvivo.paymentlinks.models.PricePointsModel;
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin;

import gameserver.GameServer;
import gameserver.PaymentLinksRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class BridgeAPITest {
    /**
     * Successes and failures share this one queue, in arrival order, so each test casts the result
     * it takes to the type it expects at that point.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Every callback method adds its argument, or the string initialized, so the test can wait on
     * a single source for any outcome.
     */
    private final ICheckoutPurchase callback = new ICheckoutPurchase() {
        @Override public void onPricePointsSuccess(PricePointsModel pricePoints) { results.add(pricePoints); }
        @Override public void onPricePointsFail(ErrorMessage error) { results.add(error); }
        @Override public void onInitializeFailed(ErrorMessage error) { results.add(error); }
        @Override public void onInitialized() { results.add("initialized"); }
        @Override public void onPurchaseFailed(ErrorMessage error) { results.add(error); }
        @Override public void onPurchaseSuccess(OrderResponseModel order) { results.add(order); }
    };
    private Activity activity;
    private BridgeAPI api;

    @Before
    public void setUp() throws Exception {
        // The server is started before every test, and the static route fields are set back to
        // external mode without a config override, the defaults most tests rely on.
        GameServer.start();
        PaymentLinksRoutes.browserMode = "external";
        PaymentLinksRoutes.overrideConfig = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        api = new BridgeAPI();
    }

    @After
    public void resetFlags() {
        // settingsAndQueries turns both flags on, and they are switched off here after every test.
        api.setPortraitOrientationLock(false);
        api.setDebugMode(false);
    }

    private Object next() throws InterruptedException {
        // poll returns null after five seconds with nothing queued, and the assertion turns that
        // into a failure instead of a hang.
        Object result = results.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback arrived", result);
        return result;
    }

    private void boot(String customerId) throws InterruptedException {
        // The key pk_test_1 is what later appears as the cot parameter in checkout URLs.
        api.init(activity, new ConfigModel("pk_test_1", "sandbox"), customerId, callback);
        awaitInitialized();
    }

    /** The boot can answer before InitializeAction publishes the controller and registers its plugins. */
    private void awaitInitialized() throws InterruptedException {
        assertEquals("initialized", next());
        // An empty synchronized block on the controller's lock blocks until the current holder
        // releases it, so whatever was done under the lock has finished and is visible here.
        synchronized (CheckoutController.Companion.getLock()) { }
    }

    /** A browser offering the Custom Tabs service, which checkCapabilities asks for. */
    private void installCustomTabsBrowser() {
        // An installed, enabled package, plus a resolve entry for the Custom Tabs service action,
        // makes the package manager report a browser that offers that service.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        chrome.applicationInfo.enabled = true;
        shadowOf(activity.getPackageManager()).installPackage(chrome);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = chrome.packageName;
        service.serviceInfo.name = "CustomTabsService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService"), service);
    }

    private static String url(String session) {
        // The #pay fragment lets tests check where parameters go: they are inserted as a query
        // before it, as in .../sess-1001?cot=...#pay.
        return "https://checkout.paylinks.example/" + session + "#pay";
    }

    private Intent startedActivity(Activity from) throws InterruptedException {
        // Activity starts can be triggered from work posted to the main looper, so this idles the
        // looper every 10 ms for up to five seconds until an intent is recorded.
        long end = System.currentTimeMillis() + 5000;
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no activity started", intent);
        return intent;
    }

    private static boolean await(List<String> received, Predicate<String> match) throws InterruptedException {
        // Retries up to 250 times with 20 ms sleeps, about five seconds in all, and returns false
        // instead of failing so the caller supplies the assertion message.
        for (int i = 0; i < 250; i++) {
            if (received.stream().anyMatch(match)) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs CheckoutActivity from the controller's intent: the browser opens, the user comes back. */
    private Intent browse(Intent checkout) throws InterruptedException {
        ActivityController<CheckoutActivity> controller =
                Robolectric.buildActivity(CheckoutActivity.class, checkout).setup();
        // The checkout screen's first started activity is the browser intent.
        Intent browser = startedActivity(controller.get());
        // A pause and resume stands for the user leaving for the browser and coming back, and that
        // return must finish the checkout screen.
        controller.pause().resume();
        assertTrue("the return finishes the checkout screen", controller.get().isFinishing());
        controller.pause().stop().destroy();
        return browser;
    }

    private Object purchase(String purchaseId, String... states) throws InterruptedException {
        // The order route is given its states before checkout opens, so the polling after the
        // return has replies to read.
        PaymentLinksRoutes.order(purchaseId, states);
        // The session token is s- plus the purchase ID, which is the value the cancel assertions
        // look for.
        api.openCheckout(purchaseId, url("s-" + purchaseId));
        browse(startedActivity(activity));
        return next();
    }

    @Test
    public void initBootsAgainstTheEnvironmentsHost() throws Exception {
        boot("player-7");
        // The last recorded boot request is taken as this test's boot.
        String boot = PaymentLinksRoutes.received("boot").get(PaymentLinksRoutes.received("boot").size() - 1);
        assertTrue(boot, boot.contains("customerId=player-7") && boot.contains("environment=sandbox")
                && boot.contains("sdkVersion=Android 1.4.0"));
    }

    @Test
    public void bootErrorReplyReportsInitializeFailed() throws Exception {
        // With an empty key and the staging environment, init reports a BOOT_INITIALIZATION error
        // instead of initialized.
        api.init(activity, new ConfigModel("", "staging"), "player-7", callback);
        ErrorMessage error = (ErrorMessage) next();
        assertEquals(ErrorCode.BOOT_INITIALIZATION.getCode(), error.getCode());
        assertEquals("The SDK could not be initialized", error.getMessage());
    }

    @Test
    public void pricePointsArriveInTheBootLocalesCurrency() throws Exception {
        boot("player-7");
        api.getPricePoints();
        PricePointsModel points = (PricePointsModel) next();
        assertEquals(3, points.getPricingPoints().size());
        // Index 1 is the second of the three price points, formatted in the currency the data
        // reports.
        assertEquals("$4.99", points.getPricingPoints().get(1).getFormattedPrice());
        assertEquals("USD", points.getPricingPointData().getCurrencyCode());
    }

    @Test
    public void checkoutOpensTheBrowserAndReportsThePolledOrder() throws Exception {
        // Without this browser, openCheckout fails with BROWSER_DISABLED_OR_NOT_AVAILABLE even in
        // external mode, as the validation test shows.
        installCustomTabsBrowser();
        boot("player-7");
        PaymentLinksRoutes.order("pid-1001", "charge_pending", "charge_succeed");
        api.openCheckout("pid-1001", url("sess-1001"));

        Intent checkout = startedActivity(activity);
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        Intent browser = browse(checkout);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://checkout.paylinks.example/sess-1001?cot=pk_test_1&platform=android"
                + "&browserType=external&redirectUrl=acnative-afk%3A%2F%2Faction#pay", browser.getDataString());

        OrderResponseModel order = (OrderResponseModel) next();
        assertEquals("pid-1001", order.getPurchaseId());
        // The session token is the URL's path segment, sess-1001, and the order ID, SKU, quantity
        // and price come from the order route's reply.
        assertEquals("sess-1001", order.getSessionToken());
        assertEquals("order-sess-1001", order.getOrderId());
        assertEquals("player-7", order.getCustomerId());
        assertEquals("sku-pid-1001", order.getOfferSku());
        assertEquals(100, order.getItems().get(0).getQuantity());
        assertEquals(4.99, order.getPrice(), 0);
        // The orders route records each poll as purchaseId/customerId/sessionToken.
        assertTrue(PaymentLinksRoutes.received("orders").contains("pid-1001/player-7/sess-1001"));
    }

    /** The browser's Custom Tabs service, bound in-process. */
    private static class BrowserService extends CustomTabsService {
        /**
         * A CopyOnWriteArrayList lets validateRelationship append while the test thread reads the
         * list.
         */
        final List<Uri> validatedOrigins = new CopyOnWriteArrayList<>();
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken s, Uri url, Bundle extras, List<Bundle> others) { return true; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken s, Bundle bundle) { return true; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken s, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken s, String message, Bundle extras) { return 0; }
        /**
         * Recording the origin and accepting the relationship lets the test see which origin the
         * SDK checks.
         */
        @Override protected boolean validateRelationship(CustomTabsSessionToken s, int relation, Uri origin, Bundle extras) {
            validatedOrigins.add(origin);
            return true;
        }
        @Override protected boolean receiveFile(CustomTabsSessionToken s, Uri uri, int purpose, Bundle extras) { return false; }
    }

    @Test
    public void twaModeOpensTheCheckoutThroughTheCustomTabsBrowser() throws Exception {
        PaymentLinksRoutes.browserMode = "twa";
        installCustomTabsBrowser();
        BrowserService service = new BrowserService();
        // Binding to the browser's service component hands back this service's binder in process,
        // so the SDK's Custom Tabs calls reach BrowserService directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.chrome", "CustomTabsService"), service.onBind(new Intent()));
        boot("player-7");
        PaymentLinksRoutes.order("pid-7007", "charge_succeed");
        api.openCheckout("pid-7007", url("sess-7007"));

        Intent browser = browse(startedActivity(activity));
        // In twa mode the checkout origin, which is just scheme and host without the path, is
        // validated twice.
        assertEquals(Arrays.asList(Uri.parse("https://checkout.paylinks.example"), Uri.parse("https://checkout.paylinks.example")),
                service.validatedOrigins);
        assertTrue(browser.getDataString(), browser.getDataString().contains("browserType=twa&redirectUrl="));
        assertEquals("pid-7007", ((OrderResponseModel) next()).getPurchaseId());
    }

    @Test
    public void cancelledOrderCancelsTheSessionAndFails() throws Exception {
        installCustomTabsBrowser();
        boot("player-7");
        ErrorMessage error = (ErrorMessage) purchase("pid-2002", "created");
        assertEquals(ErrorCode.PURCHASE_CANCELED.getCode(), error.getCode());
        // A created state after the return ends as PURCHASE_CANCELED, and the cancel route
        // receives the session token s-pid-2002.
        assertTrue(PaymentLinksRoutes.received("cancel").contains("s-pid-2002"));
        // After a failed purchase the host activity is started again.
        assertEquals("the host screen is brought back", activity.getClass().getName(),
                startedActivity(activity).getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void oldCheckoutFormJoinsTheSessionTokenToTheUrl() throws Exception {
        installCustomTabsBrowser();
        boot("player-7");
        PaymentLinksRoutes.order("pid-3003", "charge_succeed");
        // The deprecated three-argument form takes the session token, purchase ID and base URL.
        // The part of the token after # is dropped, and the rest is joined to the base as a path
        // segment.
        api.openCheckout("sess-3003#ignored", "pid-3003", "https://checkout.paylinks.example");

        Intent browser = browse(startedActivity(activity));
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://checkout.paylinks.example/sess-3003?cot="));
        OrderResponseModel order = (OrderResponseModel) next();
        assertEquals("sess-3003", order.getSessionToken());
        assertEquals("pid-3003", order.getPurchaseId());
    }

    @Test
    public void subscriptionPageOpensAsGivenWithoutPolling() throws Exception {
        installCustomTabsBrowser();
        boot("player-sub");
        api.openSubscriptionManager("https://subs.paylinks.example/manage");
        Intent browser = browse(startedActivity(activity));
        assertEquals("https://subs.paylinks.example/manage", browser.getDataString());
        // The short wait gives any poll time to happen before the test checks that none did and
        // that no callback arrived.
        Thread.sleep(300);
        assertTrue(PaymentLinksRoutes.received("orders").stream().noneMatch(o -> o.contains("player-sub")));
        assertNull(results.poll());
    }

    @Test
    public void settingsAndQueries() throws Exception {
        installCustomTabsBrowser();
        // This init overload takes an extra version string, which getSdkVersion appends in
        // parentheses.
        api.init(activity, new ConfigModel("pk_test_1", "sandbox"), "player-7", "2.1", callback);
        awaitInitialized();

        assertEquals("v1.4.0 (2.1)", api.getSdkVersion());
        assertEquals(Boolean.TRUE, api.checkCapabilities());
        assertTrue(api.setDebugMode(true));
        assertTrue(api.setPortraitOrientationLock(true));
        // A CheckoutActivity built directly with the url_key extra shows that the portrait lock
        // set just before applies to its requested orientation.
        Intent checkout = new Intent(activity, CheckoutActivity.class).putExtra("url_key", url("sess-6"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get().getRequestedOrientation());
        // setBrowserMode returns the mode that is in effect after the call.
        assertEquals("cct", api.setBrowserMode("cct"));

        ICheckoutPlugin webview = new ICheckoutPlugin() {
            @Override public String getType() { return "plugin_checkout_webview"; }
            @Override public String getVersion() { return "1"; }
            @Override public DefaultLifecycleObserver getLifecycleObserver() { return new DefaultLifecycleObserver() { }; }
            @Override public void openCheckout(CheckoutActivity parent, Bundle params) { }
            @Override public boolean isCompatible(Context context) { return true; }
        };
        // The returned list holds the registered plugin types, with the new one after the external
        // and Custom Tabs ones.
        assertEquals(Arrays.asList("plugin_checkout_external", "plugin_checkout_chrome_tab", "plugin_checkout_webview"),
                api.registerPlugin(webview));
    }

    @Test
    public void logsAndEventsReachTheServerOnceTheNetworkIsUp() throws Exception {
        boot("player-telemetry");
        // Boot logs carry the customer ID, the BootService.initBoot source and the SDK version
        // without the v prefix.
        assertTrue(await(PaymentLinksRoutes.received("logs"), body -> body.contains("\"customerId\":\"player-telemetry\"")
                && body.contains("\"sourceName\":\"BootService.initBoot\"") && body.contains("\"sdkV\":\"1.4.0\"")));
        Predicate<String> bootEvent = body -> body.contains("\"eventName\":\"CHECKOUT_SDK_BOOT_LOADED\"")
                && body.contains("\"playerId\":\"player-telemetry\"");
        // Logs are already on the server at this point, but the boot event has not been sent.
        assertFalse("nothing is sent while the network state is unknown",
                PaymentLinksRoutes.received("events").stream().anyMatch(bootEvent));

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Calling onAvailable on every registered network callback reports the network as up,
        // after which the boot event is sent.
        for (ConnectivityManager.NetworkCallback network : shadowOf(connectivity).getNetworkCallbacks()) {
            network.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertTrue(await(PaymentLinksRoutes.received("events"), bootEvent));
    }

    @Test
    public void purchaseIdAndUrlAreValidatedAndABrowserIsRequired() throws Exception {
        boot("player-7");
        api.openCheckout("pid-4004", url("sess-4004"));
        assertEquals("no custom tabs browser blocks even the external mode",
                ErrorCode.BROWSER_DISABLED_OR_NOT_AVAILABLE.getCode(), ((ErrorMessage) next()).getCode());

        installCustomTabsBrowser();
        // A space and an exclamation mark make the purchase ID invalid.
        api.openCheckout("pid 4004!", url("sess-4004"));
        assertEquals(ErrorCode.INVALID_ARGUMENT_PURCHASE_ID.getCode(), ((ErrorMessage) next()).getCode());
        // Compared with url(), this URL lacks only the #pay fragment, and it is rejected as
        // INVALID_ARGUMENT_PARSED_URL.
        api.openCheckout("pid-4004", "https://checkout.paylinks.example/sess-4004");
        assertEquals(ErrorCode.INVALID_ARGUMENT_PARSED_URL.getCode(), ((ErrorMessage) next()).getCode());
        assertNull("validation errors start nothing", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void orderStatesEndInTheirErrors() throws Exception {
        installCustomTabsBrowser();
        boot("player-7");
        assertEquals(ErrorCode.PURCHASE_FAILED.getCode(), ((ErrorMessage) purchase("pid-5001", "charge_failed")).getCode());
        // Each failed purchase restarts the host activity, so that intent is consumed here to keep
        // the next purchase's startedActivity from picking it up.
        startedActivity(activity);
        assertEquals(ErrorCode.PURCHASE_ALREADY_CANCELED.getCode(),
                ((ErrorMessage) purchase("pid-5002", "payment_canceled")).getCode());
        startedActivity(activity);
        assertEquals("three payment_pending replies close and cancel the session", ErrorCode.PURCHASE_CANCELED.getCode(),
                ((ErrorMessage) purchase("pid-5003", "payment_pending")).getCode());
        assertTrue(PaymentLinksRoutes.received("cancel").contains("s-pid-5003"));
        // Three polls were made for pid-5003 before the session was cancelled.
        assertEquals(3, PaymentLinksRoutes.received("orders").stream().filter(o -> o.startsWith("pid-5003/")).count());
    }

    @Test
    public void browserModeOverrideTakesOnlyAModeThatAPluginServes() throws Exception {
        // With overrideConfig on, setBrowserMode leaves the mode at external for webview, a mode
        // no registered plugin serves, and accepts cct.
        PaymentLinksRoutes.overrideConfig = true;
        installCustomTabsBrowser();
        boot("player-7");
        assertEquals("no webview plugin is registered", "external", api.setBrowserMode("webview"));
        assertEquals("cct", api.setBrowserMode("cct"));
    }
}
