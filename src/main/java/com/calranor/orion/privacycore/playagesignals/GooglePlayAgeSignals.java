/*
 * Asks Google Play for age signals through a manager built from the activity's application
 * context, then forwards the outcome to the caller's events. A successful result saves a non-null
 * install id under "GoogleInstallId" and reports the bounds, using defaults for missing fields. A
 * task failure reports unknown bounds (-1) with a null install id. So does an exception thrown
 * while creating or calling the manager.
 */
package com.calranor.orion.privacycore.playagesignals;

import android.app.Activity;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.calranor.orion.privacycore.logger.Logger;
import com.calranor.orion.privacycore.storage.KeyValueStore;

public class GooglePlayAgeSignals implements IPlayAgeSignals {
    private final Activity mainActivity;
    private final KeyValueStore keyValueStore;

    public GooglePlayAgeSignals(Activity currentActivity, KeyValueStore keyValueStore)
    {
        this.mainActivity = currentActivity;
        this.keyValueStore = keyValueStore;
    }

    @Override
    public boolean IsPlayAgeSignalsAvailable(){
        return true;
    }

    @Override
    public void RequestPlayAgeSignals(PlayAgeSignalsEvents events)
    {
        try {
            var ageSignalsManager = AgeSignalsManagerFactory.create(mainActivity.getApplicationContext());

            ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnFailureListener(throwable -> {
                    Logger.logError("[RequestPlayAgeSignals] failed: " + throwable);

                    // A non-AgeSignalsException failure has no error code, so
                    // GoogleInternalErrorCode (-100) is reported instead.
                    var ageSignalsException = (throwable instanceof AgeSignalsException) ? (AgeSignalsException)throwable : null;
                    // On failure, the age bounds are reported as unknown (-1)
                    events.OnPlayAgeSignalsReceived( UnknownLowerBound, UnknownUpperBound, null, ageSignalsException != null ? ageSignalsException.getErrorCode() : GoogleInternalErrorCode);
                })
                .addOnSuccessListener(result -> {

                    Integer ageLower = result.ageLower();
                    Integer ageUpper = result.ageUpper();
                    Integer userStatus = result.userStatus();
                    String installId = result.installId();

                    Logger.logInfo("[RequestPlayAgeSignals] completed (" + ageLower + ", " + ageUpper + ") userStatus: " + userStatus + " installId: " + installId);

                    // A missing install id leaves the stored value untouched, and the callback
                    // then receives an empty string rather than null.
                    if (installId != null) {
                        keyValueStore.SetString("GoogleInstallId", installId);
                        keyValueStore.Save(); // persist the installId
                    }

                    // Example: ageLower 13, ageUpper null and userStatus null yield (13, 99, id,
                    // 99) through the fallback constants.
                    events.OnPlayAgeSignalsReceived(ageLower != null ? ageLower : DefaultLowerBound, ageUpper != null ? ageUpper : DefaultUpperBound, installId != null ? installId : "", userStatus != null ? userStatus : GoogleInternalNullCode);
                });
        } catch (Exception e) {
            Logger.logError("[RequestPlayAgeSignals] exception: " + e);
            // Failures thrown synchronously, such as from the manager factory, report through the
            // same callback as task failures, with the same unknown bounds and error code.
            events.OnPlayAgeSignalsReceived(UnknownLowerBound, UnknownUpperBound, null, GoogleInternalErrorCode);
        }
    }
}
