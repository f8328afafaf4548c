package com.velmetor.glasses;

/**
 * Build-time constants for the glasses app.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE    = "debug";
    public static final boolean DEBUG        = Boolean.parseBoolean("true");
    public static final String VERSION_NAME  = "1.0";
    public static final int    VERSION_CODE  = 1;
    public static final String APPLICATION_ID = "com.velmetor.glasses";
    public static final String RELAY_URL =
        "wss://relay.example";
}
