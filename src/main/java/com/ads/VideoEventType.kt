/*
 * Names the video ad load, show, close and reward events.
 */
package com.ads

enum class VideoEventType {
    VideoPreload,
    VideoPlatformLoadError,
    VideoPlatformLoad,
    VideoShow,
    VideoPlatformShowError,
    VideoPlatformShow,
    VideoPlatformClose,
    VideoPlatformReward;
}
