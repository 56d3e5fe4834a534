package com.jalroren.vpn;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.jalroren.vpn";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 160;
    public static final String VERSION_NAME = "0.2.4";
    @SuppressWarnings("unused")
    public static final String RELAY_ENDPOINT_OVERRIDE = "203.0.113.10:443";
}
