/*
 * Runs one user-data request on the thread that calls run(): it checks the input with
 * hasValidData, authenticates the device through HoustonAuthenticator, builds the payload with
 * buildRequestJson, then sends a GET or POST to a URL made from the product id, environment and
 * action. The outcomes are passed to callbackEvent as an error code, a message and a response
 * body, with code 0 and an empty message meaning success. Subclasses supply hasValidData,
 * buildRequestJson and callbackEvent. The base versions only log, and the base hasValidData
 * returns false, so an instance of this class alone reports 400 without touching the network.
 */
package com.calranor.orion.pushnotifications;

import android.net.TrafficStats;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// HoustonUserDataBase is a base class to perform requests related to
// Houston User Data. It processes sending and receiving of requests and can be derived
// from to implement the specific requests that we need.
public class HoustonUserDataBase implements Runnable {
    // Init the thread id used for the network request
    private final int THREAD_ID = 6723;
    
    /**
     * Last path segment of the request URL.
     */
    private final String action;
    /**
     * POST sends the token and payload in a JSON body; any other value sends them in the query
     * string of a GET.
     */
    private final RequestType requestType;

    /**
     * Chooses "prod" or "dev" in the host name and is also passed to the authenticator.
     */
    private final boolean isProd;
    private final int productId;
    
    private final String deviceUid;
    private final String language;
    /**
     * Passed unchanged to HoustonAuthenticator.authenticate.
     */
    private final HashMap<String, String> accounts;

    public HoustonUserDataBase(
            String action,
            RequestType requestType,
            boolean isProd,
            int productId,
            String deviceUid,
            String language,
            HashMap<String, String> accounts) {
        this.action = action;
        this.requestType = requestType;
        this.isProd = isProd;
        this.productId = productId;
        this.deviceUid = deviceUid;
        this.language = language;
        this.accounts = accounts;
    }

    /**
     * For GET, the payload is appended straight after the token value with no separator. Any
     * further query parameters in it must therefore supply their own '&'.
     */
    private final static String getRequestAuthParam = "?AToken=%s";
    /**
     * The payload is inserted unquoted as the value of "data", so it must already be JSON text.
     * The token is inserted inside quotes without escaping.
     */
    private final static String userDataBodyFormat = "{ \"AToken\": \"%s\",\"data\": %s }";
    private final static String userDataRequestFormat = "https://user-data-%s-%s.houston-services.ubi.com/%s";

    // Implementation of the interface Runnable
    @Override
    public void run() {
        // Tags socket traffic from this thread with a fixed id, so TrafficStats attributes it to
        // this request.
        TrafficStats.setThreadStatsTag(THREAD_ID);

        // Validation runs before authentication, so bad input never causes a network call.
        if (!hasValidData()) {
            int errorCode = 400;
            String errorMessage = "Invalid Request Data. Double check all parameters.";
            String errorResponse = "";
            callbackEvent(errorCode, errorMessage, errorResponse);
            return;
        }

        try {
            // The token used for the request is read from this object after authenticate has run.
            DeviceAuthenticationV2 deviceAuthentication = new DeviceAuthenticationV2();
            if (!HoustonAuthenticator.authenticate(deviceAuthentication, isProd, productId, deviceUid, language, accounts)) {
                processServerError(401, "Houston authentication unsuccessful");
                return;
            }

            String responseJson;
            String requestJson = buildRequestJson();

            String requestBaseUrl = String.format(Locale.US, userDataRequestFormat, productId, (isProd ? "prod" : "dev"), action);
            
            if (requestType == RequestType.POST) {
                String postData = String.format(Locale.US, userDataBodyFormat, deviceAuthentication.AToken, requestJson);

                // The logged copy replaces the token with "***"; only postData carries the real
                // token.
                Logger.logInfo("[HoustonUserDataBase] User Data Body: " + String.format(Locale.US, userDataBodyFormat, "***", requestJson));

                responseJson = executePostRequest(requestBaseUrl, postData);
            } else {
                String requestParamUrl = String.format(Locale.US, getRequestAuthParam, deviceAuthentication.AToken);
                // For example, base URL + "?AToken=abc" + "&x=1" gives ".../prefs?AToken=abc&x=1".
                String completeRequestStringWithParams = requestBaseUrl + requestParamUrl + requestJson;

                responseJson = executeGetRequest(completeRequestStringWithParams);
            }

            // For a non-200 status or an error body, processResponse has already sent the error
            // callback before returning "", so returning here avoids a second one. An empty 200
            // body also ends here, with only a log line.
            if (responseJson.equals("")) {
                Logger.logError("[HoustonUserDataBase] User Data: Houston response is null or empty");
                return;
            }

            processSuccessResponse(responseJson);
        }
        catch (Exception e) {
            // This catches failures from buildRequestJson, the connection and JSON parsing, and
            // reports each one as 400 with the exception message, which can be null.
            Logger.logError("[HoustonUserDataBase] Exception: " + e.getMessage());
            processServerError(400, e.getMessage());
            return;
        }
    }

    private String executeGetRequest(String finalRequestUrl) throws Exception
    {
        // The pattern masks the token only up to the next '&', so payload parameters still appear
        // in the log.
        Logger.logInfo("[HoustonUserDataBase] executeGetRequest url: " + finalRequestUrl.replaceAll("AToken=[^&]*", "AToken=***"));

        URL url = new URL(finalRequestUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Charset", "UTF-8");

        // The same value bounds both the connection and each read.
        int timeout = HoustonManagerV2.getTimeoutMs();
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);

        try {
            connection.connect();

            // processResponse reads the whole body before the finally block disconnects.
            return processResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    private String executePostRequest(String finalRequestUrl, String data) throws Exception
    {
        Logger.logInfo("[HoustonUserDataBase] executePostRequest url: " + finalRequestUrl);

        URL url = new URL(finalRequestUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/json");

        int timeout = HoustonManagerV2.getTimeoutMs();
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);

        try {
            connection.connect();

            // The body is written as UTF-8 bytes before processResponse asks for the status code.
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(data.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();

            return processResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Line breaks are dropped when lines are joined. InputStreamReader decodes with the platform
     * default charset. Closing the reader also closes the connection's stream.
     */
    private String getJsonResponse(InputStream responseStream) throws Exception {
        BufferedInputStream bufStream = new BufferedInputStream(responseStream);
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(bufStream));
        StringBuilder finalJson = new StringBuilder();
        String line;

        while ((line = bufReader.readLine()) != null) {
            finalJson.append(line);
        }
        bufReader.close();

        return finalJson.toString();
    }

    /**
     * Returns true only for a JSON object holding both "code" and "code_str". Non-JSON text or an
     * object without them returns false and is treated as success.
     */
    private boolean hasErrorResponse(String jsonResponse) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);

            if (jsonObject.has("code") && jsonObject.has("code_str")) {
                return true;
            }
        }
        catch (JSONException e) { }

        return false;
    }

    /**
     * The full body is passed as the callback response, alongside the parsed code and message.
     */
    private void processErrorResponse(String jsonResponse) throws Exception {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        int errorCode = 0;
        String errorMessage = "";
        String errorResponse = jsonResponse;

        if (jsonObject.has("code") && jsonObject.has("code_str")) {
            errorCode = jsonObject.getInt("code");
            errorMessage = jsonObject.getString("code_str");
        }

        Logger.logError("[HoustonUserDataBase] responseError: " + errorCode + " | " + errorMessage);
        callbackEvent(errorCode, errorMessage, errorResponse);
    }

    // Process the response of the request. If it's a success, the json will be passed to the json parser
    private String processResponse(HttpURLConnection connection) throws Exception {
        // Connection failures throw here and are reported by the catch in run().
        int responseCode = connection.getResponseCode();
        String responseMsg = connection.getResponseMessage();

        // Only 200 counts as success. Other 2xx codes, such as 204, go to processServerError.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream responseStream = connection.getInputStream();

            String responseJson = getJsonResponse(responseStream);

            // An error-shaped 200 body sends the error callback here and is not returned as a
            // success.
            if (hasErrorResponse(responseJson)) {
                processErrorResponse(responseJson);
                return "";
            }

            return responseJson;
        }
        else {
            // The HTTP status message may be null and is passed on unchanged.
            processServerError(responseCode, responseMsg);
        }

        return "";
    }

    // Houston responded with an Http error, or the request failed
    private void processServerError(int responseCode, String responseMsg) {
        Logger.logError("[HoustonUserDataBase] responseServerError: " + responseCode + " | " + responseMsg);

        String errorResponse = "";
        callbackEvent(responseCode, responseMsg, errorResponse);
    }

    private void processSuccessResponse(String jsonResponse) {
        Logger.logInfo("[HoustonUserDataBase] responseSuccess: " + jsonResponse);

        // Code 0 with an empty message is the success signal that callbackEvent receives.
        int errorCode = 0;
        String errorMessage = "";
        callbackEvent(errorCode, errorMessage, jsonResponse);
    }

    /**
     * Subclass hook whose result becomes the POST "data" value or the GET query suffix.
     */
    protected String buildRequestJson() throws Exception {
        Logger.logError("[HoustonUserDataBase] Method buildRequestJson not implemented");
        return "";
    }

    protected void callbackEvent(int errorCode, String errorMessage, String response) {
        Logger.logError("[HoustonUserDataBase] Method callbackEvent not implemented");
    }

    /**
     * The base version returns false, so run() stops with 400 unless a subclass overrides this.
     */
    protected boolean hasValidData() {
        Logger.logError("[HoustonUserDataBase] Method hasValidData not implemented");
        return false;
    }
}
