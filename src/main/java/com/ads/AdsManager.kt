/*
 * Decides whether ads are on and builds AdMob load requests for interstitial and rewarded units.
 * Each builder returns null when its session unit ID is empty. initialize() sets consent first,
 * then starts MobileAds, and needs a current Activity.
 */
package com.ads

import com.google.android.gms.ads.MobileAds
import com.mbrg.adapter.custom.common.MBridgePrivacySettings

object AdsManager {

    /**
     * Read once on the first isEnabled access, so later config changes are not seen.
     */
    private val adsEnabledLazy = lazy(AdsEnabledSupplier)

    val isEnabled: Boolean get() = adsEnabledLazy.value

    private const val ADAPTER_NAME2 = "admob"
    fun interstitialRequest(): GuardAdManager.LoadRequest? {
        if (SdkState.session.adAdmobInterUnionId.isEmpty()) return null
        return GuardAdManager.LoadRequest(
            AdmobInterstitialPlatform(),
            1000 * 60 * 30, // 广告半小时候还没有展示，认为无效
        )
    }

    fun rewardRequest(): GuardAdManager.LoadRequest? {
        if (SdkState.session.adAdmobRewardUnionId.isEmpty()) return null
        return GuardAdManager.LoadRequest(
            AdMobVideoPlatform(),
            1000 * 60 * 30, // 广告半小时候还没有展示，认为无效
        )
    }

    fun initialize() {
        // 年龄合规性，以及意图等等，目前默认先都同意
        MBridgePrivacySettings.setHasUserConsent(true, ActivityHolder.currentActivity)
        MobileAds.initialize(ActivityHolder.currentActivity!!) {
        }
    }
}
