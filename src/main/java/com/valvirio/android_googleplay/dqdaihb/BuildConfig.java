package com.valvirio.android_googleplay.dqdaihb;

@SuppressWarnings("HardCodedStringLiteralSub")
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valvirio.android_googleplay.dqdaihb";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.15.0";
    public static final int VERSION_CODE = 118;
}
