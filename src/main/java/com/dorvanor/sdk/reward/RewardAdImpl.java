/*
 * Shows a rewarded ad by registering its data and listeners with the shared AdEventManager and
 * then launching an activity chosen by ad type: a web page for types 10 and 12, and a video
 * activity for any other type. Listeners must be set before show, because show passes their
 * current values to the manager. A started flag makes later show calls return early once a branch
 * has run to its end.
 */
package com.dorvanor.sdk.reward;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.dorvanor.sdk.download.DownloadListener;
import com.dorvanor.sdk.ad.AdData;
import com.dorvanor.sdk.event.AdEventManager;
import com.dorvanor.sdk.config.AdManager;
import com.dorvanor.sdk.config.ConfigItem;
import com.dorvanor.sdk.util.AdLog;
import com.safedk.android.utils.Logger;
import com.wgs.sdk.activity.RewardVideoAdActivity;
import com.wgs.sdk.activity.WebActivity;
import com.wgs.sdk.advance.BxmExtData;

public class RewardAdImpl implements RewardAd {

    public AdData adData;
    public Listener adListener;
    public DownloadListener videoListener;
    public boolean started;
    public Context context;

    public RewardAdImpl(Context context, AdData adData) {
        this.context = context;
        this.adData = adData;
    }

    @Override
    public BxmExtData getExtData() {
        BxmExtData data = new BxmExtData();
        // A missing ad reports an average CPM of 0 instead of failing.
        data.setAvgCpm(adData == null ? 0 : adData.getAvgCpm());
        return data;
    }

    @Override
    public void show(Context context) {
        if (started) {
            return;
        }
        // The manager is a singleton shared across ads, so it is reset before this ad's data and
        // listeners are registered; registration happens even if the type 10 branch then returns
        // without launching.
        AdEventManager.getInstance().reset();
        AdEventManager.getInstance().register(adData);
        AdEventManager.getInstance().registerDownloadListener(videoListener);
        AdEventManager.getInstance().registerListener(adListener);
        if (adData.getType() == 10) {
            // Returning here leaves started false, so a later show call repeats the registration
            // and this check.
            if (!adData.hasValidTargetUrl()) {
                AdLog.log("targetUrl is not useful");
                return;
            }
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", adData.getTargetUrl());
            intent.putExtra("countdown_time", adData.getCountdownTime());
            startActivitySafely(context, intent);
            // For the web page types the show and click callbacks fire right after the launch
            // request; the video branch fires neither here.
            if (adListener != null) {
                adListener.onAdShow();
                adListener.onAdClicked();
            }

        } else if (adData.getType() == 12) {
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", adData.getTargetUrl());
            intent.putExtra("style", "2");
            if (!TextUtils.isEmpty(adData.getShowTimeString())) {
                intent.putExtra("inspire_show_time", getShowTime(adData.getShowTimeString()));
            }
            startActivitySafely(context, intent);
            if (adListener != null) {
                adListener.onAdShow();
                adListener.onAdClicked();
            }
        } else {
            int orientation = adData.getOrientation();
            // An orientation other than portrait or landscape, for example undefined, falls back
            // to the current device orientation: landscape stays landscape, anything else becomes
            // portrait.
            if (orientation != Configuration.ORIENTATION_PORTRAIT && orientation != Configuration.ORIENTATION_LANDSCAPE) {
                Configuration configuration = context.getResources().getConfiguration();
                orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
            }
            Intent intent = new Intent(context, RewardVideoAdActivity.class);
            intent.putExtra("orientation", orientation);
            startActivitySafely(context, intent);
        }
        started = true;
    }

    @Override
    public void setAdListener(Listener listener) {
        this.adListener = listener;
    }

    @Override
    public void setVideoListener(DownloadListener listener) {
        this.videoListener = listener;
    }

    @Override
    public int getType() {
        return adData.getType();
    }

    /**
     * Uses the category as a config item key and returns its value, or 15 when no config is loaded
     * or the key is absent.
     */
    private int getShowTime(String category) {
        if (AdManager.getInstance().getConfig() == null) {
            return 15;
        }
        ConfigItem configItem = AdManager.getInstance().getConfig().getItem(category);
        if (configItem == null) {
            return 15;
        }

        return configItem.getValue();
    }

    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored; otherwise it is started on the given context unchanged.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
