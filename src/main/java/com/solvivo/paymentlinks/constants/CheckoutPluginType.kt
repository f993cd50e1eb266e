package com.solvivo.paymentlinks.constants

/**
 * Plugin type constant for the ChromeTabPlugin.
 * Enables Chrome Custom Tabs (CCT) and Trusted Web Activities (TWA) for checkout.
 */
const val CHECKOUT_PLUGIN_TYPE_CHROME_TAB = "plugin_checkout_chrome_tab"

/**
 * Plugin type constant for WebView checkout.
 */
const val CHECKOUT_PLUGIN_TYPE_WEBVIEW = "plugin_checkout_webview"

/**
 * Plugin type constant for external checkout.
 */
const val CHECKOUT_PLUGIN_TYPE_EXTERNAL = "plugin_checkout_external"
