/*
 * Fetches the device's advertising identifier and limit-ad-tracking flag on a new background
 * thread, because the lookup blocks. Both values go to the caller's GoogleAdvertisingEvents
 * callback, which therefore runs on that worker thread and not the caller's.
 */
package com.calranor.orion.privacycore.privacy;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.calranor.orion.privacycore.logger.Logger;

public class GoogleAdvertising {

    public static void GetAdvertisingId(Context context, GoogleAdvertisingEvents googleAdvertisingEvents) throws Exception
    {
        Thread threadAdvertisingId = new Thread(() ->
        {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                Logger.logInfo("GetGoogleAdvertisingId: " + adInfo.getId());
                Logger.logInfo("isLimitAdTrackingEnabled: " + adInfo.isLimitAdTrackingEnabled());
                googleAdvertisingEvents.OnGoogleAdvertisingIdReceived(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
            } catch (Exception e) {
                Logger.logError("GetGoogleAdvertisingId Error: " + e.getMessage());
                // A failure is reported as a null id and false, not as an exception, because
                // GetAdvertisingId has already returned by the time the worker runs.
                googleAdvertisingEvents.OnGoogleAdvertisingIdReceived(null, false);
            }
        });

        threadAdvertisingId.start();
    }
}
