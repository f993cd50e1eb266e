/*
 * Performs the authentication step of device registration. authenticate builds a JSON body from
 * the device id, language and external accounts, then POSTs it to an environment-specific URL
 * through executePostRequest. It copies the response fields into the caller's
 * DeviceAuthenticationV2 and reports success as a boolean. executePostRequest gets its connection
 * from createConnection, whose timeouts come from HoustonManagerV2's shared static setting.
 * Non-200 statuses and error payloads come back as an empty string, while I/O failures propagate
 * as exceptions. deviceAuth can be partly or fully filled even when authenticate returns false.
 */
package com.calranor.orion.pushnotifications;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonAuthenticator {
    // Formats used by Houston authentication request
    private static final String authenticationRequestProductEnvironmentFormat = "https://authentication-%s-%s.push-backend.example/auth";
    /**
     * The third placeholder receives pairs that are already formatted, placed inside the braces of
     * externalAccounts. An empty string produces an empty object.
     */
    private static final String authenticationBodyDeviceLanguageAccountsFormat = "{ \"id\": \"%s\", \"lang\": \"%s\", \"externalAccounts\": { %s } }";

    // Response keys used by Houston authentication request

    private static final String authAToken = "AToken" , authCountry = "country", authUserId = "userId",
        authMessage = "message" ,authCode = "code", authExternalAccounts = "externalAccounts";


    // Authenticate: execute web request to the Houston Authenticate API and setup received data inside deviceAuth
    @SuppressWarnings("SpellCheckingInspection")
    public static boolean authenticate(DeviceAuthenticationV2 deviceAuth, boolean isProduction, int productId, String deviceUId,
                                String language, HashMap<String, String> externalAccounts) throws Exception
    {
        Logger.logInfo("Authenticating...");
        // Convert HashMap to JSON string
        String externalAccountsInner = "";
        // Each entry becomes "key" : "value", and the entries are joined with commas, so {a=1,
        // b=2} yields "a" : "1","b" : "2" in HashMap iteration order. An empty map leaves the
        // inner string empty.
        if (externalAccounts.size() > 0) {
            ArrayList<String> list = new ArrayList<>();
            for (Map.Entry<String, String> entry : externalAccounts.entrySet()) {
                list.add("\"" + entry.getKey() + "\" : \"" + entry.getValue() + "\"");
            }
            externalAccountsInner =  TextUtils.join(",", list) ;
        }

        // Prepare AuthenticationRequest inputs
        String env = isProduction ? "prod" : "dev";
        String url = String.format(Locale.US, authenticationRequestProductEnvironmentFormat, productId, env);
        String body = String.format(Locale.US, authenticationBodyDeviceLanguageAccountsFormat, deviceUId, language, externalAccountsInner);

        Logger.logInfo("Authenticating: " + body);

        // An empty string here covers both a non-200 status and an error payload, and
        // executePostRequest has already logged either one.
        String authContainer = executePostRequest(url, body);
        if (authContainer.equals("")) {
            Logger.logError("Authenticating: Houston response is null or empty");
            return false;
        }
        else {
            try {
                JSONObject jObject = new JSONObject(authContainer);

                // Absent fields default to an empty string, or 0 for code.
                deviceAuth.AToken = jObject.has(authAToken) ? jObject.getString(authAToken) : "";
                deviceAuth.country = jObject.has(authCountry) ? jObject.getString(authCountry) : "";
                deviceAuth.userId = jObject.has(authUserId) ? jObject.getString(authUserId) : "";
                deviceAuth.message = jObject.has(authMessage) ? jObject.getString(authMessage) : "";
                deviceAuth.code = jObject.has(authCode) ? jObject.getInt(authCode) : 0;

                JSONObject externalAccountsObject = null;
                // externalAccounts is replaced with a new map on every successful response, so
                // entries from an earlier call on the same deviceAuth are not kept.
                deviceAuth.externalAccounts = new HashMap<>();
                if(jObject.has(authExternalAccounts))
                {
                    externalAccountsObject = jObject.getJSONObject(authExternalAccounts);
                }

                if(externalAccountsObject != null) {
                    //noinspection ConstantConditions
                    Iterator<String> iterator = externalAccountsObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = externalAccountsObject.getString(key);
                        deviceAuth.externalAccounts.put(key, value);
                    }
                }

                // A message key alone marks failure, even when an AToken was also returned. The
                // fields already copied stay in deviceAuth.
                if(jObject.has(authMessage))
                {
                    Logger.logError("Authenticating: Houston returns error: " + deviceAuth.message);
                    return false;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                Logger.logError("(1) Authenticating: Houston response is not valid: " + authContainer);
                return false;
            }
            
            Logger.logInfo("Authentication Successful!");
            Logger.logInfo("UserId: " + deviceAuth.userId + ", Country: " +
                deviceAuth.country + ", Code: " + deviceAuth.code + ", Message: " + deviceAuth.message);
            return true;
        }
    }


    // Create a connection to the given URL, and setup its header with POST request and needed info
    private static HttpURLConnection createConnection(String url) throws Exception {
        Logger.logInfo("[HoustonAuthenticator] url: " + url);
        URL requestURL = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
        // setDoOutput must be set before executePostRequest writes the body.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/json");

        // Both timeouts use the same millisecond value, read when the connection is created, so a
        // later setTimeout call only affects later connections.
        int timeoutMs = HoustonManagerV2.getTimeoutMs();
        connection.setReadTimeout(timeoutMs);
        connection.setConnectTimeout(timeoutMs);

        return connection;
    }

    /**
     * Sends the body as UTF-8 and returns the response text only for HTTP 200 without an error
     * payload; otherwise it returns an empty string after logging. The finally block disconnects
     * even when writing or reading throws, and those exceptions reach authenticate's caller.
     */
    private static String executePostRequest(String url, String body) throws Exception
    {
        String jsonResponse = "";
        HttpURLConnection connection = createConnection(url);
        try {
            connection.connect();

            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
            dataOutputStream.write(body.getBytes(StandardCharsets.UTF_8));
            dataOutputStream.flush();
            dataOutputStream.close();

            int responseCode = connection.getResponseCode();
            String requestResponse = connection.getResponseMessage();

            // A 200 response with an error payload is logged and returned as empty, so the caller
            // reports the authentication as failed.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream responseInputStream = connection.getInputStream();
                jsonResponse = getJsonResponse(responseInputStream);
                if (hasErrorResponse(jsonResponse)) {
                    processErrorResponse(jsonResponse);
                    jsonResponse = "";
                }
            }
            else
            {
                processServerError(responseCode, requestResponse);
            }
        } finally {
            connection.disconnect();
        }

        return jsonResponse;
    }

    /**
     * Joins the lines without separators. JSON parsing is unaffected because newlines between
     * tokens are only whitespace.
     */
    private static String getJsonResponse(InputStream responseInputStream) throws Exception {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(responseInputStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }
        return result.toString();
    }

    /**
     * An error payload is any JSON object that has both code and code_str. A body that is not a
     * JSON object counts as no error, so it is passed on to authenticate, which then fails when
     * parsing it.
     */
    private static boolean hasErrorResponse(String jsonResponse) {
        try {
            JSONObject jObject = new JSONObject(jsonResponse);
            if (jObject.has("code") && jObject.has("code_str"))
                return true;
        }catch (JSONException ignored)
        {
        }
        return false;
    }

    /**
     * Only called after hasErrorResponse has matched, so both keys exist. The defaults 0 and empty
     * string matter only if it is called some other way.
     */
    private static void processErrorResponse(String jsonResponse) throws Exception {
        int code = 0;
        String codeStr = "";
        JSONObject jObject = new JSONObject(jsonResponse);
        if (jObject.has("code") && jObject.has("code_str")) {
            code = jObject.getInt("code");
            codeStr = jObject.getString("code_str");
        }

        Logger.logError("[HoustonAuthenticator] responseError: " + code + " | " + codeStr);
    }

    private static void processServerError(int responseCode, String responseMessage) {
        Logger.logError("[HoustonAuthenticator] responseServerError: " + responseCode + " | " + responseMessage);
    }
}
