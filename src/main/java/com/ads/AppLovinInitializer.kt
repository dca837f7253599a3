/*
 * Starts AppLovin in four steps: an empty data-processing option list for Facebook's AdSettings,
 * user consent set to true, the mediation provider set, then initializeSdk. Its callback,
 * onSdkInitialized, logs the country code and stores it as a Crashlytics custom key. Every step
 * reads ActivityProvider's activity, so that activity must be set first.
 */
package com.ads

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.facebook.ads.AdSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.github.aakira.napier.Napier

object AppLovinInitializer {

    /**
     * Decoded once, when the object is first used.
     */
    val sdkMediationProvider = StringDecoder.decode(byteArrayOf(), byteArrayOf())

    fun initialize() {
        Napier.d {
            StringDecoder.decode(byteArrayOf(), byteArrayOf())
        }

        AdSettings.setDataProcessingOptions(arrayOf())
        AppLovinPrivacySettings.setHasUserConsent(true, ActivityProvider.getActivity())
        AppLovinSdk
            .getInstance(ActivityProvider.getActivity())
            .setMediationProvider(sdkMediationProvider)
        AppLovinSdk.initializeSdk(ActivityProvider.getActivity(), ::onSdkInitialized)
    }

    fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
        Napier.d {
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + configuration.countryCode
        }
        FirebaseCrashlytics.getInstance().setCustomKey(
            StringDecoder.decode(byteArrayOf(), byteArrayOf()),
            configuration.countryCode
        )
    }
}
