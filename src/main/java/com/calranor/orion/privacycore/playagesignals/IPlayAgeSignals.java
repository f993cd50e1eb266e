/*
 * Shared contract and fixed values: -1 marks bounds after a failure, and 0 and 99 fill missing
 * bounds. -100 replaces a missing error code, and 99 a missing status.
 */
package com.calranor.orion.privacycore.playagesignals;

public interface IPlayAgeSignals {
    int UnknownLowerBound = -1;
    int UnknownUpperBound = -1;
    int DefaultLowerBound = 0;
    int DefaultUpperBound = 99;
    int GoogleInternalErrorCode = -100;
    int GoogleInternalNullCode = 99;
    boolean IsPlayAgeSignalsAvailable();
    void RequestPlayAgeSignals(PlayAgeSignalsEvents events);
}
