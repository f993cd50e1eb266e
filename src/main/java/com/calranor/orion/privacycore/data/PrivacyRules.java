package com.calranor.orion.privacycore.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parsed rules document; PrivacyRulesParser fills it. Version -1 marks rules that could not be
 * loaded, and leaves every table empty.
 */
public class PrivacyRules {
    public int Version;
    public Map<String, String> LegalUrls = new HashMap<>();
    // Lower-cased language code, or code-variant pair, to its texts by key.
    public HashMap<String, HashMap<String, String>> Translations = new HashMap<>();
    // ISO country code to regulation name.
    public Map<String, String> Territories = new HashMap<>();
    public List<String> AnalyticsCheckboxes = new ArrayList<>();
    public List<String> MarketingCheckboxes = new ArrayList<>();
    public int ATTTrigger;
    public Map<String, Integer> AdulthoodAges = new HashMap<>();
    // Regulation name to its age groups.
    public Map<String, List<AgeGroupRules>> Regulations = new HashMap<>();

    public PrivacyRules(int version) {
        this.Version = version;
    }
}
