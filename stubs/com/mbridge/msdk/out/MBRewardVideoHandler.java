package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Mintegral's rewarded video handler: the video loads after a short delay on the main
 * looper; a show reports shown, then closed with a complete view ({@link #completeView} false: not
 * complete), one step per main-looper turn.
 */
public class MBRewardVideoHandler {
    /** Whether the next shows are watched to the end (a test may set false). */
    public static volatile boolean completeView = true;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final MBridgeIds ids;
    private RewardVideoListener listener;
    private boolean ready;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void load() {
        // Loading always succeeds after 500 ms, and onVideoLoadFail is never called.
        main.postDelayed(() -> {
            ready = true;
            listener.onLoadSuccess(ids);
            listener.onVideoLoadSuccess(ids);
        }, 500);
    }

    public void show() {
        if (!ready) {
            main.post(() -> listener.onShowFail(ids, "not ready"));
            return;
        }
        ready = false;
        RewardInfo info = new RewardInfo(completeView);
        // Only shown and closed are reported: onVideoComplete and onEndcardShow never come, even
        // when completeView is true.
        main.post(() -> listener.onAdShow(ids));
        main.post(() -> listener.onAdClose(ids, info));
    }
}
