/*
 * Sends one encrypted, form-encoded POST per run to a partner endpoint and reports the outcome
 * through a single callback. A subclass supplies the JSON body, a validity check and the callback.
 * run validates the input, formats the current GMT date, encrypts the JSON with AES-CTR under a
 * key made by XORing the game key with that date, and posts the IV and ciphertext as form fields.
 * The same date goes in the Date header. The reply is sorted into success, error JSON or transport
 * failure before callbackEvent is called.
 */
package com.calranor.orion.monetisationcore.codashop;

import android.net.TrafficStats;
import android.util.Base64;

import com.calranor.orion.monetisationcore.Monetisation;
import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because the class is a Runnable, the blocking network work in run happens on whatever thread
 * executes it. All fields are final, and each run creates its own date, IV and connection.
 */
public class HoustonCodashop implements Runnable
{
    /**
     * Tag passed to TrafficStats at the start of run, so socket traffic from that thread is
     * counted under this value.
     */
    private final int THREAD_ID = 4246;

    protected static final String ACTION_SIMULATE_PURCHASE = "simulatePurchase";
    protected static final String ACTION_TRANSACTIONS = "transactions";
    protected static final String ACTION_CONSUME = "consume";

    /**
     * Each URL keeps a %s placeholder that createConnection fills with the action; for example,
     * the consume action makes the query end in action=consume.
     */
    private final String houstonProdUrl = "https://iap-prod.example/partners/codashop/?action=%s";
    private final String houstonDevUrl = "https://iap-dev.example/partners/codashop/?action=%s";

    private final String gameKey;
    private final String action;

    public HoustonCodashop(String action, String gameKey)
    {
        this.action = action;
        this.gameKey = gameKey;
    }

    private String getHoustonUrl()
    {
        String url = houstonProdUrl;
        int houstonEnv = Utils.getHoustonEnv();
        if (houstonEnv == Monetisation.HOUSTON_DEV)
        {
            url = houstonDevUrl;
        }
        return url;
    }

    /**
     * A fresh IV is made first and the JSON is encrypted with it. Both are then Base64-encoded and
     * URL-encoded, because Base64 output can contain '+', '/', '=' and, with flag 0 (DEFAULT),
     * line breaks that would otherwise break the form fields.
     */
    private String buildRequestData(final String date) throws Exception
    {
        byte[] IV = getIV();
        byte[] requestJsonEncrypted = getDataEncrypted(IV, date);
        String base64RequestJson = Base64.encodeToString(requestJsonEncrypted, 0);
        String requestDataUrlEncoded = URLEncoder.encode(base64RequestJson, "UTF-8");
        String base64IV = Base64.encodeToString(IV, 0);
        String base64IVUrlEncoded = URLEncoder.encode(base64IV, "UTF-8");

        return String.format(Locale.US, "iv=%s&data=%s", base64IVUrlEncoded, requestDataUrlEncoded);
    }

    /**
     * XORs each game-key character with the date character at the same position, wrapping around
     * the date. For example, a 32-char key against a 29-char date pairs key chars 29–31 with date
     * chars 0–2. The result always has the key's length.
     */
    private String getKeyXorDate(final String date)
    {
        StringBuilder keyXorDate = new StringBuilder();
        for (int i = 0; i < gameKey.length(); i++)
        {
            char keyCh = gameKey.charAt(i);
            char dateCh = date.charAt(i % date.length());
            int xorVal = keyCh ^ dateCh;
            keyXorDate.append((char)xorVal);
        }
        return keyXorDate.toString();
    }

    /**
     * Draws 12 random bytes and leaves the last 4 of the 16-byte block at zero. AES works on
     * 16-byte blocks, and in CTR mode the IV is the starting counter value that is incremented
     * once per block.
     */
    private byte[] getIV()
    {
        SecureRandom random = new SecureRandom();
        byte[] bytesIV = new byte[12];
        random.nextBytes(bytesIV);

        byte[] bytesFinalIV = new byte[16];
        System.arraycopy(bytesIV, 0, bytesFinalIV, 0, bytesIV.length);

        return bytesFinalIV;
    }

    /**
     * The key bytes come from the XORed string through the platform default charset, so their
     * count must be one AES accepts (16, 24 or 32); otherwise init throws and run reports -998.
     * With CTR and NoPadding, the ciphertext is exactly as long as the JSON bytes.
     */
    private byte[] getDataEncrypted(byte[] iv, final String date) throws Exception
    {
        byte[] keyXorDateBytes = getKeyXorDate(date).getBytes();

        SecretKey keySpec = new SecretKeySpec(keyXorDateBytes, "AES");
        AlgorithmParameterSpec algParamSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, algParamSpec);

        String requestJson = buildRequestJson();
        byte[] requestJsonBytes = requestJson.getBytes();
        return cipher.doFinal(requestJsonBytes);
    }

    /**
     * Opens the connection but does not connect; run calls connect and writes the body. The Date
     * header carries the string used to derive the key, so both must come from one call of
     * getDateTimeRFC7231. Going past the 10 s read or 15 s connect timeout throws into run's
     * catch.
     */
    private HttpURLConnection createConnection(final String date) throws Exception
    {
        String houstonUrl = getHoustonUrl();
        String urlParam = String.format(Locale.US, houstonUrl, action);
        Utils.Log("[HoustonCodashop] url: " + urlParam);
        URL url = new URL(urlParam);

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Date", date);
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);

        return connection;
    }

    /**
     * Uses the US locale so day and month names are English whatever the device locale.
     */
    private String getDateTimeRFC7231()
    {
        Calendar now = Calendar.getInstance();

        // RFC 7231 date in GMT
        final String RFC_7231 = "EEE, dd MMM yyyy HH:mm:ss z";
        SimpleDateFormat format = new SimpleDateFormat(RFC_7231, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(now.getTime());
    }

    /**
     * readLine drops line terminators, so a multi-line body is joined without newlines; for JSON
     * this is harmless because whitespace between tokens carries no meaning.
     */
    private String getJsonResponse(InputStream stream) throws Exception
    {
        InputStream inputStream = new BufferedInputStream(stream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line;
        while((line = reader.readLine()) != null)
        {
            result.append(line);
        }
        return result.toString();
    }

    /**
     * Hook for subclasses that returns the plaintext JSON to encrypt; this default only logs and
     * returns an empty string.
     */
    protected String buildRequestJson() throws Exception
    {
        Utils.LogError("[HoustonCodashop] Method buildRequestJson not implemented");
        return "";
    }

    /**
     * Hook that receives every outcome: 0 with the body on success, the server's code and code_str
     * on an error reply, the HTTP status or -998 on failure, and -999 when validation fails.
     */
    protected void callbackEvent(int responseCode, String code_str, String responseData)
    {
        Utils.LogError("[HoustonCodashop] Method callbackEvent not implemented");
    }

    /**
     * Hook that run checks before any network work; this default returns false, so a run on the
     * base class always ends with a -999 callback.
     */
    protected boolean hasValidData()
    {
        Utils.LogError("[HoustonCodashop] Method hasValidData not implemented");
        return false;
    }

    /**
     * Validation comes first, so no request is sent for bad input, and then one date feeds both
     * the key and the Date header. Any exception from encryption, I/O or parsing becomes a -998
     * callback, and the connection is released in finally on every path.
     */
    @Override
    public void run()
    {
        // Tag this thread's network traffic
        TrafficStats.setThreadStatsTag(THREAD_ID);

        // Check if GameKey is null or empty
        if(gameKey == null || gameKey.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashop] Invalid or missing 'gameKey'.");
            callbackEvent(-999, "Invalid or missing 'gameKey'.", "");
            return;
        }

        // Check request data
        if(!hasValidData())
        {
            callbackEvent(-999, "Invalid Request Data. Double check all parameters.", "");
            return;
        }

        // Declared outside the try so finally can disconnect it; it stays null if the failure
        // happens before createConnection.
        HttpURLConnection connection = null;
        try
        {
            String date = getDateTimeRFC7231();
            Utils.Log("[HoustonCodashop] date: " + date);

            String data = buildRequestData(date);
            Utils.Log("[HoustonCodashop] data: " + data);

            connection = createConnection(date);
            connection.connect();

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // writeBytes writes only the low byte of each char, which is enough because the body
            // is URL-encoded ASCII.
            outputStream.writeBytes(data);

            outputStream.flush();
            // Closing the output stream ends the request body before the response code is read.
            outputStream.close();

            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            // Only status 200 has its body read; any other status, including other 2xx codes, goes
            // to processServerError with the status-line message.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                String result = getJsonResponse(connection.getInputStream());
                // A 200 reply can still carry an application error, signalled by the code and
                // code_str fields.
                if (hasErrorResponse(result))
                {
                    processErrorResponse(result);
                }
                else
                {
                    processSuccessResponse(result);
                }
            }
            else
            {
                processServerError(responseCode, responseMessage);
            }
        }
        catch (Exception e)
        {
            Utils.LogError("[HoustonCodashop] Exception: " + e.getMessage());
            // e.getMessage() may be null; it is passed to the callback as is.
            processServerError(-998, e.getMessage());
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The body counts as an error only if it parses as a JSON object with both code and code_str.
     * For example, {"code":3,"code_str":"x"} is an error, while a JSON array or non-JSON text
     * makes the constructor throw and counts as success.
     */
    private boolean hasErrorResponse(final String responseResultStr)
    {
        try
        {
            JSONObject responseResultObj = new JSONObject(responseResultStr);
            if (responseResultObj.has("code") && responseResultObj.has("code_str"))
            {
                return true;
            }
        }
        catch (JSONException ex)
        {
            return false;
        }
        return false;
    }

    private void processSuccessResponse(String responseResult)
    {
        Utils.Log("[HoustonCodashop] responseSuccess: " + responseResult);
        callbackEvent(0, "", responseResult);
    }

    /**
     * getInt throws if code is not numeric; that exception propagates to run and becomes a -998
     * callback. The full body is passed along with the parsed pair.
     */
    private void processErrorResponse(String responseResult) throws Exception
    {
        JSONObject responseResultObj = new JSONObject(responseResult);
        int code = 0;
        String code_str = "";
        if (responseResultObj.has("code") && responseResultObj.has("code_str"))
        {
            code = responseResultObj.getInt("code");
            code_str = responseResultObj.getString("code_str");
        }
        Utils.LogError("[HoustonCodashop] responseError: " + code + " | " + code_str);
        callbackEvent(code, code_str, responseResult);
    }

    /**
     * Used for non-200 statuses and for exceptions, always with an empty response body.
     */
    private void processServerError(int responseCode, String responseMessage)
    {
        Utils.LogError("[HoustonCodashop] responseServerError: " + responseCode + " | " + responseMessage);
        callbackEvent(responseCode, responseMessage, "");
    }
}
