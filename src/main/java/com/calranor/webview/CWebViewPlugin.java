package com.calranor.webview;

/**
 * Web view plug-in. Only the member CustomTabsActivity uses is here.
 */
public class CWebViewPlugin {
	// Completion URL handed over by CustomTabsActivity when the completion redirect arrives.
	public static String mCustomTabsCompletionUrl;
}
