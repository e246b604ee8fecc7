package com.fendano.fendano;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.fendano.cockatiel";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "live_cockatiel";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.04";
}
