package com.solvivo.paymentlinks.constants

/**
 * Plugin parameter key for passing the checkout URL to a plugin.
 * This allows the plugin to know which URL to open for the checkout flow.
 */
const val CHECKOUT_PLUGIN_PARAM_KEY_URL = "plugin_param_url"

/**
 * Plugin parameter key for passing the TWA (Trusted Web Activity) flag to a plugin.
 * This indicates whether the checkout should be opened as a TWA or regular CCT (Chrome Custom Tab).
 */
const val CHECKOUT_PLUGIN_PARAM_KEY_IS_TWA = "plugin_param_is_twa"
