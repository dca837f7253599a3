package com.appsflyer;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the AppsFlyer SDK: this install's AppsFlyer id, made on this device.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final String uid = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public String getAppsFlyerUID(Context context) {
        return uid;
    }
}
