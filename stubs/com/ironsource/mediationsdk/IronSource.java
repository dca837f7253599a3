package com.ironsource.mediationsdk;

import android.app.Activity;

/**
 * Stand-in for ironSource's mediation SDK (legacy static API): init, which completes at once, and
 * the activity's resume and pause.
 */
public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    private static volatile String appKey;
    private static volatile Activity resumed;

    public static void init(Activity activity, String key, InitializationListener listener, AD_UNIT... units) {
        appKey = key;
        if (listener != null) listener.onInitializationComplete();
    }

    public static void onResume(Activity activity) {
        resumed = activity;
    }

    public static void onPause(Activity activity) {
        if (resumed == activity) resumed = null;
    }
}
