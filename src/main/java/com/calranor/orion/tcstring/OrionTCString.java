/*
 * Reads the IAB TCF consent string from the app's shared preferences, decodes it with the iabtcf
 * library, adds purpose or vendor legitimate-interest entries, re-encodes it and stores it back
 * under the same key. Both Add methods take the same path: DecodeTCString reads the stored string
 * and turns it into an editable builder, the caller adds its ids, and EncodeTCString encodes the
 * builder and writes the result. GetTCString and SetTCStringForDebug read or overwrite the stored
 * value directly, with no decoding.
 */
package com.calranor.orion.tcstring;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.iabtcf.decoder.TCString;
import com.iabtcf.encoder.TCStringEncoder;

public class OrionTCString {
    private final String TAG = "OrionTCStringLib";
    private final String IABTCF_TCString = "IABTCF_TCString";

    private final SharedPreferences sharedPreferences;

    public OrionTCString(final Activity mainActivity) {
        // The file name is the package name plus "_preferences", the same name Android gives an
        // app's default shared preferences, which is where the IABTCF_ keys are read and written.
        sharedPreferences = mainActivity.getSharedPreferences(mainActivity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private TCStringEncoder.Builder CreateTCStringBuilder(TCString decodedTCString) {
        // Recreate the builder with all the current vendor consents.
        // So we can just add or remove the vendor we need to add or remove
        TCStringEncoder.Builder tcStringBuilder = TCStringEncoder.newBuilder(decodedTCString);
        // Publisher and custom purposes consents are copied over explicitly
        tcStringBuilder.addPubPurposesConsent(decodedTCString.getPubPurposesConsent());
        tcStringBuilder.addCustomPurposesConsent(decodedTCString.getCustomPurposesConsent());
        // Same for the legitimate interest transparency
        tcStringBuilder.addCustomPurposesLITransparency(decodedTCString.getCustomPurposesLITransparency());
        tcStringBuilder.addPubPurposesLITransparency(decodedTCString.getPubPurposesLITransparency());

        return tcStringBuilder;
    }

    private TCStringEncoder.Builder DecodeTCString() {
        String encodedTCString = ReadString(IABTCF_TCString);

        // Returning null for a missing or empty value makes both Add methods return before
        // writing, so no consent string is ever created from nothing.
        if (encodedTCString == null || encodedTCString.isEmpty()) {
            Log.w(TAG, IABTCF_TCString + " is null or empty, ignoring it.");
            return null;
        }

        Log.d(TAG, "encodedTCString: " + encodedTCString);

        TCString decodedTCString = TCString.decode(encodedTCString);

        Log.d(TAG, "decodedTCString: " + decodedTCString);

        TCStringEncoder.Builder tcStringBuilder = CreateTCStringBuilder(decodedTCString);

        // encode() here runs only for logging, so the rebuilt string can be compared with the
        // stored one before any ids are added.
        Log.d(TAG, "tcStringBuilder: " + tcStringBuilder.encode());

        return tcStringBuilder;
    }

    private void EncodeTCString(TCStringEncoder.Builder tcStringBuilder) {
        TCString decodedTCString = tcStringBuilder.toTCString();

        Log.d(TAG, "updatedDecodedTCString: " + decodedTCString);

        String encodedTCString = tcStringBuilder.encode();

        Log.d(TAG, "updatedEncodedTCString: " + encodedTCString);

        WriteString(IABTCF_TCString, encodedTCString);
    }

    private String ReadString(String key) {
        String value = sharedPreferences.getString(key, null);

        Log.v(TAG, "[ReadString] Key: " + key + ", Value: " + value);

        return value;
    }

    private void WriteString(String key, String value) {
        Log.v(TAG, "[WriteTCString] Key: " + key + ", Value: " + value);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a GetTCString call right after sees the new value.
        editor.apply();
    }

    public void AddPurposeLegitimateInterests(int[] purposeLegitimateInterests) {
        TCStringEncoder.Builder tcStringBuilder = DecodeTCString();

        if (tcStringBuilder == null) {
            return;
        }

        // An empty array still goes on to EncodeTCString, so the stored string is re-encoded and
        // rewritten unchanged.
        for (int purposeLegitimateInterest : purposeLegitimateInterests) {
            tcStringBuilder.addPurposesLITransparency(purposeLegitimateInterest);
        }

        EncodeTCString(tcStringBuilder);
    }

    public void AddVendorLegitimateInterests(int[] vendorLegitimateInterests) {
        TCStringEncoder.Builder tcStringBuilder = DecodeTCString();

        if (tcStringBuilder == null) {
            return;
        }

        // Each id is added to the vendor legitimate-interest section, which is separate from the
        // purpose section filled in AddPurposeLegitimateInterests.
        for (int vendorLegitimateInterest : vendorLegitimateInterests) {
            tcStringBuilder.addVendorLegitimateInterest(vendorLegitimateInterest);
        }

        EncodeTCString(tcStringBuilder);
    }

    public String GetTCString() {
        Log.v(TAG, "================= SharedPreferences =================");
        // Logs every stored preference at verbose level, not just the consent key.
        sharedPreferences.getAll().forEach((key, value) -> Log.v(TAG, "Key: " + key + ", Value: " + value));
        Log.v(TAG, "=====================================================");

        return ReadString(IABTCF_TCString);
    }

    public void SetTCStringForDebug(String tcString) {
        Log.w(TAG, "SetTcStringForDebug called, the " + IABTCF_TCString + " value will be overwritten to " + tcString);
        // The value is stored as given, without decoding, and is only decoded when an Add method
        // next reads it.
        WriteString(IABTCF_TCString, tcString);
    }
}
