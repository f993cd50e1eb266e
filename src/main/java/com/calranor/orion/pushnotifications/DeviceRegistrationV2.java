package com.calranor.orion.pushnotifications;

/**
 * What the Houston device registration returns, filled by {@link HoustonManagerV2#registerDevice}.
 */
public class DeviceRegistrationV2 {
    public String id;
    public String federatedId;
    public String platform;
    public String device;
    public String timezone;
    public String locale;
    public String status;
    public String message;
}
