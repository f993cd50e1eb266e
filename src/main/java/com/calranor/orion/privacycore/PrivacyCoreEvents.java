package com.calranor.orion.privacycore;

/**
 * Results of PrivacyCore; OnInitialized and the request callbacks arrive on the network thread.
 */
public interface PrivacyCoreEvents
{
    void OnInitialized(String zone, String error);
    void OnDeleteAccountRequested(String json, int responseCode);
    void OnDeleteAccountCancelled(String json, int responseCode);
    void OnAccountRegistered(String json, int responseCode);
    void OnConsentCheckReceived(String json, int responseCode);
}
