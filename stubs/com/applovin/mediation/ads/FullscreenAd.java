package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * Part of the AppLovin MAX stand-in: a full-screen ad of one unit. It loads after a short delay on
 * the main looper; a show reports displayed, then the ad's revenue to the revenue listener, then
 * (rewarded ads) rewarded, then hidden, one step per main-looper turn.
 */
abstract class FullscreenAd {
    static final long LOAD_DELAY_MS = 500;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String unitId;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    FullscreenAd(String unitId) {
        this.unitId = unitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        main.postDelayed(() -> {
            ready = true;
            if (listener != null) listener.onAdLoaded(ad(unitId, ""));
        }, LOAD_DELAY_MS);
    }

    public void showAd(String placement, String customData) {
        MaxAd ad = ad(unitId, placement);
        if (!ready) {
            main.post(() -> listener.onAdDisplayFailed(ad, error(-23, "ad not ready")));
            return;
        }
        ready = false;
        main.post(() -> listener.onAdDisplayed(ad));
        if (revenueListener != null) main.post(() -> revenueListener.onAdRevenuePaid(ad));
        if (listener instanceof MaxRewardedAdListener && MaxRewardedAd.rewardOnShow) {
            MaxReward reward = new MaxReward() {
            };
            main.post(() -> ((MaxRewardedAdListener) listener).onUserRewarded(ad, reward));
        }
        main.post(() -> listener.onAdHidden(ad));
    }

    /** An ad of the unit, filled by AppLovin for the placement; it carries no revenue. */
    static MaxAd ad(String unitId, String placement) {
        return new MaxAd() {
            public String getAdUnitId() {
                return unitId;
            }

            public String getNetworkName() {
                return "AppLovin";
            }

            public String getNetworkPlacement() {
                return placement;
            }

            public double getRevenue() {
                return 0;
            }

            public String getRevenuePrecision() {
                return "undisclosed";
            }
        };
    }

    private static com.applovin.mediation.MaxError error(int code, String message) {
        return new com.applovin.mediation.MaxError() {
            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }
        };
    }
}
