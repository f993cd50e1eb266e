/*
 * Drives CustomTabsActivity through Robolectric activity controllers using open, close and
 * redirect intents. Opening with a URL launches an ACTION_VIEW intent that carries a Custom Tabs
 * session extra, and enables the CustomTabsIntentFilter alias component. A browsable redirect then
 * resolves to that alias and is handed to the activity as a new intent. The activity stores it in
 * the static CWebViewPlugin.mCustomTabsCompletionUrl and finishes, and destroying the activity
 * disables the alias again. The other tests cover finishing on the close action, on a return
 * through onRestart after a launch, and on recreation. They also cover the logged failures for a
 * missing URL and for an intent that is not the completion redirect.
 */
package com.calranor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsActivityTest {
    private Context context;
    private PackageManager packageManager;
    private ComponentName alias;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        packageManager = context.getPackageManager();
        // The alias is addressed as the package name plus .CustomTabsIntentFilter, and its enabled
        // state is what the tests check before and after the activity's life.
        alias = new ComponentName(context.getPackageName(), context.getPackageName() + ".CustomTabsIntentFilter");
        // The completion URL is a static field, so it is cleared before each test to keep one
        // test's redirect from showing up in another.
        CWebViewPlugin.mCustomTabsCompletionUrl = null;
    }

    private ActivityController<CustomTabsActivity> start(Intent intent) {
        // setClass keeps the caller's action and extras but points the intent at
        // CustomTabsActivity, and setup runs the activity through to resume.
        return Robolectric.buildActivity(CustomTabsActivity.class, intent.setClass(context, CustomTabsActivity.class)).setup();
    }

    @Test
    public void opensTheTabAndTakesTheCompletionRedirect() {
        ActivityController<CustomTabsActivity> controller = start(new Intent(CustomTabsActivity.OPEN_ACTION)
                .putExtra(CustomTabsActivity.URL_EXTRA, "https://shop.example/offer?id=4"));

        // The first intent the activity started is the one that opens the tab.
        Intent tab = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://shop.example/offer?id=4", tab.getDataString());
        // The session extra is what makes this plain ACTION_VIEW intent open as a custom tab.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(alias));

        // The browser's redirect reaches the activity through the alias while it is enabled.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("invincibleguardians://completion?status=ok"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager resolves the completion scheme to the alias while the alias is
        // enabled.
        ResolveInfo target = packageManager.resolveActivity(redirect, 0);
        assertEquals(alias.getClassName(), target.activityInfo.name);
        // The redirect is delivered the way the platform would deliver it to the running activity,
        // through onNewIntent.
        controller.newIntent(redirect);
        assertEquals("invincibleguardians://completion?status=ok", CWebViewPlugin.mCustomTabsCompletionUrl);
        assertTrue(controller.get().isFinishing());

        // Tearing down the activity is what disables the alias again.
        controller.pause().stop().destroy();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(alias));
    }

    @Test
    public void closesOnTheCloseActionAndAfterALaunch() {
        ActivityController<CustomTabsActivity> controller = start(new Intent(CustomTabsActivity.OPEN_ACTION)
                .putExtra(CustomTabsActivity.URL_EXTRA, "https://shop.example/"));
        assertFalse(controller.get().isFinishing());
        // A close action sent as a new intent finishes an activity that had stayed open after
        // launching its tab.
        controller.newIntent(new Intent(CustomTabsActivity.CLOSE_ACTION));
        assertTrue(controller.get().isFinishing());

        // Back from the tab: the activity comes back through onRestart and closes.
        controller = start(new Intent(CustomTabsActivity.OPEN_ACTION)
                .putExtra(CustomTabsActivity.URL_EXTRA, "https://shop.example/"));
        // Pause, stop and restart stand for the user coming back from the tab.
        controller.pause().stop().restart();
        assertTrue(controller.get().isFinishing());

        // Recreated after a launch (rotation): closes instead of opening the tab again.
        controller = start(new Intent(CustomTabsActivity.OPEN_ACTION)
                .putExtra(CustomTabsActivity.URL_EXTRA, "https://shop.example/"));
        // Clearing the first launch means any intent found after recreate would be a second
        // launch.
        shadowOf(controller.get()).clearNextStartedActivities();
        // The recreated activity gets the same open intent, but it finishes without starting
        // anything.
        controller.recreate();
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void missingUrlAndInvalidIntentsAreLoggedAndSetNothing() {
        ActivityController<CustomTabsActivity> controller = start(new Intent(CustomTabsActivity.OPEN_ACTION));
        // Without a URL extra no tab is launched, and the failure is only logged.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("UbiOverlay").stream().anyMatch(l -> l.msg.contains("Null URL string")));
        // No tab was launched, so a return through onRestart keeps the activity.
        controller.pause().stop().restart();
        assertFalse(controller.get().isFinishing());

        // A plain https VIEW intent is not taken as a completion redirect, so the URL stays null
        // but the activity still finishes.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/completion")));
        assertNull(CWebViewPlugin.mCustomTabsCompletionUrl);
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowLog.getLogsForTag("UbiOverlay").stream().anyMatch(l -> l.msg.contains("Invalid intent received")));
    }
}
