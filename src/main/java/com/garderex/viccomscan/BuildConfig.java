package com.garderex.viccomscan;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final boolean MASK_SENSITIVE = false;

    public static final String DEFAULT_SERVER = "https://erp.example";

    public static final String BUILD_TYPE = "release";

    public static final String UPDATE_BASE =
            "https://updates.example/downloads/scan/";

    public static final String VERSION_NAME = "0.6.4";
    public static final int VERSION_CODE = 604;

    public static final String APPLICATION_ID = "com.garderex.viccomscan";
}
