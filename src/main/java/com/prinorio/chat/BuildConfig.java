package com.prinorio.chat;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.prinorio.chat";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "0.2.24";
    public static final int VERSION_CODE = 26;
}
