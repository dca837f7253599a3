package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for Facebook's app events logger: made for a context; no events reach Facebook.
 */
public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }
}
