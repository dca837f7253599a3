/*
 * Declares the contract for a rewarded ad: callers attach an event listener and a video download
 * listener, then call show with a context. The nested Listener receives show, click, playback
 * completion and error, reward verification, close and deeplink outcome callbacks.
 */
package com.dorvanor.sdk.reward;

import android.content.Context;

import com.dorvanor.sdk.download.DownloadListener;
import com.wgs.sdk.advance.BxmExtData;

public interface RewardAd {
    /**
     * 获取额外的数据扩展信息
     **/
    BxmExtData getExtData();

    /**
     * 设置广告事件监听器
     */
    void setAdListener(Listener listener);

    /**
     * 设置视频下载监听器
     */
    void setVideoListener(DownloadListener listener);

    /**
     * 展示激励广告
     */
    void show(Context context);

    /**
     * 获取广告类型
     */
    int getType();

    interface Listener {
        /**
         * 广告曝光
         */
        void onAdShow();

        /**
         * 广告点击
         */
        void onAdClicked();

        /**
         * 广告视频播放完成
         */
        void onPlayCompleted();

        /**
         * 激励视频验证
         */
        void onRewardVerify();

        /**
         * 广告视频播放错误
         */
        void onPlayError();

        /**
         * 广告关闭
         */
        void onAdClose();

        /**
         * 深度链接回调
         */
        void onDeeplinkCallback(boolean success);

    }
}
