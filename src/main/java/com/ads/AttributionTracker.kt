/*
 * Starts the AppsFlyer SDK and forwards the app's analytics events to it. initAppsFlyer optionally
 * sets preinstall attribution from RemoteConfig, registers a ConversionListener and then starts
 * tracking. The listener stores parsed conversion data in AdsModule.callback and sends failures to
 * AdLogger. Each log* override builds a small metadata map from ParamKey entries and sends it
 * through runSafely. runSafely runs the block on the AppsFlyerLib singleton and sends any
 * exception to AdLogger instead of throwing it.
 */
package com.ads

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib

class AttributionTracker : AnalyticsListener {

    companion object {
        @JvmStatic
        val instance: AttributionTracker = AttributionTracker()
    }

    class ConversionListener : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
            // A null map is passed to ConversionDataParser.parse as is, and the parsed result
            // replaces whatever AdsModule.callback held before.
            AdsModule.callback.value = ConversionDataParser.parse(conversionData)
        }

        override fun onConversionDataFail(error: String?) {
            // A null error is replaced by an empty message, so ProtocolException always gets a
            // non-null string.
            val exception = ProtocolException(StringDecoder.decode(byteArrayOf(), byteArrayOf()), error ?: "")
            AdLogger.instance.logError(exception)
        }

        /**
         * App-open and attribution-failure callbacks are no-ops, so neither updates
         * AdsModule.callback nor logs anything.
         */
        override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) = Unit

        override fun onAttributionFailure(error: String?) = Unit
    }

    fun initAppsFlyer() {
        // Any exception during SDK setup is caught here and logged, so a failed start never
        // reaches the caller.
        runCatching {
            val appsFlyer = AppsFlyerLib.getInstance()
            // Preinstall attribution is configured only when RemoteConfig supplies a non-empty
            // campaign, and it is set before init and start below.
            if (RemoteConfig.preinstallCampaign.isNotEmpty()) {
                appsFlyer.setOutOfStore(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
                appsFlyer.setPreinstallAttribution(
                    StringDecoder.decode(byteArrayOf(), byteArrayOf(10)),
                    RemoteConfig.preinstallCampaign,
                    StringDecoder.decode(byteArrayOf(), byteArrayOf())
                )
            }
            // init takes the dev key from AdsModule.settings and the current activity, and start
            // then uses the application object.
            appsFlyer.init(
                AdsModule.settings.devKey,
                ConversionListener(),
                ActivityProvider.getActivity()
            )
            appsFlyer.start(ActivityProvider.application)
        }.onFailure(AdLogger.instance::logError)
    }

    override fun logPurchase(eventParams: Map<ParamKey, Any>) {
        // A missing ParamKey entry does not fail here; mapOf simply stores null for that key.
        runSafely {
            val metadata = mapOf(
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to eventParams[ParamKey.AD_UNIT_ID],
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to eventParams[ParamKey.PLACEMENT]
            )
            // logPurchase and logSubscription build the same two-entry metadata from AD_UNIT_ID
            // and PLACEMENT.
            logEvent(ActivityProvider.getActivity(), StringDecoder.decode(byteArrayOf(), byteArrayOf(10)), metadata)
        }
    }

    override fun logSubscription(eventParams: Map<ParamKey, Any>) {
        runSafely {
            val metadata = mapOf(
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to eventParams[ParamKey.AD_UNIT_ID],
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to eventParams[ParamKey.PLACEMENT]
            )
            logEvent(ActivityProvider.getActivity(), StringDecoder.decode(byteArrayOf(), byteArrayOf(10)), metadata)
        }
    }

    override fun logSimpleEvent(eventParams: Map<ParamKey, Any>) {
        runSafely {
            logEvent(
                ActivityProvider.getActivity(),
                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)),
                mapOf(StringDecoder.decode(byteArrayOf(), byteArrayOf()) to eventParams[ParamKey.AD_FORMAT])
            )
        }
    }

    /**
     * Returns the caught Throwable, or null on success; the log* overrides ignore this return
     * value.
     */
    fun runSafely(block: AppsFlyerLib.() -> Unit): Throwable? =
        runCatching { AppsFlyerLib.getInstance().block() }.onFailure(AdLogger.instance::logError).exceptionOrNull()

    override fun logRevenue(eventParams: Map<ParamKey, Any>) {
        runSafely {
            // The cast throws if REVENUE is absent or not a Double; runSafely then logs the
            // exception, and no revenue event is sent.
            val revenue = eventParams[ParamKey.REVENUE] as Double
            val metadata = mapOf(
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to eventParams[ParamKey.AD_NETWORK],
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to revenue,
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to eventParams[ParamKey.CURRENCY],
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to eventParams[ParamKey.AD_FORMAT]
            )
            logEvent(ActivityProvider.getActivity(), StringDecoder.decode(byteArrayOf(), byteArrayOf()), metadata)
        }
    }
}
