package com.calranor.orion.privacycore.network;

public class NetworkRequest
{
    /**
     * Runs the request on a new thread, since Android refuses network access on the main thread.
     * The result reaches events on that thread.
     */
    public static void ExecuteRequest(String url, String method, NetworkRequestEvents events, String[] headers, int timeoutSecs, String payload)
    {
        new Thread(new NetworkRequestExecutor(events, 0, 0, url, method, headers, timeoutSecs, payload)).start();
    }
}
