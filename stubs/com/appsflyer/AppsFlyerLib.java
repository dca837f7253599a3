package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the AppsFlyer SDK: this install's AppsFlyer id, made on this device. No attribution
 * service is reached: once started, the install converts as the source that it was given
 * ({@link #setInstallSource}, a test's own call) or else as organic, on the main thread.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final String uid = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    private AppsFlyerConversionListener listener;
    /** The non-organic install's media source, campaign and sub1; null for an organic install. */
    private static volatile String[] installSource;

    public static void setInstallSource(String mediaSource, String campaign, String sub1) {
        installSource = new String[]{mediaSource, campaign, sub1};
    }

    public String getAppsFlyerUID(Context context) {
        return uid;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        return this;
    }

    public void start(Context context) {
        AppsFlyerConversionListener l = listener;
        if (l == null) return;
        Map<String, Object> data = new HashMap<>();
        String[] source = installSource;
        data.put("af_status", source == null ? "Organic" : "Non-organic");
        if (source != null) {
            data.put("media_source", source[0]);
            data.put("campaign", source[1]);
            data.put("af_sub1", source[2]);
        }
        data.put("is_first_launch", true);
        new Handler(Looper.getMainLooper()).post(() -> l.onConversionDataSuccess(data));
    }
}
