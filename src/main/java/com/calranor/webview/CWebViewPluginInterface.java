package com.calranor.webview;

import android.app.Activity;

/**
 * Interface exposed to the web view's JavaScript under getInterfaceName(), and called by the
 * plug-in to forward events.
 */
public interface CWebViewPluginInterface {
	String getInterfaceName();

	void call(String param);

	void call(String className, String param);

	boolean isGoBackCallbackSet();

	Activity getActivity();

	void SetKeyboardVisible(boolean visible);
}
