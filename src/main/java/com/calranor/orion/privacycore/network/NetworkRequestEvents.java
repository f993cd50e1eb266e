package com.calranor.orion.privacycore.network;

/**
 * Receiver of a NetworkRequestExecutor result; called on the request's own thread.
 */
public interface NetworkRequestEvents
{
    void OnResponseReceived(long callbackRef, long stateRef, int responseCode, String responseMessage, String[] responseHeaders);
}
