/*
 * Tests OrionTCString under Robolectric by storing a TC consent string built with the iabtcf
 * encoder, calling the legitimate-interest adders, and decoding what GetTCString returns. The
 * first test checks that purpose and vendor legitimate-interest entries are merged into the stored
 * string. It also checks that the earlier purpose and vendor consents survive, and that the
 * consented vendor gains no legitimate interest. The second test checks that when no string is
 * stored, or the stored string is empty, the adders leave the stored value as it was.
 */
package com.calranor.orion.tcstring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.iabtcf.decoder.TCString;
import com.iabtcf.encoder.TCStringEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class OrionTCStringTest {
    private OrionTCString tcString;

    @Before
    public void setUp() {
        // OrionTCString is given an Activity that has been set up through create, start and
        // resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tcString = new OrionTCString(activity);
    }

    private static String consentString() {
        // A fixed timestamp makes the encoded string the same on every run.
        Instant now = Instant.parse("2026-01-01T00:00:00Z");
        // Only purpose 1 and vendor 10 get consent, so any legitimate-interest bit found after
        // decoding must come from the adders.
        return TCStringEncoder.newBuilder().version(2).created(now).lastUpdated(now).cmpId(7).cmpVersion(1)
                .consentScreen(1).consentLanguage("EN").vendorListVersion(50).tcfPolicyVersion(2)
                .publisherCC("FR").addPurposesConsent(1).addVendorConsent(10).encode();
    }

    @Test
    public void addsLegitimateInterestsToTheStoredString() {
        String original = consentString();
        tcString.SetTCStringForDebug(original);

        tcString.AddPurposeLegitimateInterests(new int[] {2, 7});
        tcString.AddVendorLegitimateInterests(new int[] {755});

        TCString decoded = TCString.decode(tcString.GetTCString());
        assertTrue(decoded.getPurposesLITransparency().contains(2));
        assertTrue(decoded.getPurposesLITransparency().contains(7));
        assertTrue(decoded.getVendorLegitimateInterest().contains(755));
        assertTrue("earlier consents are kept", decoded.getPurposesConsent().contains(1));
        assertTrue(decoded.getVendorConsent().contains(10));
        // Vendor 10 has consent but was not passed to the vendor adder, so only the listed IDs
        // gain legitimate interest.
        assertFalse(decoded.getVendorLegitimateInterest().contains(10));
    }

    @Test
    public void withNoStoredStringNothingIsWritten() {
        tcString.AddPurposeLegitimateInterests(new int[] {2});
        // With nothing ever set, an add does not create a string, and the getter still returns
        // null.
        assertNull(tcString.GetTCString());

        tcString.SetTCStringForDebug("");
        tcString.AddVendorLegitimateInterests(new int[] {755});
        // An empty stored string comes back unchanged instead of being replaced by a newly encoded
        // one.
        assertEquals("", tcString.GetTCString());
    }
}
