package com.mbridge.msdk.out;

/** Stand-in for Mintegral's reward information given at close: whether the video was watched to the end. */
public class RewardInfo {
    private final boolean completeView;

    public RewardInfo(boolean completeView) {
        this.completeView = completeView;
    }

    public boolean isCompleteView() {
        return completeView;
    }
}
