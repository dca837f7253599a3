/*
 * Loads self-render feed ads by code id for a BDAdvanceNativeRenderAd and wraps each FeedAd in a
 * FeedAdItem. Reports go through one ReportUtils that is created lazily and started at the
 * beginning of each loadAd. Every report uses the wrapper's adPositionId. Failures pass a code and
 * a message to notifyAdFailed: the network's own code on error, -1000 for an empty result, and
 * -1001 when an exception is thrown. The items send show and click reports back through
 * reportAdShow and reportAdClick.
 */
package com.dorvanor.sdk.bxm;

import android.content.Context;

import com.dorvanor.sdk.BDAdvanceNativeRenderAd;
import com.dorvanor.sdk.BDAdvanceNativeRenderItem;
import com.dorvanor.sdk.feed.FeedAd;
import com.dorvanor.sdk.manager.AdNative;
import com.dorvanor.sdk.manager.AdRequest;
import com.dorvanor.sdk.manager.AdSdk;
import com.dorvanor.sdk.utils.LogUtils;
import com.dorvanor.sdk.utils.ReportUtils;

import java.util.ArrayList;
import java.util.List;

public class NativeRenderAdChannel {
    public Context context;
    public BDAdvanceNativeRenderAd renderAd;
    public String codeId;
    public ReportUtils reporter;

    public NativeRenderAdChannel(Context context, BDAdvanceNativeRenderAd renderAd, String codeId) {
        this.context = context;
        this.renderAd = renderAd;
        this.codeId = codeId;
    }

    public void loadAd() {
        getReporter().start();
        try {
            AdNative bxmAdManager = AdSdk.getAdManager()
                    .createAdNative(context);

            // The request carries only the code id, with no accepted image size.
            AdRequest adMediaSlot = new AdRequest.Builder()
                    .setCodeId(codeId)
                    .build();

            getReporter().addEvent(3, 3, renderAd.adPositionId, 1100).send(context);

            bxmAdManager.loadFeedAd(adMediaSlot, new AdNative.FeedAdLoadListener() {
                @Override
                public void onFeedAdLoad(List<FeedAd> ads) {
                    LogUtils.debug("[bxm] onFeedAdLoad");
                    onAdsLoaded(ads);
                }

                @Override
                public void onError(int code, String message) {
                    LogUtils.debug("[bxm] " + code + message);
                    // This failure report also carries the network's error code.
                    getReporter().addErrorEvent(4, 3, renderAd.adPositionId, 1102, code).send(context);
                    renderAd.notifyAdFailed(code, message);
                }
            });
        } catch (Exception e) {
            getReporter().addEvent(4, 3, renderAd.adPositionId, 1107).send(context);
            renderAd.notifyAdFailed(-1001, "数据异常");
        }
    }

    public void reportAdShow() {
        this.getReporter().addEvent(5, 3, renderAd.adPositionId, 1103).send(context);
    }

    public void reportAdClick() {
        this.getReporter().addEvent(6, 3, renderAd.adPositionId, 1104).send(context);
    }

    private void onAdsLoaded(List<FeedAd> ads) {
        // A null or empty list counts as a failure with its own report and code -1000, and no
        // items are built.
        if (ads == null || ads.isEmpty()) {
            getReporter().addEvent(4, 3, renderAd.adPositionId, 1108).send(context);
            renderAd.notifyAdFailed(-1000, "无广告数据");
            return;
        }

        // The success report is sent before any item is created, and the wrapper is notified once
        // with the whole list.
        getReporter().addEvent(4, 3, renderAd.adPositionId, 1101).send(context);
        // 填充广告数据
        List<BDAdvanceNativeRenderItem> feedAdItems = new ArrayList<>();
        for (FeedAd ad : ads) {
            FeedAdItem bxmNativeAdItem = new FeedAdItem(this, ad);
            feedAdItems.add(bxmNativeAdItem);
        }
        renderAd.notifyAdLoaded(feedAdItems);
    }

    /**
     * Synchronized so that concurrent first calls create only one reporter; every later call
     * returns that same instance.
     */
    public synchronized ReportUtils getReporter() {
        if (reporter == null) {
            reporter = ReportUtils.create();
        }
        return reporter;
    }
}
