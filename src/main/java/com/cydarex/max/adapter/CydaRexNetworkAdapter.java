/*
 * Connects AppLovin MAX mediation to the BDAdvance SDK classes for banner, interstitial and
 * rewarded ads. Each public load method checks its arguments and reads app_id from the server
 * parameters. It then posts to the UI thread, where a private loader initializes BDManager, builds
 * the ad object and maps SDK callbacks onto the MAX listener. Interstitial and rewarded ads keep
 * the latest ad object and a ready flag in fields. A load resets the flag, the SDK success
 * callback sets it, and show only calls showAd when both are present, so a show must follow a
 * successful load.
 */
package com.cydarex.max.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.dorvanor.sdk.BDAdvanceBannerAd;
import com.dorvanor.sdk.BDAdvanceBannerListener;
import com.dorvanor.sdk.BDAdvanceInteractionAd;
import com.dorvanor.sdk.BDAdvanceInteractionListener;
import com.dorvanor.sdk.BDAdvanceRewardAd;
import com.dorvanor.sdk.BDAdvanceRewardListener;
import com.dorvanor.sdk.BDInitListener;
import com.dorvanor.sdk.manager.BDManager;

public class CydaRexNetworkAdapter extends MediationAdapterBase implements MaxAdViewAdapter, MaxRewardedAdapter, MaxInterstitialAdapter {
    /**
     * Holds the interstitial from the most recent loadInterstitial call; each load replaces it,
     * and showInterstitialAd reads it.
     */
    BDAdvanceInteractionAd mInterstitialAd;
    BDAdvanceRewardAd rewardedVideoAd;

    /**
     * Each ready flag is set false at the start of every load and true only in that format's SDK
     * success callback. Nothing in this class clears it after a show, so it stays true until the
     * next load.
     */
    boolean isReadyInteractionAd = false;
    boolean isReadyRewardAd = false;

    public CydaRexNetworkAdapter(AppLovinSdk appLovinSdk) {
        super(appLovinSdk);
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters maxAdapterInitializationParameters, Activity activity, MaxAdapter.OnCompletionListener onCompletionListener) {
        Log.e("CydaRexNetworkAdapter" , "---CydaRexNetworkAdapter initialize");
        // Completion is reported to MAX as a success at once, before the SDK init below runs and
        // whatever its result; that init's callbacks do nothing.
        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,"cydarex init 成功");

        Bundle bundle = maxAdapterInitializationParameters.getServerParameters();
        // A missing bundle yields "" and a missing key yields null; TextUtils.isEmpty treats both
        // as empty, so init is skipped in either case.
        String app_id = bundle != null ? bundle.getString("app_id") : "";
        if(!TextUtils.isEmpty(app_id)){
            BDManager.getStance().init(activity.getApplicationContext(), app_id, new BDInitListener() {
                @Override
                public void onSuccess() {}

                @Override
                public void onError(int code, String msg) {}
            });
        }
    }

    @Override
    public void onDestroy() {
        Log.e("CydaRexNetworkAdapter" , "---CydaRexNetworkAdapter onDestroy");
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters maxAdapterResponseParameters, MaxAdFormat maxAdFormat, Activity activity, MaxAdViewAdapterListener maxAdViewAdapterListener) {
        Log.e("CydaRexNetworkAdapter" , "---CydaRexNetworkAdapter loadAdViewAd");
        // If any argument is null the method returns without calling the listener, so MAX gets
        // neither a load nor a failure callback.
        if(maxAdapterResponseParameters == null || activity == null || maxAdViewAdapterListener == null){
            Log.e("CydaRexNetworkAdapter" , "---param is null");
            return;
        }

        Bundle bundle = maxAdapterResponseParameters.getServerParameters();
        String app_id = bundle != null ? bundle.getString("app_id") : "";
        // An empty or absent app_id is reported to the listener as a load failure.
        if(TextUtils.isEmpty(app_id)){
            Log.e("CydaRexNetworkAdapter" , "---CydaRexNetworkAdapter loadRewardedAd: app_id is null");
            maxAdViewAdapterListener.onAdViewAdLoadFailed(new MaxAdapterError(-1, "app_id is null"));
            return;
        }

        // The ad is built on the UI thread because loadBanner creates an Android view. app_id is
        // captured from this method, and the placement id is read inside run.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String adp_id = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
                loadBanner(activity, app_id, adp_id, maxAdViewAdapterListener);
            }
        });

    }


    private void loadBanner(Activity activity , String app_id , String adp_id , final MaxAdViewAdapterListener maxAdViewAdapterListener ){
        // Initialization is repeated here with this request's app_id, even if initialize already
        // ran.
        BDManager.getStance().init(activity.getApplicationContext(), app_id);

        // This container is handed to the SDK banner at construction and is the same view passed
        // to MAX in onAdSuccess. It fills its parent and is built from the application context,
        // not the activity.
        final RelativeLayout mBannerView = new RelativeLayout(activity.getApplicationContext());

        mBannerView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        final BDAdvanceBannerAd bdAdvanceBannerAd = new BDAdvanceBannerAd(activity, mBannerView , adp_id);
        // 设置宽高
        bdAdvanceBannerAd.setCsjAcceptedSize(0, 150);

        // 设置监听

        bdAdvanceBannerAd.setBDAdvanceBannerListener(new BDAdvanceBannerListener() {
            @Override
            public void onAdShow() {
                // The SDK's show event is passed to MAX as the banner being displayed.
                maxAdViewAdapterListener.onAdViewAdDisplayed();

            }

            @Override
            public void onAdFailed(int code, String message) {
                Log.e("TAG", "---loadBanner onAdFailed---"+code + "---"+ message);
                // The SDK's failure code and message are forwarded unchanged; any onAdFailed is
                // reported as a load failure.
                maxAdViewAdapterListener.onAdViewAdLoadFailed(new MaxAdapterError(code, message));
            }

            @Override
            public void onAdClicked() {
                maxAdViewAdapterListener.onAdViewAdClicked();
            }

            @Override
            public void onAdSuccess() {
                Log.e("TAG", "---loadBanner onAdSuccess---");
                // MAX receives the container first, then showAd is called at once; banners have no
                // separate show step in this adapter.
                maxAdViewAdapterListener.onAdViewAdLoaded(mBannerView);
                bdAdvanceBannerAd.showAd();
            }

            // Deeplink results and dislike events are ignored, so a dislike sends MAX no callback.
            @Override
            public void onDeeplinkCallback(boolean b) {

            }

            @Override
            public void onDislike() {

            }
        });
        // The listener is attached before loadAD, so a success or failure raised during the load
        // call still reaches MAX.
        bdAdvanceBannerAd.loadAD();

    }


    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        Log.e("CydaRexNetworkAdapter" , "---CydaRexNetworkAdapter loadInterstitialAd");
        // The flag is cleared before the argument checks, so even a load that returns early makes
        // a later show fail.
        isReadyInteractionAd = false;
        if(maxAdapterResponseParameters == null || activity == null || maxInterstitialAdapterListener == null){
            Log.e("CydaRexNetworkAdapter" , "---param is null");
            return;
        }
        Bundle bundle = maxAdapterResponseParameters.getServerParameters();
        String app_id = bundle != null ? bundle.getString("app_id") : "";
        if(TextUtils.isEmpty(app_id)){
            Log.e("CydaRexNetworkAdapter" , "---CydaRexNetworkAdapter loadInterstitialAd: app_id is null");
            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(new MaxAdapterError(-1, "app_id is null"));
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String adp_id = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
                loadInterstitial(activity, app_id, adp_id , maxInterstitialAdapterListener);
            }
        });


    }

    /**
     * Runs on the UI thread. It re-initializes the SDK, then replaces the stored interstitial with
     * a new one for adp_id and starts its load.
     */
    private void loadInterstitial(Activity activity , String app_id , String adp_id , MaxInterstitialAdapterListener maxInterstitialAdapterListener){
        BDManager.getStance().init(activity.getApplicationContext(), app_id);
        BDAdvanceInteractionListener mInteractionListener = new BDAdvanceInteractionListener() {
            @Override
            public void onAdShow() {
                maxInterstitialAdapterListener.onInterstitialAdDisplayed();
            }

            @Override
            public void onAdFailed(int code, String message) {
                Log.e("TAG", "---loadInterstitial onAdFailed---"+code + "---"+ message);
                // Every SDK failure becomes a load failure; the ready flag is left unchanged here.
                maxInterstitialAdapterListener.onInterstitialAdLoadFailed(new MaxAdapterError(code, message));
            }

            @Override
            public void onAdClicked() {
                maxInterstitialAdapterListener.onInterstitialAdClicked();
            }

            @Override
            public void onAdClose() {
                // Closing the interstitial is reported to MAX as hidden.
                maxInterstitialAdapterListener.onInterstitialAdHidden();
            }

            @Override
            public void onAdSuccess() {
                // 广告加载成功，标记为可显示
                isReadyInteractionAd = true;
                maxInterstitialAdapterListener.onInterstitialAdLoaded();
            }

            @Override
            public void onDeeplinkCallback(boolean b) {

            }
        };
        // The new ad object replaces the old one before loading, and isReadyInteractionAd stays
        // false until this object's onAdSuccess.
        mInterstitialAd = new BDAdvanceInteractionAd(activity , adp_id);
        mInterstitialAd.setBdAdvanceInteractionListener(mInteractionListener);
        mInterstitialAd.loadAD();
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        Log.e("CydaRexNetworkAdapter" , "---CydaRexNetworkAdapter showInterstitialAd");

        // Both checks are needed. An ad object exists from the moment loadInterstitial runs, but
        // it is only shown after the SDK has reported success.
        if (mInterstitialAd != null && isReadyInteractionAd) {
            mInterstitialAd.showAd();
        } else {
            // The not-ready case is reported through the display-failure callback with code -1.
            maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(new MaxAdapterError(-1, "mInterstitialAd is not ready"));
        }
    }

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        Log.e("CydaRexNetworkAdapter" , "---CydaRexNetworkAdapter loadRewardedAd");
        // As with interstitials, the flag is cleared first, so an aborted or failed load leaves
        // showRewardedAd failing.
        isReadyRewardAd = false;

        if(maxAdapterResponseParameters == null || activity == null || maxRewardedAdapterListener == null){
            Log.e("CydaRexNetworkAdapter" , "---param is null");
            return;
        }
        Bundle bundle = maxAdapterResponseParameters.getServerParameters();
        String app_id = bundle != null ? bundle.getString("app_id") : "";
        if(TextUtils.isEmpty(app_id)){
            Log.e("CydaRexNetworkAdapter" , "---CydaRexNetworkAdapter loadRewardedAd: app_id is null");
            maxRewardedAdapterListener.onRewardedAdLoadFailed(new MaxAdapterError(-1, "app_id is null"));
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String adp_id = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
                loadReward(activity, app_id, adp_id , maxRewardedAdapterListener);
            }
        });


    }

    /**
     * It follows the same sequence as loadInterstitial: init, build the listener, replace the
     * stored ad object, then loadAD. Here readiness is signalled by onAdLoad rather than
     * onAdSuccess.
     */
    private void loadReward(Activity activity , String app_id , String adp_id , final MaxRewardedAdapterListener maxRewardedAdapterListener){
        BDManager.getStance().init(activity.getApplicationContext(), app_id);
        BDAdvanceRewardListener mRewardListener = new BDAdvanceRewardListener() {
            @Override
            public void onAdLoad() {
                Log.e("TAG", "---onAdLoad---");
                // The flag is set before MAX is told the ad loaded, so a show triggered from that
                // callback finds the ad ready.
                isReadyRewardAd = true;
                maxRewardedAdapterListener.onRewardedAdLoaded();
            }

            @Override
            public void onAdFailed(int code, String message) {
                Log.e("TAG", "---loadReward onAdFailed---"+code + "---"+ message);
                // SDK failures are passed on as load failures with the SDK's own code and message.
                maxRewardedAdapterListener.onRewardedAdLoadFailed(new MaxAdapterError(code, message));
            }

            @Override
            public void onAdShow() {
                maxRewardedAdapterListener.onRewardedAdDisplayed();
            }

            @Override
            public void onAdClicked() {
                maxRewardedAdapterListener.onRewardedAdClicked();
            }

            @Override
            public void onPlayCompleted() {
                // Video completion is forwarded separately from the reward, which is granted only
                // in onReward.
                maxRewardedAdapterListener.onRewardedAdVideoCompleted();
            }

            @Override
            public void onAdClose() {
                // Closing the rewarded ad is reported to MAX as hidden.
                maxRewardedAdapterListener.onRewardedAdHidden();
            }

            @Override
            public void onReward() {
                // Every onReward grants a fixed amount of 1 labelled "cydarex"; no reward data
                // from the SDK is passed on.
                maxRewardedAdapterListener.onUserRewarded(new MaxReward() {
                    @Override
                    public int getAmount() {
                        return 1;
                    }

                    @Override
                    public String getLabel() {
                        return "cydarex";
                    }
                });
            }

            @Override
            public void onDeeplinkCallback(boolean b) {

            }
        };
        // Replaces any previous rewarded ad; isReadyRewardAd stays false until this object's
        // onAdLoad.
        rewardedVideoAd = new BDAdvanceRewardAd(activity , adp_id);
        rewardedVideoAd.setBdAdvanceRewardListener(mRewardListener);
        rewardedVideoAd.loadAD();
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        Log.e("CydaRexNetworkAdapter" , "---CydaRexNetworkAdapter showRewardedAd");
        // Showing requires a stored ad object whose load the SDK has confirmed; otherwise MAX gets
        // the failure below.
        if (rewardedVideoAd != null && isReadyRewardAd) {
            rewardedVideoAd.showAd();
        } else {
            // As with interstitials, not-ready goes to the display-failure callback with code -1.
            maxRewardedAdapterListener.onRewardedAdDisplayFailed(new MaxAdapterError(-1, "rewardedVideoAd is not ready"));
        }
    }

    @Override
    public String getAdapterVersion() {
        // Both version strings are fixed values returned to MAX as given.
        return "cat1.0.0";
    }

    @Override
    public String getSdkVersion() {
        return "cash1.0.0";
    }
}
