package com.meltaro.studentpanel.mobile;

/**
 * Compile-time build identifiers for the mobile shell.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.studentpanel.mobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 109;
    public static final String VERSION_NAME = "1.09";
    public static final String APP_VARIANT = "prod";
    public static final String EMAS_APP_KEY = "";
    public static final String EMAS_APP_SECRET = "";
    public static final String EMAS_DEFAULT_CHANNEL_ID = "student-panel-general";
}
