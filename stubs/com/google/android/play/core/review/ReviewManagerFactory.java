package com.google.android.play.core.review;

import android.content.Context;

/**
 * Stand-in for Play In-App Review's factory. create throws while a test's own call has made the review library
 * unavailable (as on a device whose Play Core classes are missing).
 */
public class ReviewManagerFactory {
    private static volatile RuntimeException unavailable;

    public static ReviewManager create(Context context) {
        if (unavailable != null) throw unavailable;
        return new ReviewManager(context);
    }

    /** Makes create throw e (null: it works again). */
    public static void setUnavailable(RuntimeException e) {
        unavailable = e;
    }
}
