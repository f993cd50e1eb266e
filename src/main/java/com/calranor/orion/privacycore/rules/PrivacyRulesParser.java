/*
 * Turns a JSON rules document into a PrivacyRules object. ParsePrivacyRules parses the string
 * stored at construction, reads the version, then fills the object one section at a time through
 * one private helper per section. Each helper writes into the shared PrivacyRules maps and lists.
 * A helper throws JSONException when a required section or array is absent, which aborts the whole
 * parse. Missing scalar keys inside a section fall back to an empty string, 0 or false through
 * GetString, GetInt and GetBoolean, and version -1 marks a result that could not be parsed.
 */
package com.calranor.orion.privacycore.rules;

import com.calranor.orion.privacycore.data.AgeGroupRules;
import com.calranor.orion.privacycore.data.PrivacyRules;
import com.calranor.orion.privacycore.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyRulesParser {
    private final String jsonRules;

    public PrivacyRulesParser(String rules) {
        this.jsonRules = rules;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public PrivacyRules ParsePrivacyRules() {
        // A null or empty string gives a version -1 object instead of an exception, so callers
        // detect failure by checking the version.
        if (jsonRules == null || jsonRules.isEmpty()) {
            Logger.logError("ParsePrivacyRules error: Rules not found");
            return new PrivacyRules(-1);
        }

        try {
            JSONObject jObject = new JSONObject(jsonRules);

            // A missing Version key gives 0 through GetInt, which stays distinct from the -1
            // failure marker.
            int version = GetInt(jObject,"Version");

            PrivacyRules rules = new PrivacyRules(version);
            //First of all fill the legal urls
            ParseLegalUrls(jObject, rules);
            ParseTranslations(jObject, rules);
            ParseTerritories(jObject, rules);
            ParseAnalyticsAndMarketing(jObject, rules);
            // Previous versions of the rules file may miss this section
            if(jObject.has("AdulthoodAges"))
                ParseAdulthoodAges(jObject, rules);
            // Regulations is required. If it is absent, this call throws and the rules filled so
            // far are thrown away.
            ParseRegulations(jObject, rules);

            return rules;
        } catch (JSONException e) {
            // Any JSONException from a helper discards the partly filled object, and only a fresh
            // version -1 object is returned.
            Logger.logError("ParsePrivacyRules error: " + e.getLocalizedMessage());
            return  new PrivacyRules(-1);
        }
    }

    /**
     * LegalUrls must be a JSON object. Each of the seven keys below is always stored, holding an
     * empty string when the file omits it, so a lookup by these names finds an entry.
     */
    private void ParseLegalUrls(JSONObject jObject, PrivacyRules rules) throws JSONException {
        JSONObject legalUrls = jObject.getJSONObject("LegalUrls");
        rules.LegalUrls.put("EndUserLicenceAgreementUrl", GetString(legalUrls, "EndUserLicenceAgreementUrl"));
        rules.LegalUrls.put("PrivacyPolicyUrl", GetString(legalUrls,"PrivacyPolicyUrl"));
        rules.LegalUrls.put("TermsOfUseUrl", GetString(legalUrls,"TermsOfUseUrl"));

        rules.LegalUrls.put("LegalDocumentationUrl", GetString(legalUrls,"LegalDocumentationUrl"));
        rules.LegalUrls.put("PartnersUrl", GetString(legalUrls,"PartnersUrl"));
        rules.LegalUrls.put("MobilePartnersUrl", GetString(legalUrls,"MobilePartnersUrl"));
        rules.LegalUrls.put("UbisoftAccountUrl", GetString(legalUrls,"UbisoftAccountUrl"));
    }

    /**
     * Each translation's key/value map is stored under its lowercased language code and again
     * under code, '-', variant, all lowercased. For example, code "pt" with variants ["BR"] makes
     * the same map reachable as "pt" and "pt-br". A later translation with the same key replaces
     * the earlier one.
     */
    private void ParseTranslations(JSONObject jObject, PrivacyRules rules) throws JSONException {
        JSONArray translations = jObject.getJSONArray("Translations");
        for(int i =0; i < translations.length(); i++)
        {
            JSONObject translation = translations.getJSONObject(i);
            HashMap<String, String> value = new HashMap<>();
            JSONArray texts = translation.getJSONArray("Texts");
            for(int j =0; j < texts.length(); j++)
            {
                JSONObject text = texts.getJSONObject(j);
                value.put(GetString(text, "Key"), GetString(text, "Value"));
            }
            String code = GetString(translation, "LanguageCode");
            JSONArray variants = translation.getJSONArray("LanguageVariants");
            rules.Translations.put(code.toLowerCase(), value);
            for(int j =0; j < variants.length(); j++)
            {
                String variant = code + "-" + variants.getString(j);
                rules.Translations.put(variant.toLowerCase(), value);
            }
        }
    }

    /**
     * Inverts the territory list into a map from ISO code to regulation name. An ISO code listed
     * under two territories ends up mapped to the later one.
     */
    private void ParseTerritories(JSONObject jObject, PrivacyRules rules) throws JSONException {
        JSONArray territories = jObject.getJSONArray("Territories");
        for(int i =0; i < territories.length(); i++)
        {
            JSONObject territory = territories.getJSONObject(i);
            String regulationName = GetString(territory, "Regulation");
            JSONArray isoCodes = territory.getJSONArray("IsoCodes");
            for(int j =0; j < isoCodes.length(); j++)
            {
                String isoValue = isoCodes.getString(j);
                rules.Territories.put(isoValue, regulationName);
            }
        }
    }

    private void ParseAnalyticsAndMarketing(JSONObject jObject, PrivacyRules rules) throws JSONException {
        JSONObject analyticsAndMarketingRules = jObject.getJSONObject("MarketingAndAnalytics");
        JSONArray analytics = analyticsAndMarketingRules.getJSONArray("Analytics");
        for(int i =0; i < analytics.length(); i++)
            rules.AnalyticsCheckboxes.add(analytics.getString(i));

        JSONArray marketing = analyticsAndMarketingRules.getJSONArray("Marketing");
        for(int i =0; i < marketing.length(); i++)
            rules.MarketingCheckboxes.add(marketing.getString(i));

        // A missing trigger key leaves ATTTrigger at 0.
        rules.ATTTrigger = GetInt(analyticsAndMarketingRules, "AppTrackingTransparencyTrigger");
    }

    /**
     * Maps each location to its adulthood age. A missing Age becomes 0, and a missing Location
     * becomes the empty-string key, so a second such entry overwrites the first.
     */
    private void ParseAdulthoodAges(JSONObject jObject, PrivacyRules rules) throws JSONException {
        // Parse section "AdulthoodAges"
        JSONArray adulthoodAges = jObject.getJSONArray("AdulthoodAges");
        for(int i =0; i < adulthoodAges.length(); i++)
        {
            JSONObject adulthoodAge = adulthoodAges.getJSONObject(i);

            String location = GetString(adulthoodAge, "Location");
            Integer age = GetInt(adulthoodAge, "Age");

            rules.AdulthoodAges.put(location, age);
        }
    }

    /**
     * Builds, for each regulation name, the list of age-group rules in file order. Flags absent
     * from a group default to false, and AgeFrom and AgeTo default to 0.
     */
    private void ParseRegulations(JSONObject jObject, PrivacyRules rules) throws JSONException {
        JSONArray regulations = jObject.getJSONArray("Regulations");
        for(int i =0; i < regulations.length(); i++)
        {
            JSONObject regulation = regulations.getJSONObject(i);
            String regulationName = GetString(regulation, "Regulation");
            JSONArray groupRules = regulation.getJSONArray("AgeGroupRules");
            ArrayList<AgeGroupRules> ageGroupRulesList = new ArrayList<>();
            for(int j =0; j < groupRules.length(); j++)
            {
                JSONObject groupRule = groupRules.getJSONObject(j);
                JSONArray featuresAllowed = groupRule.getJSONArray("FeaturesAllowed");
                ArrayList<String> features = new ArrayList<>();
                for(int k=0; k < featuresAllowed.length(); k++)
                    features.add(featuresAllowed.getString(k));

                // The argument order must match the AgeGroupRules constructor, which mixes flags
                // and ages. Swapping two of the booleans would still compile but would assign the
                // wrong permissions.
                AgeGroupRules ageGroupRules = new AgeGroupRules(
                    GetInt(groupRule,"AgeFrom"),
                    features,
                    GetBoolean(groupRule,"IsAnalyticsAllowed"),
                    GetBoolean(groupRule,"IsChangeAllowed"),
                    GetBoolean(groupRule,"IsMarketingAllowed"),
                    GetInt(groupRule,"AgeTo"),
                    GetBoolean(groupRule,"IsConsent")
                );
                ageGroupRulesList.add(ageGroupRules);
            }
            rules.Regulations.put(regulationName, ageGroupRulesList);
        }
    }

    /**
     * These three helpers only cover absent keys. A present value that cannot be converted to the
     * requested type still throws JSONException and aborts the parse.
     */
    private String GetString(JSONObject jobj, String key) throws JSONException {
        return (jobj.has(key) ? jobj.getString(key) : "");
    }

    private int GetInt(JSONObject jobj, String key) throws JSONException {
        return (jobj.has(key) ? jobj.getInt(key) : 0);
    }

    private boolean GetBoolean(JSONObject jobj, String key) throws JSONException {
        return (jobj.has(key) && jobj.getBoolean(key));
    }
}
