package com.calranor.orion.privacycore.logger;

import android.util.Log;

public class Logger {
    public static final String TAG = "PrivacyCore";
    public static boolean EnableDebug;

    /**
     * Info and verbose messages appear only when EnableDebug is set. Errors are always logged.
     */
    public static void logInfo(String msg) {
        if (EnableDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void logVerbose(String msg) {
        if (EnableDebug) {
            Log.v(TAG, msg);
        }
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
