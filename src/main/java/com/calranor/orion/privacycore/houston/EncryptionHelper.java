package com.calranor.orion.privacycore.houston;

import android.util.Base64;

import com.calranor.orion.privacycore.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Helper class for encryption operations used in Houston API communication
 */
public class EncryptionHelper {
    
    /**
     * CTR mode is a stream mode, so no padding is applied and the ciphertext is exactly as long as
     * the UTF-8 plaintext.
     */
    private static final String CipherTransformation = "AES/CTR/NoPadding";
    private static final String CipherAlgorithm = "AES";
    
    /**
     * Encrypt data using AES/CTR/NoPadding
     * @param iv Initialization vector
     * @param key Encryption key (ASCII encoded)
     * @param content Data to encrypt
     * @return Encrypted data
     * @throws Exception if encryption fails
     */
    public static byte[] Encrypt(byte[] iv, String key, String content) throws Exception {
        // Each key char becomes one byte, so the key string must be 16, 24 or 32 chars long to be
        // a valid AES key, or init throws.
        byte[] keyBytes = key.getBytes(StandardCharsets.US_ASCII);
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        
        // A new Cipher is created per call, so concurrent callers never share cipher state.
        Cipher cipher = Cipher.getInstance(CipherTransformation);
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, CipherAlgorithm);
        
        // The IV must be 16 bytes; reusing an IV with the same key in CTR mode repeats the
        // keystream.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        return cipher.doFinal(contentBytes);
    }
    
    /**
     * Decrypt data using AES/CTR/NoPadding
     * @param iv Initialization vector
     * @param key Encryption key (ASCII encoded)
     * @param data Encrypted data to decrypt
     * @return Decrypted string
     * @throws Exception if decryption fails
     */
    public static String Decrypt(byte[] iv, String key, byte[] data) throws Exception {
        // Must derive the key bytes exactly as Encrypt does, or decryption yields garbage rather
        // than an exception.
        byte[] keyBytes = key.getBytes(StandardCharsets.US_ASCII);
        
        Cipher cipher = Cipher.getInstance(CipherTransformation);
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, CipherAlgorithm);
        
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        // CTR has no authentication, so a wrong key or IV is not detected here; it only shows as
        // invalid text.
        byte[] decrypted = cipher.doFinal(data);
        
        return new String(decrypted, StandardCharsets.UTF_8);
    }
    
    /**
     * XOR the first string with the second one, repeating the second as needed
     * @param x First string
     * @param y Second string
     * @return Result of XOR operation
     */
    public static String XorStrings(String x, String y) throws Exception {
        // Works on UTF-16 chars, not bytes, so non-ASCII chars in either string produce chars
        // outside ASCII.
        char[] a = x.toCharArray();
        char[] b = y.toCharArray();
        int aLen = a.length;
        int bLen = b.length;
        // The result always has the length of x; y is only the repeating mask.
        char[] c = new char[aLen];
        
        for (int i = 0; i < aLen; ++i) {
            // If y is empty, bLen is 0 and the modulo throws ArithmeticException, unless x is also
            // empty.
            c[i] = (char) (a[i] ^ b[i % bLen]);
        }
        
        return new String(c);
    }
    
    /**
     * Convert byte array to Base64 string
     * @param data Data to convert
     * @return Base64 encoded string
     */
    public static String ToBase64(byte[] data) {
        // NO_WRAP keeps the output on one line so it can be placed in a JSON string.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
    
    /**
     * Convert Base64 string to byte array
     * @param data Base64 string
     * @return Decoded byte array
     */
    public static byte[] FromBase64(String data) {
        byte[] base64Bytes = data.getBytes(StandardCharsets.UTF_8);
        // Must use the same flags as the encoders here so round trips match.
        return Base64.decode(base64Bytes, Base64.NO_WRAP);
    }
    
    /**
     * Convert string to Base64
     * @param data String to convert
     * @return Base64 encoded string
     */
    public static String ToBase64(String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
    
    /**
     * Format current date as RFC7231
     * @return RFC7231 formatted date string
     */
    public static String ConvertToRfc7231() {
        Calendar calendar = Calendar.getInstance();
        Date currentDateTime = calendar.getTime();
        return ConvertToRfc7231(currentDateTime);
    }
    
    /**
     * Format date as RFC7231
     * @param date Date to format
     * @return RFC7231 formatted date string
     */
    public static String ConvertToRfc7231(Date date) {
        // Locale.ROOT keeps day and month names in English whatever the device locale is; ZZZZ
        // prints the zone as "GMT" with an offset.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.ROOT);
        // Formatting in GMT makes the output independent of the device time zone, so both sides
        // derive the same key text.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(date);
    }
    
    /**
     * Format UTC timestamp as RFC7231
     * @param timestampUtcSeconds UTC timestamp in seconds
     * @return RFC7231 formatted date string
     */
    public static String ConvertToRfc7231(long timestampUtcSeconds) {
        Logger.logVerbose("[EncryptionHelper] ConvertToRfc7231");
        // Seconds are scaled to milliseconds for Date; for example, 1000 becomes 1000000 ms.
        return ConvertToRfc7231(new Date(timestampUtcSeconds * 1000));
    }
    
    /**
     * Create encrypted payload for Houston DeleteAccount request
     * 
     * @param gameId Houston game ID
     * @param tokenSecret Token secret for encryption
     * @param timestampUtc Current UTC timestamp in seconds
     * @param appId Houston service ID
     * @param idType Type identifier
     * @param id Actual ID value
     * @param isTest Game test mode
     * @param gameServiceId ID of the game (for Houston)
     * @param gameParameters Parameter name/values pair of game-specific service parameters
     * @param helpshiftId ID of Helpshift service
     * @param gaid GAID of Google Advertising ID
     * @return JSON payload string
     * @throws Exception if payload creation fails
     */
    public static String CreateHoustonDeleteAccountRequestPayload(
            int gameId,
            String tokenSecret,
            long timestampUtc,
            String appId,
            String idType,
            String id,
            boolean isTest,
            String gameServiceId,
            String[] gameParameters,
            String helpshiftId,
            String gaid) throws Exception {
        Logger.logVerbose("[EncryptionHelper] CreateHoustonDeleteAccountRequestPayload for [" + appId + "] " + idType + " = " + id);
        
        // This date string is the key mask, so the server must rebuild the same text from the same
        // timestamp.
        String requestDate = ConvertToRfc7231(timestampUtc);
        Logger.logVerbose("[EncryptionHelper] date: " + requestDate);
        
        // The key is the token secret XORed with the date text and has the secret's length, so it
        // follows the length rule in Encrypt. The same timestamp also goes into the payload.
        String key = XorStrings(tokenSecret, requestDate);
        
        // Create JSON object for the payload
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("timestamp", timestampUtc);
        jsonObject.put("platform", "Google");
        
        JSONObject serviceJsonObject = new JSONObject();
        
        // Create "bi" service object
        JSONObject biServiceJsonObject = new JSONObject();
        biServiceJsonObject.put("appId", appId);
        biServiceJsonObject.put("idType", idType);
        biServiceJsonObject.put("id", id);
        // isTest is sent as the string "true" or "false", not as a JSON boolean.
        biServiceJsonObject.put("isTest", isTest ? "true" : "false");
        serviceJsonObject.put("bi", biServiceJsonObject);
        
        // Add other services if they are available
        if (gameServiceId != null && !gameServiceId.isEmpty()) {
            JSONObject gameJson = new JSONObject();
            gameJson.put("id", gameServiceId);
            // add parameters
            if (gameParameters != null) {
                // Parameters are read as name/value pairs; with an odd length the last name is
                // dropped, and a repeated name overwrites the earlier value.
                for (int i = 0; i < gameParameters.length - 1; i = i + 2) {
                    gameJson.put(gameParameters[i], gameParameters[i + 1]);
                }
            }
            serviceJsonObject.put("game", gameJson);
        }
        
        // Unlike the game and ads checks, an empty helpshiftId still adds the service.
        if (helpshiftId != null) {
            JSONObject helpshiftJson = new JSONObject();
            helpshiftJson.put("id", helpshiftId);
            serviceJsonObject.put("helpshift", helpshiftJson);
        }
        
        if (gaid != null && !gaid.isEmpty()) {
            JSONObject gaJson = new JSONObject();
            // The ads entry carries the bi id value next to the GAID.
            gaJson.put("id", id);
            gaJson.put("gaid", gaid);
            serviceJsonObject.put("ads", gaJson);
        }

        
        jsonObject.put("services", serviceJsonObject);
        
        String dataJson = jsonObject.toString();
        Logger.logVerbose("[EncryptionHelper] dataJson: " + dataJson);
        
        // Generate random IV
        byte[] iv = new byte[16];
        // A fresh random IV per request keeps the keystream from repeating when a timestamp and
        // secret are reused.
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        
        // Encrypt the data
        byte[] cipherText = Encrypt(iv, key, dataJson);
        
        // Convert to base64
        String ivBase64 = ToBase64(iv);
        String cipherTextBase64 = ToBase64(cipherText);
        
        // Create final JSON object
        JSONObject resultJsonObject = new JSONObject();
        // The envelope stays in plain text, so the receiver can read gameId and the IV before
        // decrypting.
        resultJsonObject.put("gameId", gameId);
        resultJsonObject.put("iv", ivBase64);
        resultJsonObject.put("data", cipherTextBase64);
        resultJsonObject.put("platform", "Google");
        
        return resultJsonObject.toString();
    }
    
    /**
     * Create encrypted payload for Houston CancelDeleteAccount request.
     * Builds the inner JSON { "requestId": requestId }, encrypts it with the Houston-derived
     * AES key, and wraps the result in the Houston request envelope.
     *
     * @param gameId Houston game ID
     * @param tokenSecret Token secret for encryption
     * @param timestampUtc Current UTC timestamp in seconds
     * @param requestId uuid of a delete account request id
     * @return JSON payload string
     * @throws Exception if payload creation fails
     */
    public static String CreateHoustonCancelDeleteAccountRequestPayload(
            int gameId,
            String tokenSecret,
            long timestampUtc,
            String requestId) throws Exception {
        Logger.logVerbose("[EncryptionHelper] CreateHoustonCancelDeleteAccountRequestPayload for [" + gameId + "] requestId=" + requestId);

        String requestDate = ConvertToRfc7231(timestampUtc);
        Logger.logVerbose("[EncryptionHelper] date: " + requestDate);

        // The key is derived the same way as for DeleteAccount, so it follows the same length and
        // timestamp rules.
        String key = XorStrings(tokenSecret, requestDate);

        // Build inner JSON: { "requestId": "<requestId>" }
        JSONObject innerJson = new JSONObject();
        innerJson.put("requestId", requestId);

        String dataJson = innerJson.toString();
        Logger.logVerbose("[EncryptionHelper] dataJson: " + dataJson);

        // Generate random IV and encrypt
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] cipherText = Encrypt(iv, key, dataJson);

        // Wrap in Houston envelope
        String ivBase64 = ToBase64(iv);
        String cipherTextBase64 = ToBase64(cipherText);

        JSONObject resultJsonObject = new JSONObject();
        // This envelope has no platform field, unlike the other two requests.
        resultJsonObject.put("gameId", gameId);
        resultJsonObject.put("iv", ivBase64);
        resultJsonObject.put("data", cipherTextBase64);

        return resultJsonObject.toString();
    }

    /**
     * Create encrypted payload for Houston register account request.
     * Builds the inner JSON { "appId": appId, "dnaId": dnaId, "timestamp": timestampUtc }, encrypts it
     * with the Houston-derived AES key, and wraps the result in the Houston request envelope.
     *
     * @param gameId Houston game ID
     * @param tokenSecret Token secret for encryption
     * @param timestampUtc Current UTC timestamp in seconds
     * @param appId houston app id
     * @param dnaId google install id
     * @return JSON payload string
     * @throws Exception if payload creation fails
     */
    public static String CreateHoustonRegisterAccountRequestPayload(
            int gameId,
            String tokenSecret,
            long timestampUtc,
            String appId,
            String dnaId) throws Exception {
        Logger.logVerbose("[EncryptionHelper] CreateHoustonRegisterAccountRequestPayload for [" + gameId + "] appId=" + appId +" dnaId="+ dnaId);

        String requestDate = ConvertToRfc7231(timestampUtc);
        Logger.logVerbose("[EncryptionHelper] date: " + requestDate);

        String key = XorStrings(tokenSecret, requestDate);

        // Build inner JSON:
        JSONObject innerJson = new JSONObject();
        innerJson.put("appId", appId);
        innerJson.put("dnaId", dnaId);
        // The timestamp inside the encrypted data lets the receiver check it against the date used
        // to derive the key.
        innerJson.put("timestamp", timestampUtc);

        String dataJson = innerJson.toString();
        Logger.logVerbose("[EncryptionHelper] dataJson: " + dataJson);

        // Generate random IV and encrypt
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] cipherText = Encrypt(iv, key, dataJson);

        // Wrap in Houston envelope
        String ivBase64 = ToBase64(iv);
        String cipherTextBase64 = ToBase64(cipherText);

        JSONObject resultJsonObject = new JSONObject();
        resultJsonObject.put("gameId", gameId);
        resultJsonObject.put("platform", "Google");
        resultJsonObject.put("iv", ivBase64);
        resultJsonObject.put("data", cipherTextBase64);

        return resultJsonObject.toString();
    }



}
