/*
 * Drives one pop-up image ad. showInteractionAd builds the dialog and wires its clicks, then
 * render loads the ad image through RenderManager and, on success, shows the dialog, resizes the
 * image and reports exposure. Showing reports the impression once. Clicking the image notifies the
 * listener, acts on the interaction type (download, deeplink, landing page, or deeplink then
 * download), reports the click and closes the dialog. Closing notifies the listener and releases
 * any downloader. The context, dialog, downloader and flags are shared across these callbacks, so
 * showInteractionAd has to run before render, which reads adDialog.
 */
package com.dorvanor.sdk.interaction;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvanor.sdk.ad.AdData;
import com.dorvanor.sdk.ad.AdEventTracker;
import com.dorvanor.sdk.download.ConfirmDialog;
import com.dorvanor.sdk.download.DownloadCallback;
import com.dorvanor.sdk.download.DownloadListener;
import com.dorvanor.sdk.download.Downloader;
import com.dorvanor.sdk.render.RenderManager;
import com.dorvanor.sdk.render.RenderSupport;
import com.dorvanor.sdk.report.AdReportManager;
import com.dorvanor.sdk.util.AdLog;
import com.dorvanor.sdk.util.DeeplinkHelper;
import com.dorvanor.sdk.util.DisplayUtil;
import com.dorvanor.sdk.util.TouchTracker;
import com.wgs.sdk.activity.WebActivity;
import com.wgs.sdk.advance.BxmExtData;

import java.io.File;

public class InteractionAdPresenter implements InteractionAd {

    public InteractionAdDialog adDialog;
    public Context context;
    public final AdData adData;
    public InteractionAdListener adListener;
    public Downloader downloader;
    public DownloadListener downloadListener;
    public TouchTracker.ClickRecord clickRecord;
    /**
     * Set once reportImpression has sent the show tracking, so a later onShow for this presenter
     * sends nothing.
     */
    public boolean impressionReported = false;
    /**
     * Becomes true in handleShow and keeps a later render success from opening the dialog again.
     */
    public boolean shown;


    public InteractionAdPresenter(Context context, AdData adData) {
        this.context = context;
        this.adData = adData;
    }

    @Override
    public int getAdType() {
        // Returns 0 when there is no ad data, and 0 matches none of the types that handleAdClick
        // branches on.
        return adData == null ? 0 : adData.getInteractionType();
    }


    @Override
    public BxmExtData getExtData() {
        BxmExtData ext = new BxmExtData();
        // The average CPM is the only value filled in; it is 0 when there is no ad data.
        ext.setAvgCpm(adData == null ? 0 : adData.getAvgCpm());
        return ext;
    }


    @Override
    public void setAdListener(InteractionAdListener listener) {
        this.adListener = listener;
    }


    @Override
    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    @Override
    public void dismissDialog() {
        if (adDialog != null) {
            adDialog.dismissDialog();
        }
    }

    @Override
    public void render() {
        // The callback is set before load so that this load's result reaches it; load reads
        // adDialog, so initDialog must already have run.
        RenderManager
                .getInstance()
                .setCallback(new RenderSupport.RenderCallback() {
                    @Override
                    public void onFailed() {
                        if (adListener != null) {
                            adListener.onRenderFailed();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (adListener != null) {
                            try {
                                // Everything in this block, including showing the dialog, runs
                                // only when an ad listener is set. A dialog that is already up, or
                                // one this presenter has already shown, is not opened again, but a
                                // repeated success still reports success and exposure.
                                if (!adDialog.isDialogShowing() && !shown) {
                                    // The cast holds when context came from showInteractionAd,
                                    // which stores an Activity.
                                    adDialog.showDialog((Activity) context);
                                }
                                adListener.onRenderSuccess();
                                // adjustImageLayout posts its work to the image view, so the
                                // sizing runs later on the UI thread.
                                adjustImageLayout();
                                //上报素材曝光
                                AdReportManager.getInstance().reportExposure(context, adData);
                            } catch (Exception e) {
                                // Any exception from showing the dialog, from the listener or from
                                // reporting becomes a render failure for the caller.
                                AdLog.logException(e);
                                adListener.onRenderFailed();
                            }
                        }
                    }
                })
                .load(context, adData.getImageUrl(), adDialog.getAdImage());
    }

    @Override
    public void showInteractionAd(Activity context) {
        // The Activity replaces the constructor context, so the dialog, downloads and web pages
        // all use it.
        this.context = context;
        initDialog();
        //开始渲染
        render();
    }

    private void startDownload() {
        // The downloader and its forwarding callback are made once and reused until handleDismiss
        // releases them. Each callback reads downloadListener when it runs, so a listener set
        // later is still used.
        if (downloader == null) {
            downloader = new Downloader();
            downloader.setCallback(new DownloadCallback() {
                @Override
                public void onStart(String msg) {
                    if (downloadListener != null) {
                        downloadListener.onDownloadStart();
                    }
                }

                @Override
                public void onStatusChanged(String msg, int type) {

                }

                @Override
                public void onFailed(String msg, String error) {
                    if (downloadListener != null) {
                        downloadListener.onDownloadFailed(error);
                    }
                }

                @Override
                public void onFinish(String msg, File file) {
                    if (downloadListener != null) {
                        downloadListener.onDownloadFinish(file);
                    }
                }

                @Override
                public void onProgress(String msg, long downloadedBytes, long totalBytes) {
                    if (downloadListener != null) {
                        downloadListener.onDownloadProgress(downloadedBytes, totalBytes);
                    }
                }
            });
        }
        // The application context is passed here, not the Activity.
        downloader.start(context.getApplicationContext(), adData);
    }

    private void adjustImageLayout() {
        //调整图片大小适应弹框，全部显示
        adDialog.getAdImage().post(new Runnable() {
            @Override
            public void run() {
                if (adDialog.getAdImage().getDrawable() != null) {
                    float drawableWidth = adDialog.getAdImage().getDrawable().getIntrinsicWidth();
                    float drawableHeight = adDialog.getAdImage().getDrawable().getIntrinsicHeight();
                    // Worked example on a 1080 x 1920 screen with caps of 864 x 1536: a 600 x 900
                    // drawable gets scale 1.44 and becomes 864 x 1296. A 500 x 1000 drawable first
                    // gets 1.728, but its height of 1728 exceeds 1536, so the scale drops to 1.536
                    // and it becomes 768 x 1536.
                    if (drawableWidth > 0 && drawableHeight > 0) {
                        int maxWidth = adDialog.getAdImage().getMaxWidth();
                        int maxHeight = adDialog.getAdImage().getMaxHeight();
                        // When the intrinsic width already equals the cap, sizing is left to
                        // adjustViewBounds and the close button is not moved.
                        if (drawableWidth != maxWidth) {
                            float scale = maxWidth / drawableWidth;
                            if ((int) (drawableHeight * scale) > maxHeight) {
                                scale = maxHeight / drawableHeight;
                            }
                            ViewGroup.LayoutParams imageParams = adDialog.getAdImage().getLayoutParams();
                            imageParams.width = (int) (drawableWidth * scale);
                            imageParams.height = (int) (drawableHeight * scale);
                            adDialog.getAdImage().setLayoutParams(imageParams);
                            //图片高度接近全屏时，将关闭按钮移到底部
                            if ((DisplayUtil.getScreenHeight(context) - imageParams.height) / 2 <= DisplayUtil.dp2px(context, 75)) {
                                // The check compares the gap on each side, which is half the
                                // leftover height. At 1536 px on 1920 the gap is 192 px; if dp2px
                                // gives 225 px for 75dp, the button moves to the bottom. At 1296
                                // px the gap is 312 px and the button stays below the image.
                                RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) adDialog.getCloseButton().getLayoutParams();
                                // removeRule exists only from API 17; on older versions the BELOW
                                // rule stays in place alongside ALIGN_PARENT_BOTTOM.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    closeParams.removeRule(RelativeLayout.BELOW);
                                }
                                closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                closeParams.topMargin = 0;
                                closeParams.bottomMargin = DisplayUtil.dp2px(context, 30);
                                adDialog.getCloseButton().setLayoutParams(closeParams);
                            }
                        }
                    }
                }
            }
        });
    }


    private void initDialog() {
        // Each call builds a new dialog view tree and replaces the old one along with its
        // listeners.
        adDialog = new InteractionAdDialog(context);
        adDialog.setListener(new InteractionAdDialog.DialogListener() {
            @Override
            public void onDismiss() {
                handleDismiss();
            }

            @Override
            public void onShow() {
                handleShow();
            }
        });
        adDialog.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        ImageView imageView = adDialog.getAdImage();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAdClick();
            }
        });
        // The touch record for the image is kept so that reportClickEvent can send it with the
        // click tracking.
        clickRecord = TouchTracker.getInstance().track(imageView);
    }

    private void handleAdClick() {
        if (adListener != null) {
            adListener.onAdClicked();
        }
        int adType = getAdType();
        // 下载类广告
        if (adType == 2) {
            showConfirmDialog();
        }
        // 先尝试深链，如果失败，则前往落地页
        else if (adType == 9) {
            openDeeplink();
        }
        // 落地页
        else if (adType == 6) {
            openWebPage();
        }
        // 先尝试深链，如果失败，则下载
        else if (adType == 11) {
            // For type 11 a result above 0 counts as success; 0 or less falls back to the download
            // path, including its confirm step.
            DeeplinkHelper.open(context, adData, new DeeplinkHelper.DeeplinkCallback() {
                @Override
                public void onResult(int result) {
                    if (adListener != null) {
                        adListener.onDeeplinkCallback(result > 0);
                    }
                    if (result <= 0) {
                        showConfirmDialog();
                    }
                }
            });
        }
        //上报ck
        reportClickEvent();
        // The dialog closes right after the action starts, and its onDismiss leads into
        // handleDismiss.
        dismissDialog();
    }


    private void handleDismiss() {
        if (adListener != null) {
            adListener.onAdDismiss();
        }
        // Releasing the downloader and setting it to null makes the next startDownload create a
        // new one.
        if (downloader != null) {
            downloader.release();
            downloader = null;
        }
    }

    private void handleShow() {
        if (adListener != null) {
            adListener.onAdShow();
        }
        shown = true;
        reportImpression();
    }

    /**
     * 上报点击行为，包括位置信息
     */
    private void reportClickEvent() {
        AdEventTracker.getInstance().reportClick(context, adData.getClickTrackUrls(), clickRecord, adData.getReportParams());
    }

    /**
     * 上报曝光
     */
    private void reportImpression() {
        // Only the first call for each presenter sends show tracking, even if the dialog is shown
        // again.
        if (impressionReported) {
            return;
        }
        impressionReported = true;
        AdEventTracker.getInstance().reportShow(context, adData.getShowTrackUrls(), adData.getReportParams());
    }

    private void openDeeplink() {
        // Without a deeplink, type 9 goes straight to the landing page.
        if (!adData.hasDeeplink()) {
            openWebPage();
            return;
        }
        // A result above 0 is reported as success and ends there; anything else opens the landing
        // page.
        DeeplinkHelper.open(context, adData, new DeeplinkHelper.DeeplinkCallback() {
            @Override
            public void onResult(int result) {
                if (adListener != null) {
                    adListener.onDeeplinkCallback(result > 0);
                }
                if (result > 0) {
                    return;
                }
                openWebPage();
            }
        });
    }

    private void showConfirmDialog() {
        // A confirm prompt appears only when the download info has confirmFlag 1 and app info is
        // present; otherwise the download starts at once.
        if (adData.getDownloadInfo() != null
                && adData.getDownloadInfo().getConfirmFlag() == 1
                && adData.getAppInfo() != null) {
            final ConfirmDialog dialog = new ConfirmDialog(context, adData.getAppInfo());
            dialog.setListener(new ConfirmDialog.DialogListener() {
                @Override
                public void onConfirm() {
                    startDownload();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            startDownload();
        }
    }

    private void openWebPage() {
        // Without a landing page nothing opens, so types 6 and 9 can end with no navigation.
        if (!adData.hasLandingPage()) {
            return;
        }
        WebActivity.start(context, adData);
    }

    /**
     * Returns null until initDialog has run.
     */
    public TouchTracker.ClickRecord getClickRecord() {
        return this.clickRecord;
    }


}
