package com.mbrg.adapter.custom.common;

import android.content.Context;

/**
 * Stand-in for the Mintegral adapter's privacy settings: the user's consent.
 */
public class MBridgePrivacySettings {
    private static volatile boolean userConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        userConsent = consent;
    }
}
