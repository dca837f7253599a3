/*
 * Drives a splash ad from view creation to exit. The constructor builds the layout and wires
 * clicks, skip and visibility; renderAd then loads either an image or a video into it. Display is
 * detected by the view monitor for images and by the player's first prepare for videos, and that
 * first display starts a one-second countdown on the handler and reports exposure. A click is
 * tracked and then dispatched by ad type to a download, a deeplink or a web page.
 */
package com.dorvanor.sdk.splash;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.sdk.download.ConfirmDialog;
import com.dorvanor.sdk.download.DownloadCallback;
import com.dorvanor.sdk.download.DownloadListener;
import com.dorvanor.sdk.download.Downloader;
import com.dorvanor.sdk.ad.AdData;
import com.dorvanor.sdk.ad.AdEventTracker;
import com.dorvanor.sdk.click.AdClickTracker;
import com.dorvanor.sdk.render.RenderManager;
import com.dorvanor.sdk.render.RenderSupport;
import com.dorvanor.sdk.event.AdRenderListener;
import com.dorvanor.sdk.event.AdViewMonitor;
import com.dorvanor.sdk.event.BuriedPointTracker;
import com.dorvanor.sdk.video.VideoPlayerListener;
import com.dorvanor.sdk.handler.WeakHandler;
import com.dorvanor.sdk.util.AdLog;
import com.dorvanor.sdk.util.DeeplinkHelper;
import com.wgs.sdk.activity.WebActivity;
import com.wgs.sdk.advance.BxmExtData;
import com.wgs.sdk.third.jcvideo.JCVideoPlayer;
import com.wgs.sdk.third.jcvideo.JCVideoPlayerSimple;

import java.io.File;

public class SplashAdPresenter implements SplashAd, WeakHandler.MessageListener {
    public SplashAd.Listener adListener;
    public DownloadListener videoListener;
    public final AdData adData;
    public SplashAdLayout splashView;
    public Context context;
    /**
     * Seconds left on the skip countdown; 5 unless the ad settings give a positive value, and
     * decremented once per tick.
     */
    public int countdown = 5;
    /**
     * Carries the countdown tick, message 1, which handleMessage consumes; it is created on the
     * main looper.
     */
    public final WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);
    /**
     * Makes sure onShown (show callback, countdown, exposure) acts only once, even when it runs again.
     */
    public boolean impressionReported = false;
    /**
     * Set on the first onPrepared of the current video; the two-second timeout reads it to decide
     * whether the label still needs showing.
     */
    public boolean videoPrepared;
    public Downloader downloader;
    /**
     * Non-null only after renderAd has set up a video, which finishAndRelease uses to decide
     * whether to release players.
     */
    public JCVideoPlayerSimple videoPlayer;
    public int clickMode;

    public SplashAdPresenter(Context context, AdData data) {
        this.context = context;
        this.adData = data;
        // With no ad data or no settings the defaults stay: 5 seconds and click mode 0.
        if (this.adData != null && this.adData.getSettings() != null) {
            if (this.adData.getSettings().getCountdownTime() > 0) {
                countdown = this.adData.getSettings().getCountdownTime();
            }
            this.clickMode = this.adData.getSettings().getClickMode();
        }

        initViews();
    }

    @Override
    public BxmExtData getExtData() {
        BxmExtData data = new BxmExtData();
        data.setAvgCpm(adData == null ? 0 : adData.getAvgCpm());
        return data;
    }

    /**
     * Creates a new downloader on each call, forwards its start, finish, failure and progress
     * events to the video listener when one is set, ignores status events, and starts it on the
     * application context.
     */
    private void initDownloader() {
        downloader = new Downloader();
        downloader.setCallback(new DownloadCallback() {
            @Override
            public void onDownloadStart(String downloadId) {
                if (videoListener != null) {
                    videoListener.onDownloadStart();
                }
            }

            @Override
            public void onDownloadFinish(String downloadId, File file) {
                if (videoListener != null) {
                    videoListener.onDownloadFinish(file);
                }
            }

            @Override
            public void onDownloadFailed(String downloadId, String description) {
                if (videoListener != null) {
                    videoListener.onDownloadFailed(description);
                }
            }

            @Override
            public void onDownloadProgress(String downloadId, long downloadBytes, long totalBytes) {
                if (videoListener != null) {
                    videoListener.onDownloadProgress(downloadBytes, totalBytes);
                }
            }

            @Override
            public void onDownloadStatus(String downloadId, int status) {
            }
        });
        downloader.start(context.getApplicationContext(), adData);
    }

    private void initViews() {
        splashView = new SplashAdLayout(context);
        // Image material (1) takes clicks on the image view; any other material takes them on the
        // video container.
        if (adData.getMaterialType() == 1){
            bindClickListener(splashView.getImageView());
        } else {
            bindClickListener(splashView.getVideoFl());
        }
        splashView.getTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkip();
            }
        });
        // Only image ads count the monitor's shown event as display; video ads call onShown from
        // the player's first onPrepared instead, and a hidden view cancels any running download.
        AdViewMonitor viewMonitor = new AdViewMonitor(context, splashView);
        splashView.addView(viewMonitor);
        viewMonitor.setViewMonitorListener(new AdViewMonitor.ViewMonitorListener() {
            @Override
            public void onViewShown(View view) {
                if (adData != null && adData.getMaterialType() == 1){
                    onShown();
                }
            }

            @Override
            public void onViewHidden() {
                releaseDownloader();
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {

            }
        });
        // Video material (2) hides the skip label until the video prepares or the two-second
        // timeout in renderAd fires.
        if (adData.getMaterialType() == 1){
            updateSkipText(countdown);
        } else if (adData.getMaterialType() == 2){
            splashView.getTextView().setVisibility(View.GONE);
        }
    }

    private void handleClick() {
        // The listener hears the click before tracking starts; the per-type action runs only from
        // the tracker's success callback, and failure does nothing.
        if (adListener != null) {
            adListener.onAdClicked();
        }
        AdClickTracker.track(adData, splashView.getScreenClickPoint(), new AdClickTracker.ClickCallback() {
            @Override
            public void onSuccess() {
                // Type 2 goes to the confirm dialog or straight to download; types 9, 6 and 11
                // first stop the countdown and video, then open a deeplink with web fallback, a
                // web page, or a deeplink whose failure falls back to the download flow.
                int type = getType();
                if (type == 2) {
                    showConfirmDialog();
                } else if (type == 9) {
                    finishAndRelease();
                    openDeeplink();
                } else if (type == 6) {
                    finishAndRelease();
                    openWebPage();
                } else if (type == 11) {
                    finishAndRelease();
                    DeeplinkHelper.open(context, adData, new DeeplinkHelper.DeeplinkCallback() {
                        @Override
                        public void onDeeplinkResult(int code) {
                            if (adListener != null) {
                                adListener.onDeeplinkCallback(code > 0);
                            }
                            if (code <= 0) {
                                showConfirmDialog();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(int code, String value) {
            }
        });

        // The click area is reported right after the track call, independent of its success or
        // failure callbacks.
        reportClickArea();
    }

    private void onShown() {
        // Only the first call counts; another would start a second tick chain.
        if (impressionReported) {
            return;
        }
        if (adListener != null) {
            adListener.onAdShow();
        }
        handler.sendEmptyMessageDelayed(1, 1000);
        // reportExposure is what sets impressionReported; without it the guard above would never
        // trip.
        reportExposure();
    }

    /**
     * Called when the view monitor reports the view hidden; does nothing when no download exists.
     */
    private void releaseDownloader() {
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
    }

    private void onSkip() {
        if (adListener != null) {
            adListener.onSkipClicked();
        }
        // Reports the skip with the fixed event code 15107 before stopping the countdown.
        AdEventTracker.getInstance().trackSkip(context, adData.getSlotId(), 15107, adData.getTrackingId());
        finishAndRelease();
    }

    private void onFinish() {
        if (adListener != null) {
            adListener.onCountdownFinished();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops the countdown, sets the label to plain Skip, and, when this presenter created a
     * player, calls the player library's static releaseAllVideos.
     */
    private void finishAndRelease() {
        handler.removeCallbacksAndMessages(null);
        updateSkipText(0);
        if (videoPlayer != null) {
            JCVideoPlayer.releaseAllVideos();
        }
    }

    private void reportClickArea() {
        AdEventTracker.getInstance().trackClick(context, adData.getClickTrackUrl(), splashView.getScreenClickPoint(), adData.getTrackingId());
    }

    private void reportExposure() {
        // Second guard on the same flag, so exposure is tracked at most once per presenter.
        if (impressionReported) {
            return;
        }
        impressionReported = true;
        AdEventTracker.getInstance().trackExposure(context, adData.getExposureUrl(), adData.getTrackingId());
    }

    private void openDeeplink() {
        // Without a deeplink, goes straight to the web page; otherwise a result code above 0
        // counts as success and 0 or below falls back to the web page, with the listener told
        // either way.
        if (!adData.hasDeeplink()) {
            openWebPage();
            return;
        }
        DeeplinkHelper.open(context, adData, new DeeplinkHelper.DeeplinkCallback() {
            @Override
            public void onDeeplinkResult(int code) {
                if (adListener != null) {
                    adListener.onDeeplinkCallback(code > 0);
                }
                if (code <= 0) {
                    openWebPage();
                }
            }
        });
    }

    private void showConfirmDialog() {
        // Downloads immediately unless settings exist, confirm mode is 1 and confirm content is
        // present.
        if (adData.getSettings() == null || adData.getSettings().getConfirmMode() != 1 || adData.getConfirmContent() == null) {
            initDownloader();
            return;
        }
        // The countdown pauses while the dialog is up; countdown keeps its value, so the next tick
        // resumes from there.
        handler.removeCallbacksAndMessages(null);
        final ConfirmDialog dialog = new ConfirmDialog(context, adData.getConfirmContent());
        dialog.setDialogListener(new ConfirmDialog.DialogListener() {
            @Override
            public void onConfirm() {
                initDownloader();
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, confirmed or not, schedules the next tick, even if a click path
                // stopped the countdown before the dialog opened.
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        });
        dialog.show();
    }

    private void openWebPage() {
        // Does nothing when the target URL is not valid, so a deeplink fallback can end without
        // opening anything.
        if (!adData.hasValidTargetUrl()) {
            return;
        }
        WebActivity.start(context, adData);
    }

    @Override
    public View getView() {
        return splashView;
    }

    @Override
    public void setContext(Context context) {
        // Only later actions such as downloads, dialogs, deeplinks, web pages, tracking and
        // rendering use the new context; the layout and view monitor keep the constructor's
        // context.
        this.context = context;
    }

    private void bindClickListener(View target) {
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        });
    }

    @Override
    public void setAdListener(SplashAd.Listener listener) {
        this.adListener = listener;
    }

    @Override
    public void setVideoListener(DownloadListener listener) {
        this.videoListener = listener;
    }

    @Override
    public int getType() {
        // Returns 0 without ad data, which matches none of the types handled after a click.
        return adData == null ? 0 : adData.getType();
    }

    @Override
    public void handleMessage(Message msg) {
        // Example with countdown 3: ticks show 2s Skip, then 1s Skip, then Skip and call onFinish
        // at 0; a tick arriving at 0 or below only decrements and shows Skip, without
        // rescheduling.
        if (msg.what == 1) {
            updateSkipText(--countdown);
            if (countdown == 0) {
                onFinish();
            } else if (countdown > 0) {
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

    private void updateSkipText(int time) {
        if (splashView == null) {
            return;
        }
        TextView textView = splashView.getTextView();
        if (textView != null) {
            // Positive values render as, for example, 3s Skip; zero or negative render as plain
            // Skip.
            if (time > 0) {
                textView.setText(time + "s Skip");
            } else {
                textView.setText("Skip");
            }
        }
    }

    public void renderAd(final AdRenderListener listener) {
        // Material type 1 renders the image URL into the image view, 2 sets up a video player, and
        // any other value fails at once.
        if (adData.getMaterialType() == 1){
            RenderManager.getInstance().createRender(new RenderSupport.RenderCallback() {
                @Override
                public void onRenderSucceeded() {
                    // An exception from the listener's success callback is logged and turned into
                    // a failure callback, so the listener may receive both.
                    try {
                        listener.onRenderSuccess();
                    } catch (Exception e) {
                        AdLog.log(e);
                        listener.onRenderFailed();
                    }
                }

                @Override
                public void onRenderFailed() {
                    listener.onRenderFailed();
                }
            }).render(context, adData.getImageUrl(), splashView.getImageView());
        } else if (adData.getMaterialType() == 2){
            videoPrepared = false;
            splashView.getImageView().setVisibility(View.GONE);
            videoPlayer = new JCVideoPlayerSimple(context);
            videoPlayer.setUp(adData.getVideoUrl(), 1, "");
            videoPlayer.prepareVideo();
            videoPlayer.setJcVideoListener(new VideoPlayerListener() {
                @Override
                public void onPrepared(int duration, int width) {
                    // Only the first prepare shows the counting label and calls onShown, which
                    // starts the countdown and reports exposure.
                    if (!videoPrepared) {
                        videoPrepared = true;

                        if (splashView != null){
                            updateSkipText(countdown);
                            splashView.getTextView().setVisibility(View.VISIBLE);
                            onShown();
                        }
                    }
                }

                @Override
                public void onCompletion() {

                }

                @Override
                public void onError(int duration, int width) {

                }
            });
            videoPlayer.setJcBuriedPoint(new BuriedPointTracker(context,adData));
            splashView.getVideoFl().removeAllViews();
            splashView.getVideoFl().addView(videoPlayer);
            // Success is reported once the player is attached, before the video has prepared.
            listener.onRenderSuccess();
            // 设置2秒超时
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The no-argument Handler posts to the calling thread's looper, so renderAd
                    // needs a thread that has one; after two seconds an unprepared video gets a
                    // visible plain Skip label.
                    if (!videoPrepared){
                        updateSkipText(0);

                        if (splashView != null && splashView.getTextView() != null){
                            splashView.getTextView().setVisibility(View.VISIBLE);
                        }
                    }
                }
            },2000);
        } else {
            listener.onRenderFailed();
        }
    }
}
