/*
 * Sends a purchase receipt to a portal-specific validation endpoint as a POST body of key=value
 * pairs and reports the server's verdict through OnValidatePurchaseListener. run() opens the
 * connection from createConnection() and writes the body chosen by buildRequestData(). On HTTP 200
 * it parses the reply with getJsonResponse() and condenses it with createHoustonTransaction() into
 * a HoustonTransaction serialised as JSON. The constructor's strings are passed through unchanged,
 * but the keys they are sent under depend on the portal, because the two body builders map the
 * same fields to different keys.
 */
package com.calranor.orion.monetisationcore.houston;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.transaction.HoustonTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoustonValidation implements Runnable {
    /**
     * Each base URL has a %s path segment, which createConnection() fills with the portal.
     */
    private final String houstonProdUrl = "https://prod.store-api.example/partners/%s/";
    private final String houstonDevUrl = "https://dev.store-api.example/partners/%s/";
    private final String houstonUatUrl = "https://uat.store-api.example/partners/%s/";

    private final MonetisationEvents monetisationEvents;
    private final String deviceId;
    private final String publicKey;
    private final String signature;
    private final String price;
    private final String originalJson;
    private final String portal;
    /**
     * Traffic tag for the request thread, distinct from the tags of the other request classes.
     */
    private final int THREAD_ID = 4242;

    public HoustonValidation(final String signature, final String originalJson, final String price, final String deviceId, final String publicKey, final MonetisationEvents monetisationEvents, final String portal) {
        this.signature = signature;
        this.originalJson = originalJson;
        this.price = price;
        this.deviceId = deviceId;
        this.publicKey = publicKey;
        this.monetisationEvents = monetisationEvents;
        this.portal = portal;
    }

    private String getHoustonUrl() {
        // Env value 1 selects dev, 2 UAT, and any other value production.
        if(Utils.getHoustonEnv() == 1) {
            return houstonDevUrl;
        }
        else if(Utils.getHoustonEnv() == 2) {
            return houstonUatUrl;
        }
        else {
            return houstonProdUrl;
        }
    }

    /**
     * Body for every portal except the one checked in buildRequestData(). Values are appended as
     * given, in the order price, public key, signature, receipt, device id.
     */
    private String buildRequestDataGoogle() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("action=transaction");
        stringBuilder.append("&price=").append(this.price);
        stringBuilder.append("&publickey=").append(this.publicKey);
        stringBuilder.append("&signature=").append(this.signature);
        stringBuilder.append("&receipt=").append(this.originalJson);
        stringBuilder.append("&deviceid=").append(this.deviceId);

        Utils.Log("[HoustonValidationGoogle] requestData: " + stringBuilder.toString());

        return stringBuilder.toString();
    }

    /**
     * Sends the same values as buildRequestDataGoogle() under another action and other keys:
     * publicKey goes out as product, signature as user_id and deviceId as device_id.
     */
    private String buildRequestDataAmazon() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("action=transaction3");
        stringBuilder.append("&price=").append(this.price);
        stringBuilder.append("&product=").append(this.publicKey);
        stringBuilder.append("&user_id=").append(this.signature);
        stringBuilder.append("&receipt=").append(this.originalJson);
        stringBuilder.append("&device_id=").append(this.deviceId);

        Utils.Log("[HoustonValidationAmazon] requestData: " + stringBuilder.toString());

        return stringBuilder.toString();
    }

    private String buildRequestData() {
        // check on amazon portal
        if(this.portal.compareToIgnoreCase("amazon") == 0) {
            return buildRequestDataAmazon();
        }
        return buildRequestDataGoogle();
    }

    private HttpURLConnection createConnection() throws Exception {
        // The portal becomes the last path segment of the chosen base URL.
        final String validationUrl = String.format(Locale.US, getHoustonUrl(), this.portal);
        Utils.Log("[HoustonValidation] validation: " + validationUrl);

        URL url = new URL(validationUrl);
        final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // Output is enabled so that run() can write the form body after connect().
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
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

        Utils.Log("getJsonResponse: " + jsonResponse.toString());
        // The joined lines must form one JSON object; any other reply makes the constructor throw,
        // and run() reports that as -999.
        return new JSONObject(jsonResponse.toString());
    }

    private HoustonTransaction createHoustonTransaction(final JSONObject jsonObject) throws Exception {
        final HoustonTransaction houstonTransaction = new HoustonTransaction();

        // Only the first order is read; any key that is missing leaves the matching
        // HoustonTransaction field at its default.
        if(jsonObject.has("orders")) {
            final JSONArray orders = jsonObject.getJSONArray("orders");
            if(orders.length() > 0) {
                final JSONObject order = orders.getJSONObject(0);
                if(order.has("expires_date")) {
                    houstonTransaction.expiresDate = order.getString("expires_date");
                }
                if(order.has("expired")) {
                    // expired arrives as a string flag: only the exact value "yes" gives true, and
                    // anything else gives false.
                    houstonTransaction.expired = order.getString("expired").equals("yes");
                }
                if(order.has("autoRenewing")) {
                    // getBoolean throws if the value is neither a boolean nor the string "true" or
                    // "false", and the whole validation then fails with -999.
                    houstonTransaction.autoRenewing = order.getBoolean("autoRenewing");
                }
            }
        }

        // renewal_data is optional; when present, its status string is copied unchanged.
        if(jsonObject.has("renewal_data")) {
            final JSONObject renewalData = jsonObject.getJSONObject("renewal_data");
            if(renewalData.has("status")) {
                houstonTransaction.renewalStatus = renewalData.getString("status");
            }
        }

        return houstonTransaction;
    }

    @Override
    public void run() {
        TrafficStats.setThreadStatsTag(THREAD_ID);
        HttpURLConnection httpURLConnection;

        try {
            httpURLConnection = createConnection();
            httpURLConnection.connect();

            // The body is written after connect() and must be complete and closed before
            // getResponseCode(), which finishes sending the request and waits for the reply.
            final DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            dataOutputStream.write(buildRequestData().getBytes(StandardCharsets.UTF_8));
            dataOutputStream.flush();
            dataOutputStream.close();

            final int responseCode = httpURLConnection.getResponseCode();
            final String responseMessage = httpURLConnection.getResponseMessage();

            // Only HTTP 200 is parsed. The server's code and code_str become the callback's code
            // and message, and both keys are required, since getInt and getString throw when a key
            // is absent.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                final JSONObject jsonObject = getJsonResponse(httpURLConnection.getInputStream());
                final int errorCode = jsonObject.getInt("code");
                final String errorMessage = jsonObject.getString("code_str");
                // The transaction id comes from a response header rather than the body; it is set
                // on the result just below, before toJson() serialises it.
                final HoustonTransaction houstonTransaction = createHoustonTransaction(jsonObject);

                // add the transaction id
                houstonTransaction.houstonTransactionId = httpURLConnection.getHeaderField("ubisoft-transaction-id");

                final String transaction = houstonTransaction.toJson().toString();
                Utils.Log("[HoustonValidation] houstonTransaction: " + transaction + " errorCode: " + errorCode + " errorMessage: " + errorMessage);
                monetisationEvents.OnValidatePurchaseListener(errorCode, errorMessage, transaction);
            }
            else {
                // Non-200 statuses skip the body and pass the HTTP status code and reason phrase
                // with an empty payload.
                Utils.LogError("[HoustonValidation] errorCode: " + responseCode + " errorMessage: " + responseMessage);
                monetisationEvents.OnValidatePurchaseListener(responseCode, responseMessage, "");
            }
            httpURLConnection.disconnect();
        } catch (Exception e) {
            // Any exception, from connecting through JSON parsing, is reported as code -999 with
            // the exception message and an empty payload.
            Utils.LogError("[HoustonValidation] Exception: " + e.getMessage());
            monetisationEvents.OnValidatePurchaseListener(-999, e.getMessage(), "");
        }
    }
}
