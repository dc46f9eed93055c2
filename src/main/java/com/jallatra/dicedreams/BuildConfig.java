package com.jallatra.dicedreams;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jallatra.dicedreams";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 23474;
    public static final String VERSION_NAME = "1.86.1.23474";
}
