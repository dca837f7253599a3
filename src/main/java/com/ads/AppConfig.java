/*
 * Holds app-wide configuration as static final strings and one boolean, read through instance
 * getters on the INSTANCE singleton. Some values are literals, and the others are produced by
 * StringDecoder in declaration order while the class initialises. Nothing reassigns them, so every
 * getter returns the same value for the life of the process.
 */
package com.ads;

/**
 * Configuration constants.
 */
public final class AppConfig {

    /**
     * The getters are instance methods, so callers reach these static values through this
     * singleton.
     */
    public static final AppConfig INSTANCE = new AppConfig();
    /**
     * Each decoded field is computed exactly once during class initialisation; an exception thrown
     * by StringDecoder here surfaces as ExceptionInInitializerError and leaves AppConfig unusable.
     */
    public static final String PLACEHOLDER = StringDecoder.decode(new byte[]{}, new byte[]{});

    public static final String PACKAGE_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String APP_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String STORE_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String SDK_VERSION = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String BUILD_ID = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Literal-initialised fields like this one are compile-time constants, so other classes inline
     * their values and must be recompiled if they change. Decoded fields are instead read at run
     * time.
     */
    public static final String BASE_URL = "";
    public static final String OS_VERSION = "";
    public static final String DEVICE_MODEL = "";
    public static final String SESSION_ID = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String ACCOUNT_TYPE = "";
    public static final String PLATFORM = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String TIMEZONE = "";
    public static final String ENVIRONMENT = "";
    public static final String USER_AGENT = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String LANGUAGE = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String REGION = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String CHANNEL = "";
    public static final String LOCALE = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String DEVICE_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String COUNTRY = "";
    public static final String API_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String LOG_TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * This is a compile-time constant, so javac drops branches that test this field directly,
     * whereas isDebugEnabled reads it at run time.
     */
    public static final boolean DEBUG_ENABLED = false;
    public static final String LOGIN_URL = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String PRIVACY_URL = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String SECRET = "";
    public static final String SCOPE = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String FLAVOR = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String UPDATE_URL = "";
    public static final String VERSION_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Each getter returns its field unchanged, with no lazy loading or fallback.
     */
    public String getAppName() {
        return APP_NAME;
    }

    public String getPackageName() {
        return PACKAGE_NAME;
    }

    public String getSessionId() {
        return SESSION_ID;
    }

    public String getDeviceModel() {
        return DEVICE_MODEL;
    }

    public String getPlatform() {
        return PLATFORM;
    }

    public String getChannel() {
        return CHANNEL;
    }

    public String getTimezone() {
        return TIMEZONE;
    }

    public String getPrivacyUrl() {
        return PRIVACY_URL;
    }

    public String getUpdateUrl() {
        return UPDATE_URL;
    }

    public String getEnvironment() {
        return ENVIRONMENT;
    }

    public String getCountry() {
        return COUNTRY;
    }

    public String getLoginUrl() {
        return LOGIN_URL;
    }

    public String getLogTag() {
        return LOG_TAG;
    }

    public String getLanguage() {
        return LANGUAGE;
    }

    public String getApiKey() {
        return API_KEY;
    }

    public String getScope() {
        return SCOPE;
    }

    public String getDeviceKey() {
        return DEVICE_KEY;
    }

    public String getVersionName() {
        return VERSION_NAME;
    }

    public String getUserAgent() {
        return USER_AGENT;
    }

    public String getSecret() {
        return SECRET;
    }

    public String getBuildId() {
        return BUILD_ID;
    }

    public String getBaseUrl() {
        return BASE_URL;
    }

    public String getRegion() {
        return REGION;
    }

    public String getStoreName() {
        return STORE_NAME;
    }

    public boolean isDebugEnabled() {
        return DEBUG_ENABLED;
    }

    public String getLocale() {
        return LOCALE;
    }

    public String getFlavor() {
        return FLAVOR;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getOsVersion() {
        return OS_VERSION;
    }

    public String getAccountType() {
        return ACCOUNT_TYPE;
    }
}
