/*
 * Declares the contract for a splash ad: the caller sets an event listener and a video download
 * listener, may replace the context, obtains the root view to display, and can read extra data.
 * The nested Listener reports clicks, skip clicks, display, the end of the countdown and the
 * outcome of a deeplink attempt.
 */
package com.dorvanor.sdk.splash;

import android.content.Context;
import android.view.View;

import com.dorvanor.sdk.download.DownloadListener;
import com.wgs.sdk.advance.BxmExtData;

public interface SplashAd {
    /**
     * 设置广告事件监听接口
     *
     * @param listener 广告事件监听接口
     */
    void setAdListener(Listener listener);

    /**
     * 设置视频下载监听器
     */
    void setVideoListener(DownloadListener listener);

    /**
     * 获取广告类型
     */
    int getType();

    /**
     * 开屏根视图
     *
     * @return SplashView
     */
    View getView();

    /**
     * 设置context
     */
    void setContext(Context context);

    /**
     * 获取额外的数据扩展信息
     **/
    BxmExtData getExtData();

    /**
     * 广告事件监听接口
     */
    interface Listener {


        /**
         * 广告点击
         */
        void onAdClicked();

        /**
         * 广告点跳过击
         */
        void onSkipClicked();

        /**
         * 广告展示
         */
        void onAdShow();

        /**
         * 广告点倒计时结束
         */
        void onCountdownFinished();


        /**
         * 深度链接回调
         */
        void onDeeplinkCallback(boolean success);
    }
}
