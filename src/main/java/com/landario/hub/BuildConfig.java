package com.landario.hub;

/**
 * Configuration chung cho app.
 */
public final class BuildConfig {
    public static final String FLAVOR = "dev";
    public static final String VERSION_NAME = "7.1.2-beta.1-dev";
    public static final int VERSION_CODE = 2;
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "com.landario.hub.dev";
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** Backend API URL */
    public static final String BASE_URL = "http://203.0.113.10:8080/";

    /**
     * Dev auto-login flag.
     */
    public static final boolean DEV_AUTO_LOGIN = true;
}
