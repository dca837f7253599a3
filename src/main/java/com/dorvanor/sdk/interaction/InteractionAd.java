package com.dorvanor.sdk.interaction;

import android.app.Activity;

import com.dorvanor.sdk.download.DownloadListener;
import com.wgs.sdk.advance.BxmExtData;

/**
 * Interstitial image ad shown in a dialog. Results reach the caller through InteractionAdListener.
 */
public interface InteractionAd {

    /**
     * Codes acted on by the presenter: 2 download, 6 landing page, 9 deeplink then landing page,
     * 11 deeplink then download.
     */
    int getAdType();

    /**
     * The presenter fills only the average CPM, which is 0 without ad data.
     */
    BxmExtData getExtData();

    /**
     * 设置广告事件监听
     *
     * @param listener listener
     */
    void setAdListener(InteractionAdListener listener);

    /**
     * 设置广告的下载监听器
     *
     * @param listener 监听器
     */
    void setDownloadListener(DownloadListener listener);


    /**
     * 开始渲染广告
     */
    void render();


    /**
     * 展示广告弹框
     *
     * @param context context
     */
    void showInteractionAd(Activity context);

    /**
     * 主动关闭弹框
     */
    void dismissDialog();


    /**
     * 广告事件监听
     */
    interface InteractionAdListener {
        /**
         * 广告展示
         */
        void onAdShow();

        /**
         * 广告点击
         */
        void onAdClicked();

        /**
         * 广告关闭
         */
        void onAdDismiss();

        /**
         * 广告渲染成功
         */
        void onRenderSuccess();


        /**
         * 广告渲染失败
         */
        void onRenderFailed();


        /**
         * 直接拉起深链的回调
         *
         * @param success true-成功拉起  false-唤醒失败
         */
        void onDeeplinkCallback(boolean success);
    }
}
