/*
 * Sends info and warning messages to the Android log under one tag only while the static debug
 * flag is set. Errors are always logged. The flag is process-wide and stays false until
 * setEnableDebug(true) is called.
 */
package com.calranor.orion.pushnotifications;

import android.util.Log;

public class Logger {
    public static final String TAG = "PushNotifications";
    private static boolean enableDebug;

    public static boolean isEnableDebug() {
        return enableDebug;
    }

    public static void setEnableDebug(boolean enableDebug) {
        Logger.enableDebug = enableDebug;
    }

    public static void logInfo(String msg) {
        if (enableDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void logWarning(String msg) {
        if (enableDebug) {
            Log.w(TAG, msg);
        }
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
