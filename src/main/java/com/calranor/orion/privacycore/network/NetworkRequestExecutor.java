package com.calranor.orion.privacycore.network;

import com.calranor.orion.privacycore.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A HTTP or HTTPS request, executed as a Runnable.
 */
public class NetworkRequestExecutor implements Runnable
{
    private final NetworkRequestEvents events;
    private final long callbackRef;
    private final long stateRef;
    private final String fullUrl;
    private final String requestMethod;
    private final String[] requestHeaders;
    private final int timeoutSecs;
    private final String requestPayload;

    /**
     * Creates a new request.
     *
     * @param events           Receiver of the result, can be null
     * @param callbackRef      Opaque callback reference, returned with the result
     * @param stateRef   Opaque state data for the request, returned with the result
     * @param fullUrl           The full URL with parameters
     * @param requestMethod     The method type of the request (post, get, etc)
     * @param requestHeaders     Key value pairs of headers
     * @param timeoutSecs        time in seconds before the request times out.  0 to never timeout.
     * @param requestPayload       Data sent as the request body for POST requests. Can be null if not needed.
     */
    public NetworkRequestExecutor(NetworkRequestEvents events, long callbackRef, long stateRef, String fullUrl, String requestMethod, String[] requestHeaders, int timeoutSecs, String requestPayload) {
        this.events = events;
        this.callbackRef = callbackRef;
        this.stateRef = stateRef;
        this.fullUrl = fullUrl;
        // The method is upper-cased with the root locale so the POST check in run matches whatever
        // case the caller used.
        this.requestMethod = requestMethod.toUpperCase(Locale.ROOT);
        this.requestHeaders = requestHeaders;
        this.timeoutSecs = timeoutSecs;
        this.requestPayload = requestPayload;
    }


    public void run() {
        // Stays -2 if an exception happens before a response code is read, so callers can tell
        // that no response arrived.
        int responseCode = -2;
        HttpURLConnection httpConn = null;

        try {
            // timeout is in seconds... convert to milliseconds
            int timeoutInMS = this.timeoutSecs * 1000;

            URL url = new URL(this.fullUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod(requestMethod);
            httpConn.setConnectTimeout(timeoutInMS);
            httpConn.setReadTimeout(timeoutInMS);
            httpConn.setRequestProperty("User-Agent", "Mozilla/5.0");
            httpConn.setRequestProperty("Accept", "*/*");
            httpConn.setRequestProperty("Accept-Charset", "UTF-8");

            // Headers are name/value pairs; an odd last element is ignored. A null array throws
            // and is reported through the catch block.
            for (int i=0; i<this.requestHeaders.length - 1; i = i + 2) {
                Logger.logVerbose("Write Header [" + this.requestHeaders[i] + "] = " + this.requestHeaders[i+1]);
                httpConn.setRequestProperty(this.requestHeaders[i], this.requestHeaders[i+1]);
            }

            // This is specifically for POST verbs...
            if (requestMethod.equals("POST") && this.requestPayload != null) {
                httpConn.setDoOutput(true);
                // Writing the body before connect is allowed; getOutputStream opens the connection
                // implicitly.
                OutputStream os = httpConn.getOutputStream();
                byte[] input = this.requestPayload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            httpConn.connect();

            responseCode = httpConn.getResponseCode();

            Logger.logVerbose("Response Code: " + responseCode);

            InputStream inputStream = null;

            // Every 2xx code reads the body; other codes read the error stream, which may be null.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                inputStream = httpConn.getInputStream();
            } else {
                inputStream = httpConn.getErrorStream();
            }

            // Read the response with a loop.
            Reader reader = null;
            StringBuilder builder = new StringBuilder();

            if (null != inputStream) {
                final int BUFFER_SIZE = 1024;
                final char[] buffer = new char[BUFFER_SIZE];
                // The stream is decoded with the platform default charset, not the UTF-8 asked for
                // in Accept-Charset.
                reader = new BufferedReader(
                        new InputStreamReader(inputStream)
                );

                while (true) {
                    int rsz = reader.read(buffer, 0, buffer.length);
                    // read returns -1 at end of stream; 0 is treated as the end too.
                    if (rsz <= 0)
                        break;
                    builder.append(buffer, 0, rsz);
                }
            }

            // Lets iterate and build up a list of key/values
            List<String> headerParams = new ArrayList<String>();
            // The status line appears under a null key, which is sent as an empty name.
            Map<String, List<String>> headers = httpConn.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String value = "";
                List<String> values = entry.getValue();
                if (values == null) {
                    value = "";
                } else {
                    // Only the first value of a repeated header is kept.
                    value = values.get(0);
                }

                String key = entry.getKey();

                headerParams.add(key == null ? "" : key);
                headerParams.add(value == null ? "" : value);
                Logger.logVerbose("Read Header [" + key + "] = " + value);
            }
            String[] responseHeaders = new String[headerParams.size()];
            headerParams.toArray(responseHeaders);

            // Disconnect comes after headers are read because header fields are needed before the
            // connection is released.
            httpConn.disconnect();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.logError("Response Code: " + responseCode + ", Response Error: " + builder.toString());
            } else {
                Logger.logVerbose("Response Payload: " + builder.toString());
            }

            // Non-200 responses are reported too, with the error body as payload
            if (events != null) {
                events.OnResponseReceived(this.callbackRef, this.stateRef, responseCode, builder.toString(), responseHeaders);
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
            // The success path has released the connection already; an error path releases it here.
            if (httpConn != null) httpConn.disconnect();

            // Report the exception text with the last known response code
            if (events != null) {
                // Exceptions are reported through the same callback, with the exception text as
                // payload and no headers.
                events.OnResponseReceived(this.callbackRef, this.stateRef, responseCode, e.toString(), new String[] {});
            }
        }
    }
}
