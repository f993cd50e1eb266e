/*
 * Registers a device for push notifications in two sequential HTTP steps on a background thread.
 * First HoustonAuthenticator.authenticate obtains an AToken. A second POST then sends that token,
 * the platform token and the language to the devices endpoint. Results go to
 * PushNotificationsEvents.OnHoustonRegistrationFinished as a federated id, a status or error code
 * and a message. Callbacks are skipped once the worker is interrupted, and a new registerDevice
 * call interrupts the previous worker. The static request timeout is shared with
 * HoustonAuthenticator through getTimeoutMs.
 */
package com.calranor.orion.pushnotifications;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonManagerV2 {
    // Formats used by Houston device registration request
    private static final String registerRequestProductEnvironmentFormat = "https://push-notifications-%s-%s.push-backend.example/devices";
    /**
     * The four placeholders take the AToken, the platform name, the platform token and the locale,
     * in that order.
     */
    private static final String registerBodyATokenPlatformTokenLocaleFormat = "{ \"AToken\": \"%s\", \"platform\": \"%s\", \"device\": \"%s\", \"locale\": \"%s\" }";

    private static final String firebasePlatform = "android-firebase";

    // Response keys used by Houston device registration request
    private static final String deviceId = "id",deviceFederatedId = "federatedId",devicePlatform = "platform",deviceDevice = "device",
        deviceLocale = "locale",deviceMessage = "message" ,deviceStatus = "status", deviceTimezone = "timezone";

    // Houston call timeout setting (in seconds)
    private static int requestTimeout = 20;

    //Thread for registerDevice
    private Thread thread;
    /**
     * The setting is static, so it is shared by every instance and by HoustonAuthenticator, and it
     * applies to connections created after this call.
     */
    public static void setTimeout(int timeout)  { requestTimeout = timeout; Logger.logInfo("HoustonManager: setTimeout "+timeout); }
    /**
     * Converts seconds to milliseconds, so the default of 20 gives 20000. Values above about
     * 2147483 seconds overflow int.
     */
    public static int getTimeoutMs() { return requestTimeout * 1000; }
    // ====================== Initializing functions - MUST CALL THEM =============================

    // Launching context
    private Context launchingContext = null;

    public void enableDebug(boolean activateDebug){
        Logger.setEnableDebug(activateDebug);
        Logger.logInfo("Debug logs for HoustonManager are enabled");
    }

    // Houston Manager initialization function - MUST CALL IT before any other action
    public void initialize(Activity activity) {
        // Keeps the application context rather than the activity, so the stored reference does not
        // depend on the activity's lifetime.
        Logger.logInfo("Initializing Houston Manager");
        // Store context
        launchingContext = activity.getApplicationContext();

        // Log context error if null
        if (launchingContext == null) {
            Logger.logError("Houston Manager initialization: Context is not set!");
        }
    }

    /**
     * Sends no external accounts, which produces an empty externalAccounts object in the
     * authentication body.
     */
    public void registerDevice(boolean isProduction, int productId, String deviceUId,
                               String platformToken, String hostLanguage, PushNotificationsEvents pushNotificationEvents) throws Exception {
        // Call the overloaded function with an empty HashMap for externalAccounts
        registerDevice(isProduction, productId, deviceUId, platformToken, hostLanguage, new HashMap<>(), pushNotificationEvents);
    }

    @SuppressWarnings({"SpellCheckingInspection", "DanglingJavadoc"})
    public void registerDevice(boolean isProduction, int productId, String deviceUId,
                               String platformToken, String hostLanguage, HashMap<String, String> externalAccounts, PushNotificationsEvents pushNotificationEvents) throws Exception {
        Logger.logInfo("(*) Register device: begin ");

        // The previous worker is interrupted but not joined, so it may still finish its current
        // request. Callbacks guarded by isInterrupted are skipped once its flag is set.
        if(thread != null)
        {
            thread.interrupt();
        }
        thread = new Thread(() ->
        {
            try {
                // Setup device authentication
                DeviceAuthenticationV2 deviceAuth = new DeviceAuthenticationV2();
                // authenticate fills deviceAuth, and its AToken is used in the second request only
                // after authenticate returns true.
                if (!HoustonAuthenticator.authenticate(deviceAuth, isProduction, productId, deviceUId,
                        hostLanguage, externalAccounts)) {
                    // Authentication failed, notify SDK
                    if (!Thread.currentThread().isInterrupted())
                    {
                        pushNotificationEvents.OnHoustonRegistrationFinished("", "AUTHENTICATION_ERROR",
                                "Houston authentication unsuccessful");
                    }
                    return;
                }

                Logger.logInfo("(2) Devices...");
                // Prepare DeviceRegistrationRequest inputs
                String env = isProduction ? "prod" : "dev";
                // Uses the same product id and environment pattern as authentication, but on the
                // devices host.
                String url = String.format(Locale.US, registerRequestProductEnvironmentFormat, productId, env);
                String body = String.format(Locale.US, registerBodyATokenPlatformTokenLocaleFormat, deviceAuth.AToken,
                        firebasePlatform, platformToken, hostLanguage);

                Logger.logInfo("(2) Devices: " + url);

                // Run request, get deviceRegistration response
                DeviceRegistrationV2 deviceRegistrationContainer = new DeviceRegistrationV2();
                String requestResponse;
                try {
                    requestResponse = executePostRequest(url, body);
                    // executePostRequest returns the error body for non-200 statuses, so an empty
                    // string here means the response had no body. A non-JSON error body ends in
                    // JSON_ERROR. A JSON error body is reported like a success, carrying whatever
                    // status and message it contains.
                    if (requestResponse.equals("")) {
                        Logger.logError("(2) Devices: Houston response is null or empty");

                        // We received an empty response, notify SDK
                        if (!Thread.currentThread().isInterrupted()) {
                            pushNotificationEvents.OnHoustonRegistrationFinished("", "NETWORK_ERROR",
                                    "Houston response is null or empty");
                        }
                        return;
                    }
                    else {
                        try {
                            JSONObject jObject = new JSONObject(requestResponse);
                            // Missing fields default to empty strings, so the final callback can
                            // receive an empty federated id and status.
                            deviceRegistrationContainer.id = jObject.has(deviceId) ? jObject.getString(deviceId) : "";
                            deviceRegistrationContainer.federatedId = jObject.has(deviceFederatedId) ? jObject.getString(deviceFederatedId) : "";
                            deviceRegistrationContainer.platform = jObject.has(devicePlatform) ? jObject.getString(devicePlatform) : "";
                            deviceRegistrationContainer.device = jObject.has(deviceDevice) ? jObject.getString(deviceDevice) : "";
                            deviceRegistrationContainer.timezone = jObject.has(deviceTimezone) ? jObject.getString(deviceTimezone) : "";
                            deviceRegistrationContainer.locale = jObject.has(deviceLocale) ? jObject.getString(deviceLocale) : "";
                            deviceRegistrationContainer.status = jObject.has(deviceStatus) ? jObject.getString(deviceStatus) : "";
                            deviceRegistrationContainer.message = jObject.has(deviceMessage) ? jObject.getString(deviceMessage) : "";
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            String exceptionMessage = e.getMessage();
                            Logger.logError("(2) Devices: Houston response is not valid: " + requestResponse);
                            if (!Thread.currentThread().isInterrupted()) {
                                pushNotificationEvents.OnHoustonRegistrationFinished("", "JSON_ERROR", exceptionMessage);
                            }
                            return;
                        }

                        Logger.logInfo("(2) Devices: " + "UserID: " + deviceRegistrationContainer.id + ", FederatedID: "
                                + deviceRegistrationContainer.federatedId + ", Platform: "
                                + deviceRegistrationContainer.platform + ", Device: " + deviceRegistrationContainer.device
                                + ", Timezone: " + deviceRegistrationContainer.timezone + ", Locale: " + deviceRegistrationContainer.locale
                                + ", Status: " + deviceRegistrationContainer.status + ", Message: " +  deviceRegistrationContainer.message);
                    }
                } catch (InterruptedIOException e) {
                    // Thread was interrupted during the Houston request
                    Logger.logError("(*) Register device: interrupted");
                    // A timeout raises SocketTimeoutException, a subclass of
                    // InterruptedIOException, so it also ends here without any callback.
                    return;
                }

                // The federated id is passed with the server's status and message in the code and
                // message positions.
                if (!Thread.currentThread().isInterrupted())
                {
                    pushNotificationEvents.OnHoustonRegistrationFinished(deviceRegistrationContainer.federatedId, deviceRegistrationContainer.status,
                            deviceRegistrationContainer.message);
                }
                Logger.logInfo("(*) Register device: end");
            }
            catch (InterruptedIOException e) {
                // Thread was interrupted during the Houston request
                Logger.logError("(*) Register device: interrupted");
            }
            catch (Exception e) {
                // Any other failure, including network exceptions thrown by authenticate, is
                // reported as SDK_ERROR with the exception message, which may be null.
                e.printStackTrace();
                String exceptionMessage = e.getMessage();
                Logger.logError("(*) Register device: Unexpected Exception: " + exceptionMessage);
                if (!Thread.currentThread().isInterrupted()) {
                    pushNotificationEvents.OnHoustonRegistrationFinished("", "SDK_ERROR", exceptionMessage);
                }
            }
        });

        // Returns at once, and results arrive later on the worker thread through
        // pushNotificationEvents.
        thread.start();
    }

    /**
     * Unlike HoustonAuthenticator's request, this returns the body for every status: the input
     * stream for 200 and the error stream otherwise. Non-200 results are also logged.
     */
    private String executePostRequest(String urlString, String jsonInputString) throws Exception {
        Logger.logInfo("executePostRequest");
        int timeoutMs = HoustonManagerV2.getTimeoutMs( );

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setRequestProperty("User-Agent", "com.calranor.orion");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);

        // Getting the output stream already opens the connection, so the connect() call below has
        // no further effect.
        OutputStream os = connection.getOutputStream();
        byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
        os.write(input, 0, input.length);

        connection.connect();

        int responseCode = connection.getResponseCode();
        Logger.logInfo("Response Code: " + responseCode);
        InputStream inputStream;
        if (responseCode==HttpURLConnection.HTTP_OK) {
            inputStream = connection.getInputStream();
        } else {
            // getErrorStream can return null when the server sent no body, and the null check
            // below then yields an empty string.
            inputStream = connection.getErrorStream();
        }
        StringBuilder textBuilder = new StringBuilder();
        if(inputStream != null) {
            char[] buffer = new char[1024];
            Reader reader = new BufferedReader(new InputStreamReader(inputStream));
            int read;
            // Appends chunks of up to 1024 characters until the reader reaches the end of the
            // stream.
            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
                textBuilder.append(buffer, 0, read);
            }
        }

        connection.disconnect();
        if(responseCode!=HttpURLConnection.HTTP_OK) {
            String errorMessage = "Response Code: " + responseCode +
                ", Response Error: " + textBuilder;

            Logger.logError(errorMessage);
        }
        return textBuilder.toString();
    }
}
