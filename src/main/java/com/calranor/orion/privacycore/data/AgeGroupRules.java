package com.calranor.orion.privacycore.data;

import java.util.List;

/**
 * What a regulation allows for the ages AgeFrom to AgeTo, both included.
 */
public class AgeGroupRules {
    public final int AgeFrom;
    public final int AgeTo;
    public final List<String> FeaturesAllowed;
    public final boolean IsAnalyticsAllowed;
    public final boolean IsChangeAllowed;
    public final boolean IsMarketingAllowed;
    public final boolean IsConsent;

    public AgeGroupRules(int ageFrom, List<String> featuresAllowed, boolean isAnalyticsAllowed, boolean isChangeAllowed, boolean isMarketingAllowed, int ageTo, boolean isConsent) {
        this.AgeFrom = ageFrom;
        this.FeaturesAllowed = featuresAllowed;
        this.IsAnalyticsAllowed = isAnalyticsAllowed;
        this.IsChangeAllowed = isChangeAllowed;
        this.IsMarketingAllowed = isMarketingAllowed;
        this.AgeTo = ageTo;
        this.IsConsent = isConsent;
    }
}
