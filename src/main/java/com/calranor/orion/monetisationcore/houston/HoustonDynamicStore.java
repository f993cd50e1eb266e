/*
 * Fetches dynamic-store JSON with an HTTP GET on a worker thread and passes the raw response text
 * to one MonetisationEvents callback, chosen by the RequestType. run() drives the sequence.
 * createConnection() builds the URL through getHoustonUrl() and fills in the game id, portal and
 * language. getJsonResponse() then reads the whole body, and the result or the failure goes to the
 * Packs, Initialisation or Feed listener. All state is fixed in the constructor, so each instance
 * stands for one request.
 */
package com.calranor.orion.monetisationcore.houston;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.Monetisation;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HoustonDynamicStore implements Runnable {
    /**
     * The request type picks both the URL path and the callback. Packs and Initialisation both
     * request packs.php but report to different listeners, while Feed adds no path segment.
     */
    public enum RequestType {
        Packs,
        Feed,
        Initialisation
    }

    private final String houstonProdUrl = "https://prod.store-api.example/store/v2/";
    private final String houstonDevUrl = "https://dev.store-api.example/store/v2/";
    private final String houstonUatUrl = "https://uat.store-api.example/store/v2/";

    /**
     * Format template appended to the base URL; createConnection() fills its three placeholders in
     * order with gameId, portal and languageCode.
     */
    private final String requestParameters = "?product=%d&portal=%s&language=%s";
    private final MonetisationEvents monetisationEvents;

    /**
     * Tag given to TrafficStats so that socket traffic from the running thread is counted under
     * this value; the other request classes use their own tags.
     */
    private final int THREAD_ID = 4243;
    private final String languageCode;
    private final int gameId;
    private final String portal;
    private final RequestType requestType;

    public HoustonDynamicStore(final int gameId, final String portal, final String languageCode, final MonetisationEvents monetisationEvents, final RequestType requestType) {
        this.gameId = gameId;
        this.portal = portal;
        // A null language falls back to "en", so the language parameter is never the text null.
        this.languageCode = languageCode == null ? "en" : languageCode;
        this.monetisationEvents = monetisationEvents;
        this.requestType = requestType;
    }

    private String getHoustonUrl() {
        final StringBuilder stringBuilder = new StringBuilder();
        // The environment flag picks the base URL: the dev and UAT constants select their URLs,
        // and any other value falls back to production.
        if(Utils.getHoustonEnv() == Monetisation.HOUSTON_DEV) {
            stringBuilder.append(houstonDevUrl);
        }
        else if(Utils.getHoustonEnv() == Monetisation.HOUSTON_UAT) {
            stringBuilder.append(houstonUatUrl);
        }
        else {
            stringBuilder.append(houstonProdUrl);
        }

        // With Packs the result is the base, then packs.php, then the unformatted query template;
        // with Feed the template follows the base directly.
        if(this.requestType.equals(RequestType.Packs) || this.requestType.equals(RequestType.Initialisation)) {
            stringBuilder.append("packs.php");
        }

        stringBuilder.append(requestParameters);
        return stringBuilder.toString();
    }

    private HttpURLConnection createConnection() throws Exception {
        // Locale.US keeps %d in ASCII digits whatever the device locale. For example, gameId 12,
        // portal "p" and a null language end the URL with "?product=12&portal=p&language=en".
        String requestUrl = String.format(Locale.US, getHoustonUrl(), this.gameId, this.portal, this.languageCode);
        Utils.Log("[HoustonDynamicStore] request: " + requestUrl);

        URL url = new URL(requestUrl);
        final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setDoOutput(false);
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
        // Reads time out after 10 s and connection attempts after 15 s; either timeout raises an
        // exception that run() reports through the error branch.
        httpURLConnection.setReadTimeout(10000);
        httpURLConnection.setConnectTimeout(15000);
        return httpURLConnection;
    }

    private String getJsonResponse(final InputStream inputStream) throws Exception {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));
        StringBuilder jsonResponse = new StringBuilder();
        String inputLine;
        // readLine drops line terminators, so a multi-line body is joined into one string without
        // newlines.
        while ((inputLine = reader.readLine()) != null) {
            jsonResponse.append(inputLine);
        }
        reader.close();
        Utils.Log("[HoustonDynamicStore] response: " + jsonResponse.toString());
        return jsonResponse.toString();
    }

    @Override
    public void run() {
        TrafficStats.setThreadStatsTag(THREAD_ID);
        HttpURLConnection httpURLConnection = null;

        try {
            httpURLConnection = createConnection();
            httpURLConnection.connect();

            final String jsonResponse = getJsonResponse(httpURLConnection.getInputStream());
            // The listener is checked only after the download, so with no listener the request
            // still runs and the outcome is only logged.
            if(monetisationEvents == null) {
                Utils.LogError("[HoustonDynamicStore] BillingClient is null");
                return;
            }

            // Success is reported as code 0 with an empty message and the raw body as payload.
            if(requestType.equals(RequestType.Packs)) {
                monetisationEvents.OnProductDynamicStoreListener(0, "", jsonResponse);
            }
            else if(requestType.equals(RequestType.Initialisation)){
                monetisationEvents.OnInitialisedListener(0, "", jsonResponse);
            }
            else {
                monetisationEvents.OnFeedDynamicStoreListener(0, "", jsonResponse);
            }
        } catch (Exception e) {
            // Any failure lands here, including timeouts and HTTP error statuses, for which
            // getInputStream throws. The listener gets the exception's hashCode as code, its
            // message, and an empty payload.
            Utils.LogError("[HoustonDynamicStore] Exception: " + e.getMessage());
            if(monetisationEvents == null) {
                Utils.LogError("[HoustonDynamicStore] BillingClient is null");
                return;
            }
            if(requestType.equals(RequestType.Packs)) {
                monetisationEvents.OnProductDynamicStoreListener(e.hashCode(), e.getMessage(), "");
            }
            else if(requestType.equals(RequestType.Initialisation)){
                monetisationEvents.OnInitialisedListener(e.hashCode(), e.getMessage(), "");
            }
            else {
                monetisationEvents.OnFeedDynamicStoreListener(e.hashCode(), e.getMessage(), "");
            }
        } finally {
            // Runs on every path, including the early returns, and skips the call when
            // createConnection() threw before a connection was assigned.
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }
    }
}
