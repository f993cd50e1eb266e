/*
 * Holds process-wide static settings (debug flag, Houston environment, game id) plus tag-based
 * logging and price formatting; the fields read false and 0 until Monetisation's Native setters
 * write them.
 */
package com.calranor.orion.monetisationcore;

import android.util.Log;

public class Utils {

    private static final String TAG = "MonetisationCore";

    private static boolean enableDebug;
    private static int houstonEnv;
    private static int houstonGameId;

    public static boolean isEnableDebug() {
        return enableDebug;
    }

    public static void setEnableDebug(boolean enableDebug) {
        Utils.enableDebug = enableDebug;
    }

    public static int getHoustonEnv(){ return houstonEnv; }

    public static void setHoustonEnv(int env){ houstonEnv = env; }

    public static int getHoustonGameId(){ return houstonGameId; }

    public static void setHoustonGameId(int gameId){ houstonGameId = gameId; }

    public static void Log(final String message) {
        // Debug lines are dropped unless the debug flag is on, while LogWarning and LogError
        // always write.
        if (isEnableDebug()) {
            Log.d(TAG, message);
        }
    }

    public static void LogWarning(final String message) {
        Log.w(TAG, message);
    }

    public static void LogError(final String message) {
        Log.e(TAG, message);
    }

    public static String FormatPrice(double power, String baseValue){
        // Inserts a decimal point 'power' characters from the end,
        // e.g. FormatPrice(2, "6699") -> "66.99".
        // A power outside [0, length] returns the value unchanged.
        if((power < 0) || (power > baseValue.length()))
            return baseValue;

        StringBuilder sb = new StringBuilder(baseValue);
        // The cast truncates a fractional power: FormatPrice(2.7, "6699") passes the check and
        // inserts at 4 - 2 = 2, giving "66.99"; a power equal to the length gives a leading point,
        // as "99" with 2 gives ".99".
        sb.insert(baseValue.length() - (int)power, '.');

        return sb.toString();
    }
}
