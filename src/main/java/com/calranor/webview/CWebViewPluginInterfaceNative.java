package com.calranor.webview;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Receives JavaScript calls from a web view and forwards them to native function pointers set from
 * native code.
 */
public class CWebViewPluginInterfaceNative implements CWebViewPluginInterface {

	/**
	 * The first argument is a native function address; zero means no callback is registered.
	 */
	public static native void callNativeCallback(long functionPointer, String event);

	// Private properties
    private static final String TAG = "UbiWebview";
	private Activity mActivity;
	private long mNativeCallbackAddress;
	private long mNativeOnBackButtonPressedCallbackAddress;
	private long mNativeOnStartedCallbackAddress;

	// Mutex variable(s)
	private final Object mCallbackLock = new Object();
	private final Object mOnStartedCallbackLock = new Object();
	private final Object mOnBackButtonPressedCallbackLock = new Object();

	/**
	 * Constructor.
	 * @param activity the activity in which the object is called
	 */
	public CWebViewPluginInterfaceNative(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Return name of the interface.
	 * This name is used by JavaScript code to identify the interface.
	 */
	@Override
	public String getInterfaceName() {
		return "WebViewPluginNative";
	}

	/**
	 * Call from JavaScript, forwarding the given parameters.
     * @param param Parameters to send with the call
	 */
	@Override
	@JavascriptInterface
	public void call(final String param) {
		// Calls from JavaScript arrive with the name "CallFromJS", which matches no branch and is
		// only logged.
		call("CallFromJS", param);
	}

	/**
	 * Call function with specified name, and send parameters.
     * @param className Name of the function to call
	 * @param param Parameters to send to the function
	 */
    @Override
    public void call(String className, String param) {
		if (className.equals("CallOnHooked")) {
	    	synchronized (mCallbackLock) {
				// Only the hooked callback warns when unset; the other two are silently skipped.
				if (mNativeCallbackAddress == 0) {
                    Log.w(TAG, "[WARNING] Web View callback is not set!");
				} else {
					// The native call runs while the lock is held, so removeNativeCallback waits
					// until it returns.
					callNativeCallback(mNativeCallbackAddress, param);
				}
	    	}
		} else if (className.equals("CallOnStarted")) {
	    	synchronized(mOnStartedCallbackLock) {
				if (mNativeOnStartedCallbackAddress != 0) {
					callNativeCallback(mNativeOnStartedCallbackAddress, param);
				}
	    	}
		} else if (className.equals("CallOnBackButtonPressed")) {
	    	synchronized(mOnBackButtonPressedCallbackLock) {
				if (mNativeOnBackButtonPressedCallbackAddress != 0)
					callNativeCallback(mNativeOnBackButtonPressedCallbackAddress, param);
	    	}
		} else {
            Log.i(TAG, "Callback ignored for ["+className+"] "+param);
		}
	}

	/**
	 * Set callback for calls from Java to native.
	 * @param callbackAddress Address of the call back
	 */
	public void setNativeCallback(long callbackAddress) {
		synchronized (mCallbackLock) {
			mNativeCallbackAddress = callbackAddress;
		}
	}
	
	/**
	 * Remove callback for calls from Java to native.
	 */
	public void removeNativeCallback() {
		synchronized (mCallbackLock) {
			// Zero marks the callback as removed; call() checks for zero before invoking.
			mNativeCallbackAddress = 0;
		}
	}
	
	/**
	 * Set callback from onStarted for calls from Java to native.
	 * @param callbackAddress Address of the call back
	 */
	public void setNativeOnStartedCallback(long callbackAddress) {
		synchronized (mOnStartedCallbackLock) {
			mNativeOnStartedCallbackAddress = callbackAddress;
		}
	}
	
	/**
	 * Remove callback from onStarted for calls from Java to native.
	 */
	public void removeNativeOnStartedCallback() {
		synchronized (mOnStartedCallbackLock) {
			mNativeOnStartedCallbackAddress = 0;
		}
	}

	/**
	 * Set callback for OnBackButtonPressed
	 * @param callbackAddress Address of the call back
	 */
	public void setNativeOnBackButtonPressedCallback(long callbackAddress) {
		synchronized(mOnBackButtonPressedCallbackLock)
		{
			mNativeOnBackButtonPressedCallbackAddress = callbackAddress;
		}
	}

	/**
	 * Remove callback for OnBackButtonPressed
	 */
	public void removeNativeOnBackButtonPressedCallback() {
		synchronized(mOnBackButtonPressedCallbackLock)
		{
			mNativeOnBackButtonPressedCallbackAddress = 0;
		}
	}

	/**
	 * Check whether a goBack callback is set
	 * @return Whether a goBack callback is set
	 */
	@Override
	public boolean isGoBackCallbackSet() {
		synchronized(mOnBackButtonPressedCallbackLock) {
			// True exactly when a back-button callback address is non-zero.
			return mNativeOnBackButtonPressedCallbackAddress != 0;
		}
	}

	@Override
    public Activity getActivity() {
        return mActivity;
    }

	/**
	 * Set the visibility of the virtual keyboard
	 */
	@Override
	public void SetKeyboardVisible(boolean visible)
	{

	}
}
