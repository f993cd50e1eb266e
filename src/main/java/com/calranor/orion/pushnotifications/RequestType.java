package com.calranor.orion.pushnotifications;

/**
 * Enumeration of Houston requests type: GET or POST.
 */
public enum RequestType {
    /**
     * Only these two HTTP methods are used for Houston requests.
     */
    GET,
    POST,
}
