package com.dorrelix.common.constant;

/**
 * Settings of the library that an app (or a run on a machine without the device) may change.
 */
public class Config {
    /** Whether LogUtil writes to Android's log. */
    public static boolean LOGGING = true;

    /** host[:port] of the device's web server, reached over the device's hotspot. */
    public static String DEVICE_ADDRESS = "192.168.4.1";

    /** Base URL of the cloud that the Retrofit APIs call, ending in '/'; the app sets it. */
    public static String CLOUD_BASE_URL;
}
