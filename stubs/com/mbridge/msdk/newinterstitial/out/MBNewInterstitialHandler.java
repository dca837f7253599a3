package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

/**
 * Stand-in for Mintegral's new interstitial handler: the ad loads after a short delay on the main
 * looper; a show reports shown, then closed, one step per main-looper turn.
 */
public class MBNewInterstitialHandler {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MBridgeIds ids;
    private NewInterstitialListener listener;
    private boolean ready;

    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void load() {
        // Loading always succeeds after 500 ms, and onResourceLoadFail is never called.
        main.postDelayed(() -> {
            ready = true;
            listener.onLoadCampaignSuccess(ids);
            listener.onResourceLoadSuccess(ids);
        }, 500);
    }

    public void show() {
        if (!ready) {
            main.post(() -> listener.onShowFail(ids, "not ready"));
            return;
        }
        ready = false;
        main.post(() -> listener.onAdShow(ids));
        main.post(() -> listener.onAdClose(ids, new RewardInfo(false)));
    }
}
