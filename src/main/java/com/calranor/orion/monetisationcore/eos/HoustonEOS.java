/*
 * Posts a JSON body to a purchase service endpoint and reports the outcome through an abstract
 * hook; subclasses supply the URL, the body and the handling of the result. run is meant for a
 * worker thread. It opens the connection, writes the body as UTF-8, reads the status and parses
 * the body from the success or error stream. It then hands ProcessResponse a code: 0 for HTTP 200,
 * 4000 when the error body reports ENTITLEMENT_NOT_FOUND, otherwise the HTTP status, or -1 when no
 * status was read.
 */
package com.calranor.orion.monetisationcore.eos;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public abstract class HoustonEOS implements Runnable
{
    /**
     * Tag that TrafficStats attaches to this thread's socket traffic so that network usage from
     * these requests can be told apart.
     */
    private final int THREAD_ID = 4247;
    private final int SuccessCode = 0;
    private final int HttpSuccessCode = 200;
    private final int RequestFailedCode = -1;
    private final int EosEntitlementNotFoundCode = 4000;
    /**
     * Request JSON given by the caller; subclasses send it as is or build their body from it.
     */
    protected String dataJson;
    protected MonetisationEvents monetisationEvents;

    public HoustonEOS(String data, MonetisationEvents events)
    {
        dataJson = data;
        monetisationEvents = events;
    }

    abstract String buildRequestData();

    abstract String getHoustonUrl();

    abstract void ProcessResponse(JSONObject jsonResponse, int responseCode, String responseMessage);

    private HttpURLConnection createConnection() throws Exception {
        String url = getHoustonUrl();
        Utils.Log("[HoustonEOS] URL: " + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");

        // 10 second read timeout and 15 second connect timeout; when either expires an exception
        // is raised, and run reports it through its catch block.
        int timeoutMillis = 10000;
        int connectTimoutMillis = 15000;

        conn.setReadTimeout(timeoutMillis);
        conn.setConnectTimeout(connectTimoutMillis);
        return conn;
    }

    /**
     * Joins the lines without their line breaks, which JSON parsing tolerates; a body that is not
     * a JSON object throws here and lands in run's catch.
     */
    private JSONObject getJsonResponse(InputStream is) throws Exception {
        BufferedInputStream inputStream = new BufferedInputStream(is);
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder response = new StringBuilder();
        String line;

        while ((line = r.readLine()) != null) {
            response.append(line);
        }
        return new JSONObject(response.toString());
    }

    @Override
    public void run(){
        TrafficStats.setThreadStatsTag(THREAD_ID);

        HttpURLConnection urlConnection = null;

        String responseText = "";
        // Starts at -1 so that an exception before any status is read, such as a connect timeout,
        // is reported as -1.
        int responseCode = RequestFailedCode;

        JSONObject jsonResponse = null;

        try {
            urlConnection = createConnection();
            urlConnection.connect();

            //send the POST out
            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
            printout.write(buildRequestData().getBytes(StandardCharsets.UTF_8));
            printout.flush();
            printout.close();

            // Holds the HTTP status until the request is known to have succeeded
            responseCode = urlConnection.getResponseCode();
            responseText = urlConnection.getResponseMessage();

            if (responseCode == HttpSuccessCode) {
                InputStream is = urlConnection.getInputStream();
                jsonResponse = getJsonResponse(is);
                // When the header is absent getHeaderField returns null, and putting null removes
                // the key, so no transaction id field is added.
                jsonResponse.put("ubisoftTransactionId", urlConnection.getHeaderField("ubisoft-transaction-id"));
                Utils.Log("[HoustonEOS] jsonResponse: " + jsonResponse);
                // Set to 0 only after the body has parsed, so callers see 0 rather than 200 for
                // success.
                responseCode = SuccessCode;
            } else {
                InputStream error = urlConnection.getErrorStream();
                // A non-JSON error body throws here, so the catch reports the HTTP status itself,
                // e.g. 500, together with the exception text.
                jsonResponse = getJsonResponse(error);
                // Overrides the HTTP status with 4000; e.g. a 404 whose body has status
                // ENTITLEMENT_NOT_FOUND reaches ProcessResponse as 4000, with the body's message
                // if it has one.
                if (jsonResponse.has("status") && jsonResponse.getString("status").equals("ENTITLEMENT_NOT_FOUND"))
                {
                    responseCode = EosEntitlementNotFoundCode;
                }

                if (jsonResponse.has("message"))
                {
                    responseText = jsonResponse.getString("message");
                }

                Utils.Log("[HoustonEOS] jsonResponse: " + jsonResponse);
            }

            ProcessResponse(jsonResponse, responseCode, responseText);
        } catch (Exception e) {
            // A failure after the code was set to 0 is reported as -1, so this path never reports
            // success with a null body; any other code keeps the value already read.
            int failureCode = (responseCode == SuccessCode) ? RequestFailedCode : responseCode;
            ProcessResponse(null, failureCode, "[HoustonEOS] Exception: " + e.getMessage() + ". Request message:" + responseText);
        } finally {
            // Releases the connection on every path, whether or not ProcessResponse has run.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }
}
