package com.garletia;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.garletia";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "playStoreNormal";
    public static final boolean META_QUEST_BUILD = false;
    public static final boolean PLAY_STORE_BUILD = true;
    public static final int VERSION_CODE = 1597177398;
    public static final String VERSION_NAME = "1.22.2 (2026-10-30)";
}
