package com.google.android.play.core.appupdate;

import android.content.Context;

/**
 * Stand-in for Play In-App Updates' factory.
 */
public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
