package com.applovin.mediation;

/** Stand-in for AppLovin MAX's reward of a rewarded ad. */
public interface MaxReward {
}
