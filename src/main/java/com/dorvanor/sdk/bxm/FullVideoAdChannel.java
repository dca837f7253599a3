/*
 * Loads one full-screen video ad for an AdSlot and relays its lifecycle to a BDAdvanceFullVideoAd.
 * loadAd sends a request report and asks the network for an ad, using the slot's code id and
 * accepted size. On success it records the average CPM, sends a loaded report, installs listeners,
 * stores the ad and hands a FullVideoAdItem wrapping this channel to notifyAdLoaded. A network
 * error and an exception thrown while setting up the load both end in a failure report and
 * notifyAdFailed. showAd only works after a successful load.
 */
package com.dorvanor.sdk.bxm;

import android.app.Activity;

import com.dorvanor.sdk.BDAdvanceFullVideoAd;
import com.dorvanor.sdk.download.DownloadListener;
import com.dorvanor.sdk.fullvideo.FullVideoAd;
import com.dorvanor.sdk.manager.AdNative;
import com.dorvanor.sdk.manager.AdRequest;
import com.dorvanor.sdk.manager.AdSdk;
import com.dorvanor.sdk.model.AdSlot;
import com.dorvanor.sdk.model.ReportAction;
import com.dorvanor.sdk.result.AdLoadResult;
import com.dorvanor.sdk.utils.LogUtils;

import java.io.File;

public class FullVideoAdChannel {

    public Activity activity;
    public BDAdvanceFullVideoAd fullVideoAd;
    /**
     * Set only in the load callback; showAd reads it and does nothing while it is still null.
     */
    public FullVideoAd ad;
    public AdSlot adSlot;

    public FullVideoAdChannel(Activity activity, BDAdvanceFullVideoAd fullVideoAd, AdSlot adSlot) {
        this.activity = activity;
        this.fullVideoAd = fullVideoAd;
        this.adSlot = adSlot;
    }

    public void loadAd() {
        try {
            AdNative bxmAdManager = AdSdk.getAdManager()
                    .createAdNative(activity);
            AdRequest adMediaSlot = new AdRequest.Builder()
                    .setCodeId(adSlot.getCodeId())
                    .setImageAcceptedSize(adSlot.getAcceptedWidth(), adSlot.getAcceptedHeight())
                    .build();

            // The request report is sent before loading starts, so a later exception still leaves
            // it recorded next to the failure report from the catch block.
            ReportAction adAction = new ReportAction(3, 3, adSlot.getAdPositionId(), 1100);
            adAction.setAdSlot(adSlot);
            fullVideoAd.getReportUtils().addAction(adAction).send(activity);

            bxmAdManager.loadFullVideoAd(adMediaSlot, new AdNative.FullVideoAdLoadListener() {
                @Override
                public void onFullVideoAdLoad(FullVideoAd ad) {
                    LogUtils.debug("[bxm] onFullVideoAdLoad");
                    // The slot's CPM changes only when extension data is present; otherwise it
                    // keeps whatever value it already had.
                    if (null != ad && ad.getExtData() != null) {
                        adSlot.setAvgCpm(ad.getExtData().getAvgCpm());
                    }
                    ReportAction adAction = new ReportAction(4, 3, adSlot.getAdPositionId(), 1101);
                    adAction.setReportFlag(fullVideoAd.getReportFlag()).setAdSlot(adSlot);
                    fullVideoAd.getReportUtils().addAction(adAction).send(activity);

                    // Listeners are attached before the item is handed out, so the ad already
                    // reports its events when the caller receives it.
                    registerAd(ad);
                    FullVideoAdChannel.this.ad = ad;
                    FullVideoAdItem fullVideoAdItem = new FullVideoAdItem(activity, FullVideoAdChannel.this);
                    fullVideoAd.notifyAdLoaded(adSlot, new AdLoadResult(fullVideoAdItem));
                }

                @Override
                public void onError(int code, String message) {
                    LogUtils.debug("[bxm] " + code + message);
                    // Unlike the exception path, this failure report carries the network's error
                    // code.
                    ReportAction adAction = new ReportAction(4, 3, adSlot.getAdPositionId(), 1102, code);
                    adAction.setAdSlot(adSlot);
                    fullVideoAd.getReportUtils().addAction(adAction).send(activity);
                    fullVideoAd.notifyAdFailed(adSlot);
                }
            });
        } catch (Exception e) {
            // Reached when building the request or starting the load throws; the failure is
            // reported and notified without any error code.
            ReportAction adAction = new ReportAction(4, 3, adSlot.getAdPositionId(), 1107);
            adAction.setAdSlot(adSlot);
            fullVideoAd.getReportUtils().addAction(adAction).send(activity);
            fullVideoAd.notifyAdFailed(adSlot);
        }
    }

    private void registerAd(FullVideoAd ad) {
        ad.setAdInteractionListener(new FullVideoAd.FullVideoAdListener() {
            @Override
            public void onAdShow() {
                ReportAction adAction = new ReportAction(5, 3, adSlot.getAdPositionId(), 1103);
                adAction.setReportFlag(fullVideoAd.getReportFlag()).setAdSlot(adSlot);
                fullVideoAd.getReportUtils().addAction(adAction).send(activity);
                fullVideoAd.notifyAdShow();
            }

            @Override
            public void onAdClicked() {
                // The app click listener is registered before the click is reported and forwarded
                // to the wrapper.
                fullVideoAd.registerAppNativeOnClickListener();
                ReportAction adAction = new ReportAction(6, 3, adSlot.getAdPositionId(), 1104);
                adAction.setReportFlag(fullVideoAd.getReportFlag()).setAdSlot(adSlot);
                fullVideoAd.getReportUtils().addAction(adAction).send(activity);
                fullVideoAd.notifyAdClicked();
            }

            @Override
            public void onDeeplinkCallback(boolean success) {
                fullVideoAd.notifyDeeplinkCallback(success);
            }

            @Override
            public void onVideoComplete() {
                ReportAction adAction = new ReportAction(7, 3, adSlot.getAdPositionId(), 1105);
                adAction.setReportFlag(fullVideoAd.getReportFlag()).setAdSlot(adSlot);
                fullVideoAd.getReportUtils().addAction(adAction).send(activity);
                fullVideoAd.notifyVideoComplete();
            }

            @Override
            public void onAdClose() {
                fullVideoAd.notifyAdClosed();
            }

            @Override
            public void onSkippedVideo() {
                fullVideoAd.notifyVideoSkipped();
            }
        });
        // Only ads with interaction type 2 get a download listener, and it only logs failures;
        // start, progress and finish are ignored.
        if (ad.getInteractionType() == 2) {
            ad.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart() {

                }

                @Override
                public void onDownloadFailure(String downloadFailMsg) {
                    LogUtils.debug("[bxm]  onDownloadFailure " + downloadFailMsg);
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
     * The listeners read this field when each event arrives, so replacing the wrapper redirects
     * later events from an already loaded ad.
     */
    public void setFullVideoAd(BDAdvanceFullVideoAd fullVideoAd) {
        this.fullVideoAd = fullVideoAd;
    }

    /**
     * Shows in the given activity, which may differ from the one used for loading and reporting.
     */
    public void showAd(Activity activity) {
        FullVideoAd ad = this.ad;
        if (null != ad) {
            ad.showFullVideoAd(activity);
        }
    }
}
