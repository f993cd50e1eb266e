package com.calranor.orion.privacycore.privacy;

@FunctionalInterface
public interface GoogleAdvertisingEvents {
    void OnGoogleAdvertisingIdReceived(String id, boolean isLimitAdTrackingEnabled);
}
