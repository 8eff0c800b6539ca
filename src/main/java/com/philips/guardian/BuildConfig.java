package com.philips.guardian;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.philips.guardian";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "full";
    public static final int VERSION_CODE = 69033;
    public static final String VERSION_NAME = "2.4.69033.0";
    public static final long TIMESTAMP = 1623747467003L;
    public static final boolean DEBUG = false;
    public static final boolean DEMO = false;
    public static final boolean PERFTEST = false;
}
