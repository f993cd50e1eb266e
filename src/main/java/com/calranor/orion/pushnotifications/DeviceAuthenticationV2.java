package com.calranor.orion.pushnotifications;

import java.util.HashMap;

/**
 * What the Houston authentication returns, filled by {@link HoustonAuthenticator#authenticate}.
 * The AToken is then sent with the device registration and user data requests.
 */
public class DeviceAuthenticationV2 {
    public String AToken;
    public String country;
    public String userId;
    public String message;
    public int code;
    public HashMap<String, String> externalAccounts;
}
