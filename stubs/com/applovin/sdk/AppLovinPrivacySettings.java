package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for AppLovin MAX's privacy settings: the user's consent.
 */
public class AppLovinPrivacySettings {
    private static volatile boolean userConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        userConsent = consent;
    }

    public static boolean hasUserConsent(Context context) {
        return userConsent;
    }
}
