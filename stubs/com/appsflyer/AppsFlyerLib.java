package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the AppsFlyer SDK: this install's AppsFlyer id, made on this device. No attribution
 * service is reached, so once started the install converts as organic, on the main thread.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final String uid = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    private AppsFlyerConversionListener listener;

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
        data.put("af_status", "Organic");
        data.put("is_first_launch", true);
        new Handler(Looper.getMainLooper()).post(() -> l.onConversionDataSuccess(data));
    }
}
