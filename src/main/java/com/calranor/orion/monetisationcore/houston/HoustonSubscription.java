/*
 * Queries the user-subscriptions endpoint with a GET that carries device id, game id and portal in
 * the query string, then passes the raw response text to OnHoustonSubscriptionsListener. run()
 * calls createConnection(), which formats the URL from getHoustonUrl(), then reads the body with
 * getJsonResponse(). Success and failure both end in the same listener and are told apart by the
 * code.
 */
package com.calranor.orion.monetisationcore.houston;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HoustonSubscription implements Runnable {
    private final String houstonProdUrl = "https://prod.store-api.example/partners/user_subscriptions.php";
    private final String houstonDevUrl = "https://dev.store-api.example/partners/user_subscriptions.php";
    private final String houstonUatUrl = "https://uat.store-api.example/partners/user_subscriptions.php";

    /**
     * Filled in order with deviceId, gameId and portal; for example device "d1", game 7 and portal
     * "p" give "?deviceid=d1&product=7&portal=p".
     */
    private final String requestParameters = "?deviceid=%s&product=%d&portal=%s";
    private final MonetisationEvents monetisationEvents;

    /**
     * Traffic tag for this request's thread, distinct from the tags of the other request classes.
     */
    private final int THREAD_ID = 4244;
    private final String deviceId;
    private final int gameId;
    private final String portal;

    public HoustonSubscription(final String deviceId, final int gameId, final String portal, final MonetisationEvents monetisationEvents) {
        this.gameId = gameId;
        this.deviceId = deviceId;
        this.portal = portal;
        this.monetisationEvents = monetisationEvents;
    }

    private String getHoustonUrl() {
        final StringBuilder stringBuilder = new StringBuilder();
        // Env value 1 selects the dev URL, 2 the UAT URL, and any other value production.
        if(Utils.getHoustonEnv() == 1) {
            stringBuilder.append(houstonDevUrl);
        }
        else if(Utils.getHoustonEnv() == 2) {
            stringBuilder.append(houstonUatUrl);
        }
        else {
            stringBuilder.append(houstonProdUrl);
        }

        stringBuilder.append(requestParameters);
        return stringBuilder.toString();
    }

    private HttpURLConnection createConnection() throws Exception {
        // Locale.US keeps the %d game id in ASCII digits regardless of the device locale.
        String jsonRequest = String.format(Locale.US, getHoustonUrl(), this.deviceId, this.gameId, this.portal);
        Utils.Log("[HoustonSubscription] request: " + jsonRequest);

        URL url = new URL(jsonRequest);
        final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
        // 10 s read and 15 s connect timeouts; when one expires, the exception is handled in
        // run().
        httpURLConnection.setReadTimeout(10000);
        httpURLConnection.setConnectTimeout(15000);
        return httpURLConnection;
    }

    private String getJsonResponse(final InputStream inputStream) throws Exception {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));
        StringBuilder jsonResponse = new StringBuilder();
        String inputLine;
        // Lines are joined without their terminators, so a multi-line reply becomes one line.
        while ((inputLine = reader.readLine()) != null) {
            jsonResponse.append(inputLine);
        }
        Utils.Log("[HoustonSubscription] response: " + jsonResponse.toString());
        return jsonResponse.toString();
    }

    @Override
    public void run() {
        TrafficStats.setThreadStatsTag(THREAD_ID);
        HttpURLConnection httpURLConnection;

        try {
            httpURLConnection = createConnection();
            httpURLConnection.connect();

            final String jsonResponse = getJsonResponse(httpURLConnection.getInputStream());
            // Success is code 0, an empty message and the raw body; the connection is disconnected
            // only after the callback returns.
            monetisationEvents.OnHoustonSubscriptionsListener(0, "", jsonResponse);
            httpURLConnection.disconnect();
        } catch (Exception e) {
            // Failures, including HTTP error statuses for which getInputStream throws, are
            // reported with the exception's hashCode as code, its message and an empty payload.
            Utils.LogError("[HoustonSubscription] Exception: " + e.getMessage());
            monetisationEvents.OnHoustonSubscriptionsListener(e.hashCode(), e.getMessage(), "");
        }
    }
}
