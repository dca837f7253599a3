/*
 * Loads one interstitial ad for an AdSlot and relays its events to a BDAdvanceInteractionAd.
 * loadAd sends a request report, then asks the network with the slot's code id and accepted size.
 * On success it records the average CPM, sends a loaded report, stores the ad, attaches listeners
 * and hands an InteractionAdItem wrapping this channel to notifyAdLoaded. Network errors and
 * exceptions both end in a failure report and notifyAdFailed. After a successful load, showAd
 * displays the stored ad and releaseAd destroys it. Before that, showAd only logs an error and
 * releaseAd does nothing.
 */
package com.dorvanor.sdk.bxm;

import android.app.Activity;

import com.dorvanor.sdk.BDAdvanceInteractionAd;
import com.dorvanor.sdk.download.DownloadListener;
import com.dorvanor.sdk.interaction.InteractionAd;
import com.dorvanor.sdk.manager.AdManager;
import com.dorvanor.sdk.manager.AdNative;
import com.dorvanor.sdk.manager.AdRequest;
import com.dorvanor.sdk.manager.AdSdk;
import com.dorvanor.sdk.model.AdSlot;
import com.dorvanor.sdk.model.ReportAction;
import com.dorvanor.sdk.result.AdLoadResult;
import com.dorvanor.sdk.utils.LogUtils;

import java.io.File;

public class InteractionAdChannel {

    public AdSlot adSlot;
    public Activity activity;
    public BDAdvanceInteractionAd interactionAd;
    /**
     * Null until onInteractionAdLoad runs; both showAd and releaseAd check it before use.
     */
    public InteractionAd ad;

    public InteractionAdChannel(Activity activity, BDAdvanceInteractionAd interactionAd, AdSlot adSlot) {
        this.activity = activity;
        this.interactionAd = interactionAd;
        this.adSlot = adSlot;
    }

    public void loadAd() {
        try {
            AdManager bxmAdManager = AdSdk.getAdManager();
            AdRequest adMediaSlot = new AdRequest.Builder()
                    .setCodeId(adSlot.getCodeId())
                    .setImageAcceptedSize(adSlot.getAcceptedWidth(), adSlot.getAcceptedHeight())
                    .build();

            // Sent before the load starts, so it is recorded even if the code below throws and the
            // catch block adds a failure report.
            ReportAction adAction = new ReportAction(3, 3, adSlot.getAdPositionId(), 1100);
            adAction.setAdSlot(adSlot);
            interactionAd.getReportUtils().addAction(adAction).send(activity);

            bxmAdManager.createAdNative(activity).loadInteractionAd(adMediaSlot, new AdNative.InteractionAdLoadListener() {
                @Override
                public void onInteractionAdLoad(InteractionAd ad) {
                    LogUtils.debug("[bxm] onInteractionAdLoad");

                    // The CPM is copied into the slot only when extension data exists, so the
                    // loaded report below carries it in that case.
                    if (null != ad && ad.getExtData() != null) {
                        adSlot.setAvgCpm(ad.getExtData().getAvgCpm());
                    }
                    ReportAction adAction = new ReportAction(4, 3, adSlot.getAdPositionId(), 1101);
                    adAction.setReportFlag(interactionAd.getReportFlag()).setAdSlot(adSlot);
                    interactionAd.getReportUtils().addAction(adAction).send(activity);

                    // The ad is stored before listeners are attached and before the item is handed
                    // to the wrapper, so showAd works as soon as the caller is notified.
                    InteractionAdChannel.this.ad = ad;
                    registerAd(ad);
                    InteractionAdItem interactionAdItem = new InteractionAdItem(activity, InteractionAdChannel.this);
                    interactionAd.notifyAdLoaded(adSlot, new AdLoadResult(interactionAdItem));
                }

                @Override
                public void onError(int code, String message) {
                    LogUtils.debug("[bxm] " + code + message);
                    // The network's error code goes into this failure report; the exception path
                    // below sends none.
                    ReportAction adAction = new ReportAction(4, 3, adSlot.getAdPositionId(), 1102, code);
                    adAction.setAdSlot(adSlot);
                    interactionAd.getReportUtils().addAction(adAction).send(activity);
                    interactionAd.notifyAdFailed(adSlot);
                }
            });
        } catch (Exception e) {
            // Catches any exception from building the request or starting the load, and reports
            // and notifies failure without an error code.
            ReportAction adAction = new ReportAction(4, 3, adSlot.getAdPositionId(), 1107);
            adAction.setAdSlot(adSlot);
            interactionAd.getReportUtils().addAction(adAction).send(activity);
            interactionAd.notifyAdFailed(adSlot);
        }
    }

    /**
     * Listeners read this field when each event fires, so replacing it redirects later events of
     * an ad that is already loaded.
     */
    public void setInteractionAd(BDAdvanceInteractionAd interactionAd) {
        this.interactionAd = interactionAd;
    }

    private void registerAd(InteractionAd ad) {
        InteractionAd.InteractionAdListener listener = new InteractionAd.InteractionAdListener() {
            @Override
            public void onRenderSuccess() {
                // Render success is only logged; the wrapper hears about success only through
                // onAdShow.
                LogUtils.debug("[bxm] onRenderSuccess");
            }

            @Override
            public void onRenderFail() {
                LogUtils.debug("[bxm] onRenderFail");
                interactionAd.notifyRenderFail();
            }

            @Override
            public void onAdShow() {
                ReportAction adAction = new ReportAction(5, 3, adSlot.getAdPositionId(), 1103);
                adAction.setReportFlag(interactionAd.getReportFlag()).setAdSlot(adSlot);
                interactionAd.getReportUtils().addAction(adAction).send(activity);
                interactionAd.notifyAdShow();
            }

            @Override
            public void onAdDismiss() {
                interactionAd.notifyAdClosed();
            }

            @Override
            public void onAdClicked() {
                // The app click listener is registered before the click report and the click
                // notification.
                interactionAd.registerAppNativeOnClickListener();
                ReportAction adAction = new ReportAction(6, 3, adSlot.getAdPositionId(), 1104);
                adAction.setReportFlag(interactionAd.getReportFlag()).setAdSlot(adSlot);
                interactionAd.getReportUtils().addAction(adAction).send(activity);
                interactionAd.notifyAdClicked();
            }

            @Override
            public void onDeeplinkCallback(boolean success) {
                interactionAd.notifyDeeplinkCallback(success);
            }
        };
        ad.setAdInteractionListener(listener);
        // Only interaction type 1 gets a download listener, and all of its methods are empty.
        if (ad.getInteractionType() == 1) {
            ad.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart() {

                }

                @Override
                public void onDownloadFailure(String downloadFailMsg) {

                }

                @Override
                public void onDownloadFinish(File file) {

                }

                @Override
                public void onDownloadProgress(long done, long total) {

                }
            });
        }
    }

    /**
     * Without a loaded ad this logs an error instead of failing.
     */
    public void showAd(Activity activity) {
        InteractionAd interstitialAd = this.ad;
        if (null != interstitialAd) {
            interstitialAd.showInteractionAd(activity);
        } else {
            LogUtils.error("bxmInteractionAd is null！");
        }
    }

    /**
     * Destroys the stored ad if there is one; the field itself is left unchanged.
     */
    public void releaseAd() {
        InteractionAd interstitialAd = this.ad;
        if (null != interstitialAd) {
            interstitialAd.destroy();
        }
    }
}
