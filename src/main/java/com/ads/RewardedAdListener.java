/*
 * AppLovin MAX rewarded-ad listener built on MaxAdEventBridge, which receives the shared
 * load-callback and display-session references. The video start and completion events do nothing,
 * and a user reward asks the current display session to schedule its reward.
 */
package com.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlinx.atomicfu.AtomicRef;

public final class RewardedAdListener extends MaxAdEventBridge implements MaxRewardedAdListener {

	public RewardedAdListener(BaseAdLoader loader, AtomicRef<Function2<AdResponse, Throwable, Unit>> loadCallback, AtomicRef<AdShowSession> displayCallback) {
		super(loader, loadCallback, displayCallback);
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
	}

	@kotlin.Deprecated(message = "Deprecated in Java")
	@Override
	public void onRewardedVideoStarted(MaxAd ad) {}

	@kotlin.Deprecated(message = "Deprecated in Java")
	@Override
	public void onRewardedVideoCompleted(MaxAd ad) {}

	@Override
	public void onUserRewarded(MaxAd ad, MaxReward reward) {
		// The session is read when the reward arrives; if no display session is set at that
		// moment, the reward is ignored.
		AdShowSession session = displayCallback.getValue();
		if(session != null) {
			session.scheduleReward();
		}
	}
}
