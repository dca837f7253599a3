package com.mbrg.adapter.custom.common;

import android.content.Context;

/**
 * Stand-in for the Mintegral adapter's privacy settings: the user's consent, which no ad of the stand-in reads.
 */
public class MBridgePrivacySettings {
    public static void setHasUserConsent(boolean consent, Context context) {
    }
}
