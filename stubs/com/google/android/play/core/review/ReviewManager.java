package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play In-App Review. This device has no Play Store to show the review card, so the
 * flow, like the real one when it shows nothing, completes without telling whether a review was
 * left.
 */
public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return Task.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        return Task.forResult(null);
    }
}
