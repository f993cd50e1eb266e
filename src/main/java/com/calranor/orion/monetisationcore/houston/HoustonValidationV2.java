/*
 * Validates a purchase by POSTing a JSON document to a fixed validation endpoint and forwards the
 * server's JSON reply to OnValidatePurchaseV2Listener. run() opens the connection from
 * createConnection(), writes the object from buildRequestData(), then reads either the success
 * body or the error body with getJsonResponse(). Unlike the form-based validator, errors from the
 * server still carry their JSON body to the listener. On success, the transaction id from a
 * response header is added to the forwarded JSON.
 */
package com.calranor.orion.monetisationcore.houston;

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

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonValidationV2 implements Runnable {
    private final String houstonProdUrl = "https://validate-prod.store-api.example/validate/google";
    private final String houstonDevUrl = "https://validate-dev.store-api.example/validate/google";

    private final MonetisationEvents monetisationEvents;
    private final String deviceId;
    private final String receipt;
    private final String publicKey;
    private final String signature;
    private final String priceCurrency;
    private final String forwardedFor;
    private final String metadata;
    /**
     * Traffic tag for the request thread, distinct from the tags of the other request classes.
     */
    private final int THREAD_ID = 4245;

    private final int gameId;
    /**
     * Sent as a JSON number, not a string.
     */
    private final double priceAmount;

    public HoustonValidationV2(final int gameId, final String deviceId, final String receipt, final String publicKey, final String signature,
                             final double priceAmount, final String priceCurrency, final String forwardedFor, final String metadata,
                             final MonetisationEvents monetisationEvents) {
        this.gameId = gameId;
        this.deviceId = deviceId;
        this.receipt = receipt;
        this.publicKey = publicKey;
        this.signature = signature;
        this.priceAmount = priceAmount;
        this.priceCurrency = priceCurrency;
        this.forwardedFor = forwardedFor;
        this.metadata = metadata;
        this.monetisationEvents = monetisationEvents;
    }

    private String getHoustonUrl() {
        // Only env value 0 selects production; every other value goes to the dev URL, including 2,
        // which the other request classes map to UAT.
        if(Utils.getHoustonEnv() == 0) {
            return houstonProdUrl;
        }
        else {
            return houstonDevUrl;
        }
    }

    private JSONObject buildRequestData() {
        JSONObject jsonRequest = new JSONObject();

        try {
            // These keys are put unconditionally; with org.json, a null value removes the key
            // instead of writing JSON null.
            jsonRequest.put("gameId", this.gameId);
            jsonRequest.put("deviceId", this.deviceId);
            jsonRequest.put("receipt", this.receipt);
            jsonRequest.put("publicKey", this.publicKey);
            jsonRequest.put("signature", this.signature);
            jsonRequest.put("priceAmount", this.priceAmount);
            jsonRequest.put("priceCurrency", this.priceCurrency);
            // Optional keys are added only when non-null and non-empty, so an empty forwardedFor
            // or metadata is never sent.
            if(this.forwardedFor != null && !this.forwardedFor.equals("")) {
                jsonRequest.put("forwardedFor", this.forwardedFor);
            }
            if(this.metadata != null && !this.metadata.equals("")) {
                jsonRequest.put("metadata", this.metadata);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Utils.Log("[HoustonValidationV2] jsonRequest: " + jsonRequest);

        return jsonRequest;
    }

    private HttpURLConnection createConnection() throws Exception {
        final String validationUrl = getHoustonUrl();
        Utils.Log("[HoustonValidationV2] validation: " + validationUrl);

        URL url = new URL(validationUrl);
        final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestMethod("POST");
        // Declares a JSON request body and asks for JSON in return.
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept", "application/json");
        httpURLConnection.setReadTimeout(10000);
        httpURLConnection.setConnectTimeout(15000);
        return httpURLConnection;
    }

    private JSONObject getJsonResponse(final InputStream inputStream) throws Exception {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));
        StringBuilder jsonResponse = new StringBuilder();
        String inputLine;
        while ((inputLine = reader.readLine()) != null) {
            jsonResponse.append(inputLine);
        }

        // Unlike the other readers, this one logs nothing; the caller logs the parsed object.
        return new JSONObject(jsonResponse.toString());
    }

    @Override
    public void run() {
        TrafficStats.setThreadStatsTag(THREAD_ID);
        HttpURLConnection httpURLConnection;

        try {
            httpURLConnection = createConnection();
            httpURLConnection.connect();

            // The body must be fully written and closed before getResponseCode() completes the
            // exchange.
            final DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            final String jsonRequest = buildRequestData().toString();
            dataOutputStream.write(jsonRequest.getBytes(StandardCharsets.UTF_8));
            dataOutputStream.flush();
            dataOutputStream.close();

            final int responseCode = httpURLConnection.getResponseCode();
            final String responseMessage = httpURLConnection.getResponseMessage();

            if(responseCode == HttpURLConnection.HTTP_OK) {
                // Read before the body. If the header is absent the value is null, and put with
                // null removes the key, so the added transaction-id key is then missing from the
                // forwarded JSON.
                final String transactionId = httpURLConnection.getHeaderField("ubisoft-transaction-id");
                final JSONObject jsonResponse = getJsonResponse(httpURLConnection.getInputStream());

                //add the ubisoft transactionId to response
                jsonResponse.put("ubisoftTransactionId", transactionId);

                Utils.Log("[HoustonValidationV2] jsonResponse: " + jsonResponse);

                // Success always reports code 0 and an empty message; any status fields of the
                // server's own stay inside the JSON payload.
                monetisationEvents.OnValidatePurchaseV2Listener(0, "", jsonResponse.toString());
            }
            else {
                // Error statuses are read from the error stream, and that body must also be a JSON
                // object; otherwise parsing throws and the failure is reported as -999 instead of
                // the HTTP status.
                final JSONObject jsonResponse = getJsonResponse(httpURLConnection.getErrorStream());

                String errorMessage = responseMessage;

                // The server's message field replaces the HTTP reason phrase when present, and the
                // full error JSON is forwarded as payload.
                if (jsonResponse.has("message")) {
                    errorMessage = jsonResponse.getString("message");
                }

                Utils.LogError("[HoustonValidationV2] jsonResponse: " + jsonResponse);
                monetisationEvents.OnValidatePurchaseV2Listener(responseCode, errorMessage, jsonResponse.toString());
            }
            httpURLConnection.disconnect();
        } catch (Exception e) {
            // Local failures use code -999 with the exception message and an empty payload, the
            // same convention as the form-based validator.
            Utils.LogError("[HoustonValidationV2] Exception: " + e.getMessage());
            monetisationEvents.OnValidatePurchaseV2Listener(-999, e.getMessage(), "");
        }
    }
}
