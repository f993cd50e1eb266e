package com.calranor.orion.privacycore.rules;

import com.calranor.orion.privacycore.data.AgeGroupRules;
import com.calranor.orion.privacycore.data.PrivacyRules;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers from the age group of the regulation that holds the user's age. A regulation missing from
 * the rules uses "WW". With no rules, or an age outside every group, everything is refused: false
 * flags, ages 0 and no feature.
 */
public class LegalRulesResolver {
    private final AgeGroupRules ageGroup;

    public LegalRulesResolver(PrivacyRules rules, String regulation, int userAge) {
        AgeGroupRules found = null;
        if (rules != null) {
            List<AgeGroupRules> groups = rules.Regulations.get(regulation);
            if (groups == null) {
                groups = rules.Regulations.get("WW");
            }
            if (groups != null) {
                for (AgeGroupRules group : groups) {
                    if (group.AgeFrom <= userAge && userAge <= group.AgeTo) {
                        found = group;
                        break;
                    }
                }
            }
        }
        ageGroup = found;
    }

    public boolean getIsConsent() {
        return ageGroup != null && ageGroup.IsConsent;
    }

    public int getAgeFrom() {
        return ageGroup != null ? ageGroup.AgeFrom : 0;
    }

    public int getAgeTo() {
        return ageGroup != null ? ageGroup.AgeTo : 0;
    }

    public boolean getIsAnalyticsAllowed() {
        return ageGroup != null && ageGroup.IsAnalyticsAllowed;
    }

    public boolean getIsMarketingAllowed() {
        return ageGroup != null && ageGroup.IsMarketingAllowed;
    }

    public boolean getIsChangeAllowed() {
        return ageGroup != null && ageGroup.IsChangeAllowed;
    }

    public List<String> getFeaturesAllowed() {
        return ageGroup != null ? ageGroup.FeaturesAllowed : new ArrayList<>();
    }
}
