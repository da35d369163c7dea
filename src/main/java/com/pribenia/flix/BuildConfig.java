package com.pribenia.flix;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pribenia.flix";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "1.0.25";
}
