/*
 * Finds this app's entry among the running app processes by matching the process name to the
 * package name and returns its importance. The foreground check compares that importance with
 * IMPORTANCE_FOREGROUND.
 */
package com.calranor.orion.pushnotifications;

import android.app.ActivityManager;
import android.content.Context;

public class OrionApplicationHelper {
    public static int getApplicationImportance(Context context) {
        Logger.logInfo("getApplicationImportance");

        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo =
                activityManager.getRunningAppProcesses().stream()
                        .filter(p -> p.processName.equals(packageName))
                        .findFirst()
                        .orElse(null);

        // When no process name matches the package name, 0 is returned. This never equals
        // IMPORTANCE_FOREGROUND (100), so the app then counts as not in the foreground.
        int importance = runningAppProcessInfo == null ? 0 : runningAppProcessInfo.importance;

        Logger.logInfo("getApplicationImportance: " + importance);

        return importance;
    }


    public static boolean isApplicationRunningInForeground(Context context) {
        Logger.logInfo("isApplicationRunningInForeground");

        boolean applicationRunningInForeground = getApplicationImportance(context) == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

        Logger.logInfo("isApplicationRunningInForeground: " + applicationRunningInForeground);

        return applicationRunningInForeground;
    }
}
