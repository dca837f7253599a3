package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for AppLovin MAX's privacy settings: the user's consent, which no ad of the stand-in reads.
 */
public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent, Context context) {
    }
}
