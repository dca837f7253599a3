package com.google.android.gms.ads.rewarded;

/** Stand-in for AdMob's reward item. */
public class RewardItem {
}
