package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play In-App Review. The review card needs the Play Store app: without it (com.android.vending not
 * installed) requestReviewFlow fails, as the real one does. This device has no Play Store UI to show the card, so the
 * flow, like the real one when it shows nothing, completes without telling whether a review was left.
 */
public class ReviewManager {
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The real library fails with a ReviewException whose code says the Play Store was not
            // found; here it is an IllegalStateException.
            return Task.forException(new IllegalStateException("Play Store not found", e));
        }
        return Task.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        return Task.forResult(null);
    }
}
