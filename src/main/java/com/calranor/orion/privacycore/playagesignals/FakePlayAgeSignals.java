/*
 * Produces age-signal results without contacting Play. RequestPlayAgeSignals builds a result from
 * the constructor values plus a fresh random install id, then hands it to the library's fake
 * manager. It reacts to the returned task the same way the Google-backed class does. On success,
 * the install id is saved under "GoogleInstallId" in the shared store before the caller's events
 * get the bounds. On failure, the events get the interface's unknown bounds and an error code.
 */
package com.calranor.orion.privacycore.playagesignals;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.calranor.orion.privacycore.logger.Logger;
import com.calranor.orion.privacycore.storage.KeyValueStore;

import java.util.UUID;

public class FakePlayAgeSignals implements IPlayAgeSignals {
    /**
     * Passed straight to setUserStatus, so it becomes the userStatus reported on success.
     */
    private final int testMode;
    private final KeyValueStore keyValueStore;
    private final int fakeLowerBoundAge;
    private final int fakeUpperBoundAge;

    public FakePlayAgeSignals(int testMode, int fakeLowerBoundAge, int fakeUpperBoundAge, KeyValueStore keyValueStore) {
        this.testMode = testMode;
        this.keyValueStore = keyValueStore;
        this.fakeLowerBoundAge = fakeLowerBoundAge;
        this.fakeUpperBoundAge = fakeUpperBoundAge;
    }

    @Override
    public boolean IsPlayAgeSignalsAvailable(){
        return true;
    }

    @Override
    public void RequestPlayAgeSignals(PlayAgeSignalsEvents events)
    {
        // A new UUID is made for each request, so every call stores and reports a different
        // install id.
        String installId = UUID.randomUUID().toString();
        // Create a mock result
        AgeSignalsResult result = AgeSignalsResult.builder()
                .setUserStatus(this.testMode)
                .setAgeLower(this.fakeLowerBoundAge)
                .setAgeUpper(this.fakeUpperBoundAge)
                .setInstallId(installId)
                .build();

        // Initialize the fake manager with the mock result
        FakeAgeSignalsManager fakeAgeSignalsManager = new FakeAgeSignalsManager();
        // Primed before checkAgeSignals is called, so that call yields this result.
        fakeAgeSignalsManager.setNextAgeSignalsResult(result);

        // Check age signals using the fake manager
        fakeAgeSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build())

            .addOnFailureListener(throwable -> {
                Logger.logError("[FakeRequestPlayAgeSignals] failed: " + throwable);

                // Only AgeSignalsException carries an error code; any other throwable is reported
                // as GoogleInternalErrorCode (-100), with an empty install id.
                var ageSignalsException = (throwable instanceof AgeSignalsException) ? (AgeSignalsException)throwable : null;
                // On failure, the age bounds are reported as unknown (-1)
                events.OnPlayAgeSignalsReceived( UnknownLowerBound, UnknownUpperBound, "", ageSignalsException != null ? ageSignalsException.getErrorCode() : GoogleInternalErrorCode);
            })
            .addOnSuccessListener(ageSignalsResult -> {

                Integer ageLower = ageSignalsResult.ageLower();
                Integer ageUpper = ageSignalsResult.ageUpper();
                Integer userStatus = ageSignalsResult.userStatus();

                Logger.logInfo("[FakeRequestPlayAgeSignals] completed (" + ageLower + ", " + ageUpper + ") userStatus: " + userStatus + " installId: " + ageSignalsResult.installId());

                // Saved before the callback fires, so a listener reading the store afterwards
                // finds the new id.
                keyValueStore.SetString("GoogleInstallId", ageSignalsResult.installId());
                keyValueStore.Save(); // persist the installId

                // Null fields fall back to lower bound 0, upper bound 99 and status
                // GoogleInternalNullCode (99).
                events.OnPlayAgeSignalsReceived(ageLower != null ? ageLower : DefaultLowerBound, ageUpper != null ? ageUpper : DefaultUpperBound, ageSignalsResult.installId(), userStatus != null ? userStatus : GoogleInternalNullCode);
            });
    }
}
