/*
 * Works out the user's region and loads privacy rules, then answers consent, age, translation and
 * legal-link questions from those rules and from a persistent key-value store. Initialize starts
 * an asynchronous chain: GetLocation picks a mocked, cached or server-supplied region,
 * OnLocationReceived calls GetRules, and GetRules takes bundled, cached or server rules and passes
 * them to OnRulesReceived, which parses them and fires OnInitialized. Rule-based getters depend on
 * that chain having finished, and the resolver they use is built lazily and cached until the age
 * or flow state changes. The account and consent requests post JSON bodies and pass each response
 * straight to the events object. When no events object is given, those callbacks go to the static
 * native methods.
 */
package com.calranor.orion.privacycore;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.calranor.orion.privacycore.data.DefaultRulesProvider;
import com.calranor.orion.privacycore.data.PrivacyRules;
import com.calranor.orion.privacycore.houston.EncryptionHelper;
import com.calranor.orion.privacycore.logger.Logger;
import com.calranor.orion.privacycore.network.NetworkRequest;
import com.calranor.orion.privacycore.network.NetworkRequestEvents;
import com.calranor.orion.privacycore.privacy.GoogleAdvertising;
import com.calranor.orion.privacycore.rules.LegalRulesResolver;
import com.calranor.orion.privacycore.rules.PrivacyRulesParser;
import com.calranor.orion.privacycore.storage.KeyValueStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

//This class, should __NOT__ import any unity classes.
public class PrivacyCore
{
    /**
     * Store named "PrivacyManager", loaded once in the constructor. Each getter and setter below
     * reads it, and each setter calls Save to persist its change.
     */
    private final KeyValueStore keyValueStore;
    private String product;
    private String key;
    private int timeoutInSeconds;
    /**
     * Stays null until OnRulesReceived gets a non-empty response, so until then GetLegalUrl and
     * GetTranslation return "" and GetUserRegulation returns "WW".
     */
    private PrivacyRules rules;
    private String customServerUrl;
    private String mockLocation;
    /**
     * Built from rules, regulation and age on first use. It is set to null whenever the age is set
     * or the flow is reset, so the next query rebuilds it.
     */
    private LegalRulesResolver resolver;

    private boolean offlineMode;

    private final Activity mainActivity;
    private final PrivacyCoreEvents privacyCoreEvents;

    public PrivacyCore(Activity mainActivity, PrivacyCoreEvents privacyCoreEvents, boolean showDebug)
    {
        this.mainActivity = mainActivity;
        // With a null events argument, every callback is routed to the static native methods
        // declared at the end of the class.
        this.privacyCoreEvents = privacyCoreEvents == null ? createPrivacyCoreEventsForNative() : privacyCoreEvents;

        Logger.EnableDebug = showDebug;

        keyValueStore = new KeyValueStore(mainActivity, "PrivacyManager");
        // Loading here, before any getter runs, makes persisted values such as UserLocation and
        // PrivacyRules visible to the first Initialize call.
        keyValueStore.Load();
    }

    public void Initialize(String product, String key, int timeoutInSeconds, String customServerUrl, String mockLocation, boolean offlineMode)
    {
        Logger.logInfo("Initialize: " +
                "product=" + product +
                " key=" + key +
                " timeoutInSeconds=" + timeoutInSeconds +
                " customServerUrl=" + customServerUrl +
                " mockLocation=" + mockLocation +
                " offlineMode=" + offlineMode);
        // Null or empty arguments get defaults, and a timeout of zero or below becomes 10 seconds.
        // For example, Initialize(null, "", 0, ...) uses "com.calranor", "privacy-v2" and 10.
        this.product = product == null || product.isEmpty() ? "com.calranor" : product;
        this.key = key == null || key.isEmpty() ? "privacy-v2" : key;
        this.timeoutInSeconds = timeoutInSeconds <= 0 ? 10 : timeoutInSeconds;
        this.customServerUrl = customServerUrl == null || customServerUrl.isEmpty() ? "https://keyvalue.service.example" : customServerUrl;
        this.mockLocation = mockLocation;
        this.offlineMode = offlineMode;

        // Starts the asynchronous location, rules and OnInitialized chain, so callers should wait
        // for OnInitialized before using rule-based getters.
        GetLocation();
    }

    public String GetLegalUrl(String legalUrlName)
    {
        Logger.logInfo("GetLegalUrl." + "legalUrlName: " + legalUrlName);

        // Returns an empty string, not null, when rules are not loaded yet or the name is absent.
        if (rules != null && rules.LegalUrls.containsKey(legalUrlName))
            return rules.LegalUrls.get(legalUrlName);

        return "";
    }

    private String GetTranslation(String languageKey, String translationKey)
    {
        // The lookup is lowercase, so translation tables must be keyed in lowercase. For example,
        // "EN-us" looks up "en-us". A null key throws here.
        languageKey = languageKey.toLowerCase();

        Logger.logInfo("GetTranslation." + "languageKey: " + languageKey + " translationKey: " + translationKey);

        String translation = "";

        if (rules != null && rules.Translations.containsKey(languageKey))
        {
            HashMap<String, String> translationMap = rules.Translations.get(languageKey);
            if (translationMap != null && translationMap.containsKey(translationKey))
            {
                translation = translationMap.get(translationKey);

                Logger.logInfo("GetTranslation." + "translation: " + translation);
                return translation;
            }
        }

        return translation;
    }

    /**
     * Tries three keys in order: language-country, then language alone, then "en". For example,
     * ("fr", "CA", "title") tries "fr-CA" (lowercased to "fr-ca"), then "fr", then "en". A
     * translation stored as an empty string counts as not found and also falls through.
     */
    public String GetTranslation(String languageKey, String countryKey, String translationKey)
    {
        String translation = "";

        if (countryKey != null && !countryKey.isEmpty())
        {
            String languageKeyWithCountryCode = languageKey + "-" + countryKey;
            translation = GetTranslation(languageKeyWithCountryCode, translationKey);
        }

        // If nothing was found, search for only the language code.
        if (translation.isEmpty())
        {
            translation = GetTranslation(languageKey, translationKey);
        }

        // If still nothing is found, retrieve it using the fix english key.
        if (translation.isEmpty())
        {
            translation = GetTranslation("en", translationKey);
        }

        return translation;
    }

    public boolean GetAgeGateCompleted()
    {
        // An unset age defaults to -1, and any value of zero or below counts as not completed.
        int userAge = keyValueStore.GetInt("UserAge", -1);

        return userAge > 0;
    }

    /**
     * Recording an age also stamps the registration time in milliseconds and clears the
     * consent-age flag. Dropping the resolver makes age-dependent answers recompute with the new
     * age.
     */
    public void SetUserAge(int age)
    {
        keyValueStore.SetInt("UserAge", age);
        long curTime = System.currentTimeMillis();
        keyValueStore.SetLong("UserRegistrationDate", curTime);
        keyValueStore.SetBoolean("UserPassedConsentAge", false);
        keyValueStore.Save();

        resolver = null;
    }

    public int GetUserAge()
    {
        // The default here is 0 rather than -1, so an unset age reads as 0.
        return keyValueStore.GetInt("UserAge", 0);
    }

    public boolean GetPrivacyFlowCompleted()
    {
        return keyValueStore.GetBoolean("PrivacyFlowCompleted", false);
    }

    public void SetPrivacyFlowCompleted(boolean hasCompleted)
    {
        // The stored rules version only ever moves up. For example, with 3 stored and rules
        // version 2 loaded, 3 is kept. With no rules loaded, -1 takes part in the max, so the
        // stored value stays.
        if (hasCompleted)
        {
            int userLastVersion = keyValueStore.GetInt("LegalRulesVersion", -1);
            int userNewVersion = Math.max(rules != null ? rules.Version : -1, userLastVersion);
            keyValueStore.SetInt("LegalRulesVersion", userNewVersion);
        }
        else
        {
            // Marking the flow incomplete resets the store and drops the cached resolver before
            // the false flag is written and saved.
            keyValueStore.Reset();
            resolver = null;
        }

        keyValueStore.SetBoolean("PrivacyFlowCompleted", hasCompleted);
        keyValueStore.Save();
    }

    public String GetUserRegion()
    {
        // A mocked location from Initialize overrides the stored one. The result is an empty
        // string when neither exists.
        if (mockLocation != null && !mockLocation.isEmpty())
        {
            return mockLocation;
        }

        return keyValueStore.GetString("UserLocation", "");
    }

    public String GetUserRegulation()
    {
        // The region is upper-cased to match Territories keys, so a stored "fr" looks up "FR". An
        // unknown region, or rules not yet loaded, yields "WW".
        String region = GetUserRegion().toUpperCase();
        String regulation = "WW";

        if (rules != null && rules.Territories.containsKey(region))
        {
            regulation = rules.Territories.get(region);
        }

        return regulation;
    }

    public int GetCheckboxStatus(int type)
    {
        // Type 0 selects the marketing checkbox and any other value selects analytics. The result
        // is -1 when the checkbox was never set.
        String key = type == 0 ? "CheckboxStatus_MarketingTracking" : "CheckboxStatus_AnalyticsTracking";
        return keyValueStore.GetInt(key, -1);
    }

    public void SetCheckboxStatus(int type, int value)
    {
        String key = type == 0 ? "CheckboxStatus_MarketingTracking" : "CheckboxStatus_AnalyticsTracking";
        keyValueStore.SetInt(key, value);
        keyValueStore.Save();
    }

    public boolean GetIsConsent()
    {
        // The resolver is cached on first call and built from whatever rules exist at that moment.
        // Calling this before OnInitialized therefore fixes a resolver built without loaded rules
        // until the age is set or the flow is reset.
        return GetResolver().getIsConsent();
    }

    public int GetAgeFrom()
    {
        return GetResolver().getAgeFrom();
    }

    public int GetAgeTo()
    {
        return GetResolver().getAgeTo();
    }

    public boolean GetIsAnalyticsAllowed()
    {
        return GetResolver().getIsAnalyticsAllowed();
    }

    public boolean GetIsMarketingAllowed()
    {
        return GetResolver().getIsMarketingAllowed();
    }

    public boolean GetIsChangeAllowed()
    {
        return GetResolver().getIsChangeAllowed();
    }

    public String[] GetFeaturesAllowed()
    {
        return GetResolver().getFeaturesAllowed().toArray(new String[0]);
    }

    // Returns the rules for user to choose their marketing settings.
    public String[] GetMarketingRules()
    {
        // The copy leaves the rules list untouched. retainAll keeps only the allowed entries in
        // rules order, so [a, b, c] with allowed [c, a] gives [a, c]. Rules must already be
        // loaded.
        List<String> rulesList = new ArrayList<String>(this.rules.MarketingCheckboxes);
        List<String> allowedFeatures = GetResolver().getFeaturesAllowed();
        rulesList.retainAll(allowedFeatures);

        return rulesList.toArray(new String[0]);
    }

    public String[] GetAnalyticsRules()
    {
        // Same filtering as GetMarketingRules, applied to the analytics checkboxes. Rules must
        // already be loaded.
        List<String> rulesList = new ArrayList<String>(this.rules.AnalyticsCheckboxes);
        List<String> allowedFeatures = GetResolver().getFeaturesAllowed();
        rulesList.retainAll(allowedFeatures);

        return rulesList.toArray(new String[0]);
    }

    public int GetAppTrackingTransparencyTrigger()
    {
        // Reads directly from rules, so it requires OnInitialized to have loaded them.
        return this.rules.ATTTrigger;
    }

    public void RequestDeleteAccount(
            int gameId,
            String tokenSecret,
            String appId,
            String idType,
            String id,
            boolean isTest,
            String gameServiceId,
            HashMap<String, String> gameParameters,
            String helpshiftId)
    {
        Logger.logInfo("RequestDeleteAccount called");

        try
        {
            // The advertising ID is looked up first. When the platform reports limited ad
            // tracking, null is passed in place of the ID.
            GoogleAdvertising.GetAdvertisingId(mainActivity.getApplicationContext(), (gaid, gaidIsLimited) -> RequestDeleteAccountInternal(gameId, tokenSecret, appId, idType, id, isTest, gameServiceId, gameParameters, helpshiftId, gaidIsLimited ? null : gaid));
        }
        catch (Exception e)
        {
            // Any failure starting the lookup reaches the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private void RequestDeleteAccountInternal(
            int gameId,
            String tokenSecret,
            String appId,
            String idType,
            String id,
            boolean isTest,
            String gameServiceId,
            HashMap<String, String> gameParameters,
            String helpshiftId,
            String gaid)
    {
        Logger.logInfo("RequestDeleteAccount called");

        try
        {
            // One time value in seconds goes into both the payload and the date header, so the two
            // always match.
            long time = System.currentTimeMillis() / 1000;
            String rfc7231formatedDate = EncryptionHelper.ConvertToRfc7231(time);
            Logger.logInfo("RequestDeleteAccount " + "rfcDateTime = " + rfc7231formatedDate);
            // Game parameters are flattened into alternating key and value entries; for example,
            // {a:1, b:2} becomes [a, 1, b, 2]. A null parameter map throws here.
            String[] gameParametersAsStringArray = new String[gameParameters.size() * 2];
            int index = 0;
            for (Map.Entry<String, String> entry : gameParameters.entrySet())
            {
                gameParametersAsStringArray[index++] = entry.getKey();
                gameParametersAsStringArray[index++] = entry.getValue();
            }

            // EncryptionHelper builds the request body from these fields, including the same time
            // value used for the header.
            String payload = EncryptionHelper.CreateHoustonDeleteAccountRequestPayload(
                    gameId,
                    tokenSecret,
                    time,
                    appId,
                    idType,
                    id,
                    isTest,
                    gameServiceId,
                    gameParametersAsStringArray,
                    helpshiftId,
                    gaid);
            Logger.logInfo("RequestDeleteAccount " + "payload = " + payload);

            // Headers are a flat array of name and value pairs, the layout ExecuteRequest takes.
            String[] headers = {
                    "Content-Type", "application/json",
                    "User-Agent", "com.calranor.orion",
                    "date", rfc7231formatedDate,
            };
            // The timeout is fixed at 10 seconds, not the configured one. The response message and
            // code go to the events object whatever the status.
            NetworkRequest.ExecuteRequest("https://user-privacy.service.example/accounts/delete", "POST", new NetworkRequestEvents()
            {
                @Override
                public void OnResponseReceived(long callbackRef, long stateRef, int responseCode, String responseMessage, String[] responseHeaders)
                {
                    Logger.logInfo("RequestDeleteAccount " + "OnResponseReceived = " + responseMessage);
                    privacyCoreEvents.OnDeleteAccountRequested(responseMessage, responseCode);
                }
            }, headers, 10, payload);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void RequestCancelDeleteAccount(int gameId, String tokenSecret, String confirmationId)
    {
        Logger.logInfo("RequestCancelDeleteAccount called");

        try
        {
            // As in the delete request, one time value feeds both the payload and the date header.
            long time = System.currentTimeMillis() / 1000;
            String rfc7231formatedDate = EncryptionHelper.ConvertToRfc7231(time);
            Logger.logInfo("RequestCancelDeleteAccount " + "rfcDateTime = " + rfc7231formatedDate);
            String payload = EncryptionHelper.CreateHoustonCancelDeleteAccountRequestPayload(gameId, tokenSecret, time, confirmationId);
            Logger.logInfo("RequestCancelDeleteAccount " + "payload = " + payload);

            String[] headers = {
                    "Content-Type", "application/json",
                    "User-Agent", "com.calranor.orion",
                    "date", rfc7231formatedDate,
            };
            // Posts to the cancel endpoint with a fixed 10-second timeout and forwards any
            // response to OnDeleteAccountCancelled.
            NetworkRequest.ExecuteRequest("https://user-privacy.service.example/accounts/delete/cancel", "POST", new NetworkRequestEvents()
            {
                @Override
                public void OnResponseReceived(long callbackRef, long stateRef, int responseCode, String responseMessage, String[] responseHeaders)
                {
                    Logger.logInfo("RequestCancelDeleteAccount " + "OnResponseReceived = " + responseMessage);
                    privacyCoreEvents.OnDeleteAccountCancelled(responseMessage, responseCode);
                }
            }, headers, 10, payload);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void RequestRegisterAccount(int gameId, String tokenSecret, String appId, String dnaId)
    {
        Logger.logInfo("RequestRegisterAccount called");

        try
        {
            // One time value is shared by the payload and the date header, as in the other account
            // requests.
            long time = System.currentTimeMillis() / 1000;
            String rfc7231formatedDate = EncryptionHelper.ConvertToRfc7231(time);
            Logger.logInfo("RequestRegisterAccount " + "rfcDateTime = " + rfc7231formatedDate);
            String payload = EncryptionHelper.CreateHoustonRegisterAccountRequestPayload(gameId, tokenSecret, time, appId, dnaId);
            Logger.logInfo("RequestRegisterAccount " + "payload = " + payload);

            String[] headers = {
                    "Content-Type", "application/json",
                    "User-Agent", "com.calranor.orion",
                    "date", rfc7231formatedDate,
            };
            // Forwards any response, success or not, to OnAccountRegistered.
            NetworkRequest.ExecuteRequest("https://user-privacy.service.example/register", "POST", new NetworkRequestEvents()
            {
                @Override
                public void OnResponseReceived(long callbackRef, long stateRef, int responseCode, String responseMessage, String[] responseHeaders)
                {
                    Logger.logInfo("RequestRegisterAccount " + "OnResponseReceived = " + responseMessage);
                    privacyCoreEvents.OnAccountRegistered(responseMessage, responseCode);
                }
            }, headers, 10, payload);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void RequestConsentCheck(String installId)
    {
        Logger.logInfo("RequestConsentCheck called");

        if (installId == null || installId.isEmpty())
        {
            // An empty or null installId falls back to the stored one. If none was stored, an
            // empty string is sent.
            installId = keyValueStore.GetString("GoogleInstallId", "");
        }

        try
        {
            JSONObject json = new JSONObject();
            // put can throw JSONException, which the catch below rethrows as unchecked.
            json.put("installId", installId);

            // Payload.
            String payload = json.toString();
            Logger.logInfo("RequestConsentCheck " + "payload = " + payload);

            // Network request.
            String[] headers = {
                    "Content-Type", "application/json",
                    "User-Agent", "com.calranor.orion",
            };
            // Unlike the account requests, this one sends no date header. The timeout is fixed at
            // 10 seconds.
            NetworkRequest.ExecuteRequest("https://iap.service.example/consent/check/google", "POST", new NetworkRequestEvents()
            {
                @Override
                public void OnResponseReceived(long callbackRef, long stateRef, int responseCode, String responseMessage, String[] responseHeaders)
                {
                    Logger.logInfo("RequestConsentCheck " + "OnResponseReceived = " + responseMessage);
                    privacyCoreEvents.OnConsentCheckReceived(responseMessage, responseCode);
                }
            }, headers, 10, payload);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public String GetDeviceLanguage()
    {
        // Upper-cased language code of the default locale, so "en" becomes "EN".
        return Locale.getDefault().getLanguage().toUpperCase();
    }

    /// Private Methods.

    private LegalRulesResolver GetResolver()
    {
        // Lazily built and reused, so regulation and age are read only when the cache is empty.
        if (resolver == null)
        {
            resolver = new LegalRulesResolver(rules, GetUserRegulation(), GetUserAge());
        }

        return resolver;
    }

    private void GetLocation()
    {
        // If the location was mocked do nothing.
        if (mockLocation != null && !mockLocation.isEmpty())
        {
            OnLocationReceived();
            return;
        }

        // If already has a location recorded, also do nothing.
        if (!keyValueStore.GetString("UserLocation", "").isEmpty())
        {
            OnLocationReceived();
            return;
        }

        // If no location found, try to grab it from the server.
        String[] headers = new String[0];
        // Plain GET with no headers and no body, using the configured timeout.
        NetworkRequest.ExecuteRequest("https://geoip.service.example", "GET", new NetworkRequestEvents()
        {
            @Override
            public void OnResponseReceived(long callbackRef, long stateRef, int responseCode, String responseMessage, String[] responseHeaders)
            {
                String zone = "";
                boolean useFirstPartyAgeGate = false;
                if (responseCode == 200)
                {
                    // Response headers come as flat name and value pairs. Stepping by two while
                    // index + 1 is in bounds skips a trailing unpaired name. Names match
                    // case-insensitively, and the age-gate flag is true only for the value "1".
                    for (int index = 0; index + 1 < responseHeaders.length; index += 2)
                    {
                        if (responseHeaders[index].equalsIgnoreCase("ubisoft-zone"))
                        {
                            zone = responseHeaders[index + 1];
                        }
                        else if (responseHeaders[index].equalsIgnoreCase("use-1stparty-agegate"))
                        {
                            useFirstPartyAgeGate = responseHeaders[index + 1].equalsIgnoreCase("1");
                        }
                    }
                }

                // Fallback order: server zone, then SIM country, then the first device locale's
                // country, then "XX". A non-200 response skips straight to the SIM country.
                if (zone.isEmpty())
                {
                    zone = GetSimLocale();
                }

                if (zone.isEmpty())
                {
                    zone = GetDeviceLocale();
                }

                if (zone.isEmpty())
                {
                    zone = "XX";
                }

                // Cache the information in case something fails.
                keyValueStore.SetString("UserLocation", zone);
                // Because UserLocation is now non-empty, later Initialize calls skip this network
                // lookup and use the cached value.
                keyValueStore.SetBoolean("ShouldUseAgeRange", useFirstPartyAgeGate);
                keyValueStore.Save();

                // Continues the chain to loading rules, whatever zone was chosen.
                OnLocationReceived();
            }

        }, headers, timeoutInSeconds, null);
    }

    private String GetSimLocale()
    {
        TelephonyManager telephonyManager = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the SIM's country code, which can be empty when no SIM is present, letting the
        // caller fall through.
        return telephonyManager.getSimCountryIso();
    }

    private String GetDeviceLocale()
    {
        // Country of the first configured locale. getLocales needs API level 24 or higher.
        return mainActivity.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    private void GetRules()
    {
        // Request local copy of the rules.
        if (offlineMode)
        {
            // Offline mode always uses the bundled rules for the key, ignoring any cached copy.
            OnRulesReceived(DefaultRulesProvider.GetRules(mainActivity.getApplicationContext(), key), "");
            return;
        }

        // If we already have a client cache copy, used it.
        String userRules = keyValueStore.GetString("PrivacyRules", "");
        // A non-empty cached copy is used without contacting the server, so server rules are
        // fetched only while the cache is empty.
        if (!userRules.isEmpty())
        {
            OnRulesReceived(userRules, "");
            return;
        }

        // Otherwise send a request to fetch from the server.
        String[] headers = new String[0];

        // With the defaults, this becomes customServerUrl +
        // "/public/get?product=com.calranor&key=privacy-v2".
        String privacyRuleUrl = customServerUrl + "/public/get?product=" + product + "&key=" + key;
        Logger.logInfo("PrivacyRuleUrl: " + privacyRuleUrl);
        NetworkRequest.ExecuteRequest(privacyRuleUrl, "GET", new NetworkRequestEvents()
        {
            @Override
            public void OnResponseReceived(long callbackRef, long stateRef, int responseCode, String responseMessage, String[] responseHeaders)
            {
                Logger.logInfo("GetRules: " + responseMessage);

                if (responseCode != 200)
                {
                    // A non-200 status falls back to the bundled rules and reports the response
                    // message as the error.
                    OnRulesReceived(DefaultRulesProvider.GetRules(mainActivity.getApplicationContext(), key), responseMessage);
                    return;
                }

                // Cache the value in case something fails.
                if (!responseMessage.isEmpty())
                {
                    keyValueStore.SetString("PrivacyRules", responseMessage);
                    keyValueStore.Save();
                }

                // An empty 200 body is not cached. It leaves rules unchanged and reports no error.
                OnRulesReceived(responseMessage, "");
            }

        }, headers, timeoutInSeconds, null);
    }

    private void OnLocationReceived()
    {
        GetRules();
    }

    private void OnRulesReceived(String rulesResponse, String error)
    {
        Logger.logInfo("OnRulesReceived: " + rulesResponse + " Error: " + error);

        // A null or empty response keeps the previously parsed rules.
        if (rulesResponse != null && !rulesResponse.isEmpty())
        {
            rules = new PrivacyRulesParser(rulesResponse).ParsePrivacyRules();
        }

        String zone  = GetUserRegion();
        // OnInitialized fires on every path, with the current region and an error string that is
        // empty on success.
        privacyCoreEvents.OnInitialized(zone, error);
    }

    public boolean ShouldUseAgeRange()
    {
        // Reads the flag cached by the location lookup, which is false until a server response has
        // stored it.
        return keyValueStore.GetBoolean("ShouldUseAgeRange", false);
    }

    private PrivacyCoreEvents createPrivacyCoreEventsForNative()
    {
        // Each callback passes its arguments unchanged to the matching static native method.
        return new PrivacyCoreEvents()
        {
            @Override
            public void OnInitialized(String zone, String error)
            {
                OnNativeInitialized(zone, error);
            }

            @Override
            public void OnDeleteAccountRequested(String json, int responseCode)
            {
                OnNativeDeleteAccountRequested(json, responseCode);
            }

            @Override
            public void OnDeleteAccountCancelled(String json, int responseCode)
            {
                OnNativeDeleteAccountCancelled(json, responseCode);
            }

            @Override
            public void OnAccountRegistered(String json, int responseCode)
            {
                OnNativeAccountRegistered(json, responseCode);
            }

            @Override
            public void OnConsentCheckReceived(String json, int responseCode)
            {
                OnNativeConsentCheckReceived(json, responseCode);
            }
        };
    }

    // used by C code
    public static native void OnNativeInitialized(String zone, String error);
    public static native void OnNativeDeleteAccountRequested(String json, int responseCode);
    public static native void OnNativeDeleteAccountCancelled(String json, int responseCode);
    public static native void OnNativeAccountRegistered(String json, int responseCode);
    public static native void OnNativeConsentCheckReceived(String json, int responseCode);
}
