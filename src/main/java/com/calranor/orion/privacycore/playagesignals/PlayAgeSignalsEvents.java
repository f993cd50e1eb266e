package com.calranor.orion.privacycore.playagesignals;

public interface PlayAgeSignalsEvents {
    void OnPlayAgeSignalsReceived(int ageLower, int ageUpper, String installId, int userStatus);
}
