package com.applovin.mediation;

/** Stand-in for AppLovin MAX's rewarded ad listener. */
public interface MaxRewardedAdListener extends MaxAdListener {
    @Deprecated
    void onRewardedVideoStarted(MaxAd ad);

    @Deprecated
    void onRewardedVideoCompleted(MaxAd ad);

    void onUserRewarded(MaxAd ad, MaxReward reward);
}
