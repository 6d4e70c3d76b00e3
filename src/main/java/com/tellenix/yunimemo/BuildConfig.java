package com.tellenix.yunimemo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tellenix.yunimemo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "product";
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "2.9.1";
    public static final boolean APP_DEBUG = false;
    public static final String BASIC_ID = "";
    public static final String BASIC_PASS = "";
    public static final String URL_EZ_LOG_TOP = "https://service.example/sp/unimemo/ez/ez_log_top.php";
    public static final String URL_UNI_RECO_TOP = "https://service.example/sp/unimemo/unireco/unireco_top.php";
}
