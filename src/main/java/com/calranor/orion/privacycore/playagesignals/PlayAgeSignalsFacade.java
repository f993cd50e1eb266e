/*
 * Chooses at construction between the fake and the Google-backed implementation and forwards every
 * call to it. Both share one loaded "PrivacyManager" key-value store. A request made without
 * events sends its results to the static native method instead. It does so through one listener,
 * created on the first such request and reused afterwards.
 */
package com.calranor.orion.privacycore.playagesignals;

import android.app.Activity;

import com.calranor.orion.privacycore.storage.KeyValueStore;

public class PlayAgeSignalsFacade implements IPlayAgeSignals {

    private final IPlayAgeSignals playAgeSignals;
    private PlayAgeSignalsEvents nativePlayAgeSignalsEvents;

    public PlayAgeSignalsFacade(Activity mainActivity, boolean isUnitTest, int testMode, int fakeLowerBoundAge, int fakeUpperBoundAge) {
        // Load is called once here, before the store is handed to the chosen implementation.
        KeyValueStore keyValueStore = new KeyValueStore(mainActivity, "PrivacyManager");
        keyValueStore.Load();

        if (isUnitTest)
        {
            playAgeSignals = new FakePlayAgeSignals(testMode, fakeLowerBoundAge, fakeUpperBoundAge, keyValueStore);
        } else {
            playAgeSignals = new GooglePlayAgeSignals(mainActivity, keyValueStore);
        }
    }

    @Override
    public boolean IsPlayAgeSignalsAvailable() {
        return playAgeSignals.IsPlayAgeSignalsAvailable();
    }

    @Override
    public void RequestPlayAgeSignals(PlayAgeSignalsEvents ageSignalsEvents) {
        if (ageSignalsEvents != null) {
            playAgeSignals.RequestPlayAgeSignals(ageSignalsEvents);
        }
        else {
            // Created on the first request without events and then kept, so repeated native
            // requests reuse a single listener object.
            if (nativePlayAgeSignalsEvents == null) {
                nativePlayAgeSignalsEvents = createPlayAgeSignalsEventsForNative();
            }

            //Do the call with our own version of listener (that call native)
            playAgeSignals.RequestPlayAgeSignals(nativePlayAgeSignalsEvents);
        }
    }

    private PlayAgeSignalsEvents createPlayAgeSignalsEventsForNative(){
        return new PlayAgeSignalsEvents() {
            @Override public void OnPlayAgeSignalsReceived(int ageLower, int ageUpper, String installId, int userStatus) {
                OnNativePlayAgeSignalsReceived(ageLower, ageUpper, installId, userStatus);
            }
        };
    }

    /**
     * Implemented outside Java; the result of each request made with null events arrives here with
     * the same four values.
     */
    public static native void OnNativePlayAgeSignalsReceived(int ageLower, int ageUpper, String installId, int userStatus);
}
