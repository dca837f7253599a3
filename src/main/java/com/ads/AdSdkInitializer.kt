/*
 * Starts the Bigo ad SDK once remote configuration supplies an app id, and separately builds a
 * lazily computed JSON string of SDK details. initialize reads the shared RemoteConfig instance
 * and stops early when the id is empty. Otherwise it sets both consent options, builds the config,
 * and starts the SDK with the activity from ActivityProvider.
 */
package com.ads

import com.applovin.sdk.AppLovinSdk
import io.github.aakira.napier.Napier
import org.json.JSONObject
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.ConsentOptions
import sg.bigo.ads.api.AdConfig

object AdSdkInitializer {
    val logTag: String = "\u0007\u0013\u00187\u0001"

    /**
     * Built on the first read of deviceInfo and cached after that; if building the JSON throws,
     * the cached value is an empty string instead.
     */
    val deviceInfoLazy: Lazy<String> = lazy {
        try {
            JSONObject().apply {
                putOpt("\u000c\u001f\u0015-\u001f\u000e/\u001a", StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
                putOpt("WN", AppLovinSdk.VERSION)
                putOpt("E\u001d", StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            }.toString()
        } catch (e: Throwable) {
            ""
        }
    }

    val deviceInfo: String
        get() = deviceInfoLazy.value

    fun onSdkInitialized() {
        Napier.d { "\u0000\u0016\u0012>\u0001\u0003:\u00160S\"\u000f\u0005\u0015" }
    }

    fun initialize() {
        val remoteConfig = RemoteConfig.instance
        val appId = remoteConfig.sessionId
        Napier.d { "\u000f\u0004:\u00010=\u001e,^5\u0000\u0010\u0016'\t\u0005\u0003" + appId }
        // An empty id returns here, so neither consent call is made and the SDK is never started.
        if (appId.isEmpty()) {
            Napier.d { "\u000f\u0004:\u00010=\u001e,^?\u0015\u0014\u0018\u001a\u0000\u0006O\u0004\u0000\u0001" }
            return
        }
        BigoAdSdk.setUserConsent(ActivityProvider.activity, ConsentOptions.GDPR, true)
        BigoAdSdk.setUserConsent(ActivityProvider.activity, ConsentOptions.CCPA, true)
        // Debug mode is on exactly when adsEnabled is false, matching the fallback-unit branch in
        // RewardedAdProvider.
        val config = AdConfig.Builder()
            .setDebug(!remoteConfig.adsEnabled)
            .setAppId(appId)
            .build()
        BigoAdSdk.initialize(ActivityProvider.activity, config) {
            Napier.d { "\u0000\u0016\u0012>\u0001\u0003:\u00160S\"\u000f\u0005\u0015" }
        }
    }
}
