package com.calranor.orion.privacycore.data;

import android.content.Context;

import com.calranor.orion.privacycore.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The rules shipped with the app, used offline or when the server fails: the asset "<key>.json".
 */
public class DefaultRulesProvider {
    /**
     * Returns the bundled rules document for key, or "" when none is bundled.
     */
    public static String GetRules(Context context, String key) {
        try (InputStream input = context.getAssets().open(key + ".json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Logger.logError("DefaultRulesProvider: no bundled rules for " + key + ": " + e);
            return "";
        }
    }
}
