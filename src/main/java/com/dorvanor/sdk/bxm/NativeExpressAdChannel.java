/*
 * Loads a batch of template-rendered ads for an AdSlot and acts as the shared back end of the
 * ExpressAdItem objects it creates. loadAd builds a request from the slot's code id and size, plus
 * the wrapper's express view width, height and style type. It sends a request report and passes
 * results to notifyAdsLoaded, which wraps each ad and notifies the wrapper once for the whole
 * batch. Items later call reportAdShow, reportAdClick, registerAdView, handleRenderFail and
 * handleDeeplinkCallback. Each of these reports where needed and forwards to the current
 * BDAdvanceNativeExpressAd.
 */
package com.dorvanor.sdk.bxm;

import android.content.Context;
import android.view.View;

import com.dorvanor.sdk.BDAdvanceNativeExpressAd;
import com.dorvanor.sdk.express.NativeExpressAd;
import com.dorvanor.sdk.manager.AdNative;
import com.dorvanor.sdk.manager.AdRequest;
import com.dorvanor.sdk.manager.AdSdk;
import com.dorvanor.sdk.model.AdSlot;
import com.dorvanor.sdk.model.ReportAction;
import com.dorvanor.sdk.result.AdLoadResult;
import com.dorvanor.sdk.utils.LogUtils;
import com.wgs.sdk.advance.BxmExtData;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAdChannel {

    public BDAdvanceNativeExpressAd nativeExpressAd;
    public AdSlot adSlot;
    /**
     * Used both to create the ad loader and to send every report.
     */
    public Context context;

    public NativeExpressAdChannel(Context context, BDAdvanceNativeExpressAd nativeExpressAd, AdSlot adSlot) {
        this.context = context;
        this.nativeExpressAd = nativeExpressAd;
        this.adSlot = adSlot;
    }

    public void loadAd() {
        try {
            AdNative bxmAdManager = AdSdk.getAdManager()
                    .createAdNative(context);
            AdRequest adMediaSlot = new AdRequest.Builder()
                    .setCodeId(adSlot.getCodeId())
                    .setImageAcceptedSize(adSlot.getAcceptedWidth(), adSlot.getAcceptedHeight())
                    .build();
            adMediaSlot.setExpressViewWidth(nativeExpressAd.getExpressViewWidth());
            adMediaSlot.setExpressViewHeight(nativeExpressAd.getExpressViewHeight());
            // The special style flag is true only for style type 909; every other value leaves it
            // false.
            adMediaSlot.setSpecialStyle(nativeExpressAd.getStyleType() == 909);

            ReportAction adAction = new ReportAction(3, 3, adSlot.getAdPositionId(), 1100);
            adAction.setAdSlot(adSlot);
            nativeExpressAd.getReportUtils().addAction(adAction).send(context);

            bxmAdManager.loadNativeExpressAd(adMediaSlot, new AdNative.NativeExpressAdLoadListener() {
                @Override
                public void onNativeExpressAdLoad(List<NativeExpressAd> ads) {
                    LogUtils.debug("[bxm] onNativeExpressAdLoad");
                    notifyAdsLoaded(ads);
                }

                @Override
                public void onError(int code, String message) {
                    LogUtils.debug("[bxm] " + code + message);
                    // The network's error code is added to this failure report; the exception path
                    // below sends none.
                    ReportAction adAction = new ReportAction(4, 3, adSlot.getAdPositionId(), 1102, code);
                    adAction.setAdSlot(adSlot);
                    nativeExpressAd.getReportUtils().addAction(adAction).send(context);
                    nativeExpressAd.notifyAdFailed(adSlot);
                }
            });
        } catch (Exception e) {
            // Reached when setting up the request or starting the load throws; it reports and
            // notifies failure the same way as onError, without an error code.
            ReportAction adAction = new ReportAction(4, 3, adSlot.getAdPositionId(), 1107);
            adAction.setAdSlot(adSlot);
            nativeExpressAd.getReportUtils().addAction(adAction).send(context);
            nativeExpressAd.notifyAdFailed(adSlot);
        }
    }

    /**
     * Called by ExpressAdItem on each click; it reports first and then notifies the wrapper.
     */
    public void reportAdClick() {
        ReportAction adAction = new ReportAction(6, 3, adSlot.getAdPositionId(), 1104);
        adAction.setReportFlag(nativeExpressAd.getReportFlag()).setAdSlot(adSlot);
        nativeExpressAd.getReportUtils().addAction(adAction).send(context);
        nativeExpressAd.notifyAdClicked();
    }

    /**
     * Called by ExpressAdItem each time an ad is shown; it reports first and then notifies the
     * wrapper.
     */
    public void reportAdShow() {
        ReportAction adAction = new ReportAction(5, 3, adSlot.getAdPositionId(), 1103);
        adAction.setReportFlag(nativeExpressAd.getReportFlag()).setAdSlot(adSlot);
        nativeExpressAd.getReportUtils().addAction(adAction).send(context);
        nativeExpressAd.notifyAdShow();
    }

    public void handleDeeplinkCallback(boolean success) {
        nativeExpressAd.notifyDeeplinkCallback(success);
    }

    public void handleRenderFail(final View adView) {
        nativeExpressAd.notifyRenderFail(adView);
    }


    private void notifyAdsLoaded(List<NativeExpressAd> ads) {
        // An empty or null batch gets its own failure report, separate from a network error, and
        // stops before any item is built.
        if (ads == null || ads.size() == 0) {
            ReportAction adAction = new ReportAction(4, 3, adSlot.getAdPositionId(), 1108);
            adAction.setAdSlot(adSlot);
            nativeExpressAd.getReportUtils().addAction(adAction).send(context);
            nativeExpressAd.notifyAdFailed(adSlot);
            return;
        }

        // 填充广告数据
        List expressAdItems = new ArrayList<>();
        // Holds the first non-null extension data in list order. For example, if the first ad has
        // none and the second has some, the second ad's average CPM goes into the slot.
        BxmExtData bxmExtData = null;
        for (NativeExpressAd ad : ads) {
            if (bxmExtData == null) {
                bxmExtData = ad.getExtData();
            }
            // Every item gets this channel, so all items of a batch report through the same slot
            // and wrapper.
            ExpressAdItem bxmNativeAdItem = new ExpressAdItem(this, ad);
            expressAdItems.add(bxmNativeAdItem);
        }
        if (null != bxmExtData) {
            adSlot.setAvgCpm(bxmExtData.getAvgCpm());
        }
        // The loaded report is sent after the CPM update, so the slot it carries already holds the
        // new value.
        ReportAction adAction = new ReportAction(4, 3, adSlot.getAdPositionId(), 1101);
        adAction.setReportFlag(nativeExpressAd.getReportFlag()).setAdSlot(adSlot);
        nativeExpressAd.getReportUtils().addAction(adAction).send(context);
        nativeExpressAd.notifyAdLoaded(adSlot, new AdLoadResult(expressAdItems));
    }


    /**
     * Items reach the wrapper through this field, so replacing it redirects events of items that
     * were already loaded.
     */
    public void setNativeExpressAd(BDAdvanceNativeExpressAd nativeExpressAd) {
        this.nativeExpressAd = nativeExpressAd;
    }

    public void registerAdView(View materialView) {
        // The rendered view is forwarded with width and height of 0, whatever size the view has.
        nativeExpressAd.notifyRenderSuccess(materialView, 0.0F, 0.0F);
    }
}
