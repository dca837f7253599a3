package org.cocos2d.space;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.train.empire.tycoon.idle";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.4.0.5";
    public static final int VERSION_CODE = 26;
}
