package com.calranor.webview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import unnamed.ContextNativeBridge;

/**
 * Opens a URL in a Custom Tab, closes on request, and captures the completion redirect back into
 * the app.
 */
public class CustomTabsActivity extends Activity {
    public static final String CLOSE_ACTION = "CustomTabsActivity.action_close";
    public static final String OPEN_ACTION =  "CustomTabsActivity.action_open";
    // The name of the extra in the intent containing the URL to open.
    public static final String URL_EXTRA = "url";

    private static final String TAG = "UbiOverlay";

    // If the Custom Tab has been launched this session, to avoid getting sent to the Custom Tab again
    // on rotation or onResume.
    private static final String CUSTOM_TABS_WAS_LAUNCHED_KEY =
            "com.calranor.webview.CUSTOM_TABS_WAS_LAUNCHED_KEY";
    /**
     * Set once a tab has been launched; it is saved across recreation so the activity closes
     * rather than relaunching.
     */
    private boolean mCustomTabsWasLaunched;

    /**
     * Enables or disables the CustomTabsIntentFilter component.
     */
    private void setIntentFilterEnabled(final Context context, boolean enabled) {
        // Turns the package's CustomTabsIntentFilter component on or off without killing the app.
        int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName customTabsIntentFilterName = new ComponentName(getPackageName(),
                getPackageName() + ".CustomTabsIntentFilter");
        context.getPackageManager().setComponentEnabledSetting(customTabsIntentFilterName,
                newState, PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables the intent filter when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The filter is only enabled while this activity exists, so completion redirects reach the
        // app only during a flow.
        setIntentFilterEnabled(this, false);
    }

    /**
     * Loads the native library and initializes it.
     */
    public void loadNativeLibrary() {
        // Load the library.
        final Context context = getApplicationContext();
        System.loadLibrary("eWalQoFVhVbBV");
        ContextNativeBridge.initialize(context);
    }

	// Activity Events
    // -------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The native library is loaded after super.onCreate and the first intent has been handled.
        onCreateInternal(savedInstanceState);
        loadNativeLibrary();
    }

    /**
     * Handle the intent.
     */
    void onIntent(Intent intent) {
        String action = intent.getAction();
        if (OPEN_ACTION.equals(action)) {
            String urlStr = intent.getStringExtra(URL_EXTRA);

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            try {
                // Uri.parse throws NullPointerException when the url extra is missing; the flag
                // then stays false.
                customTabsIntent.launchUrl(this, Uri.parse(urlStr));
                mCustomTabsWasLaunched = true;
            } catch (NullPointerException e)
            {
                Log.e(TAG, "[Error] Null URL string" );
            }

        } else if (CLOSE_ACTION.equals(action)) {
            // Handles the redirect whose scheme matches custom_tabs_completion_scheme.
            finish();

		/**
		 * Returning from Custom Tabs Activity by loadUrl("appname://completion") will trigger this.
		 * Let: mCustomTabsCompletionUrl be appName://completion.
		 */
        } else {
            Uri intentData = intent.getData();
            String intentScheme = getString(R.string.custom_tabs_completion_scheme);
            if (intentData != null && intentScheme.equals(intentData.getScheme())) {
                // Hands the full completion URL to CWebViewPlugin through a static field.
                CWebViewPlugin.mCustomTabsCompletionUrl = intentData.toString();
            } else {
                StringBuilder warning = new StringBuilder(150);
                warning.append("[Error] Invalid intent received.\n");
                if (intent.getComponent() != null) {
                    warning.append(" Component Class: ")
                            .append(intent.getComponent().getClassName())
                            .append("\n");
                }
                warning.append(" Action: ")
                        .append(intent.getAction())
                        .append("\n Categories: ");
                Log.e(TAG, warning.append(String.valueOf(intent.getCategories())).toString());
            }
            // The activity finishes whether or not the intent was recognised.
            finish();
        }
    }

    /**
     * Must override to handle the intent if activity is launched
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onIntent(intent);
    }

    /**
	 * This happens if you press back button while the Custom Tab is active.
	 */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to this activity after a tab launch means the user left the tab, so the
        // activity closes.
        if (mCustomTabsWasLaunched) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean(CUSTOM_TABS_WAS_LAUNCHED_KEY, mCustomTabsWasLaunched);
    }

	// Protected Methods
    // -------------------------------------------------------------------------------------------
    protected void onCreateInternal(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check whether Custom Tabs was already launched this session.
        if ((savedInstanceState != null) && savedInstanceState
                .getBoolean(CUSTOM_TABS_WAS_LAUNCHED_KEY)) {
            // On recreation after a launch, it finishes at once instead of opening the tab again.
            finish();
            return;
        }

        // The filter must be enabled before the intent is handled so the completion redirect can
        // be delivered.
        setIntentFilterEnabled(this, true);
        onIntent(getIntent());
    }
}
