/*
 * Forwards ad analytics events to Facebook App Events. The singleton holds a single
 * AppEventsLogger, which initLogger creates from the current activity. Until initLogger succeeds,
 * logger is null and every log method builds its Bundle but skips logEvent through the safe call.
 * Each listener method copies a fixed set of ParamKey entries into a Bundle, as strings except
 * revenue as a double, then logs one event. Any throwable is passed to AdLogger.logError instead
 * of propagating.
 */
package com.ads

import android.os.Bundle
import com.facebook.appevents.AppEventsLogger

/**
 * The private constructor makes instance the only object of this class.
 */
class FacebookEventLogger private constructor() : AnalyticsListener {

    companion object {
        val instance: FacebookEventLogger = FacebookEventLogger()
    }

    /**
     * Volatile so that a logger assigned by initLogger on one thread is seen by log calls on other
     * threads.
     */
    @Volatile
    private var logger: AppEventsLogger? = null

    /**
     * A failure here leaves logger as it was, which is null on a first call; calling again
     * replaces an existing logger.
     */
    fun initLogger() {
        try {
            logger = AppEventsLogger.newLogger(ActivityProvider.getActivity())
        } catch (t: Throwable) {
            AdLogger.logError(t)
        }
    }

    override fun logSimpleEvent(eventData: Map<ParamKey, Any>) {
        try {
            val params = Bundle()
            // A missing key does not throw, because toString on a null value yields the text
            // "null", and that text is what gets stored.
            params.putString(
                StringCipher.decode(byteArrayOf(), byteArrayOf(10)),
                eventData[ParamKey.PLACEMENT].toString()
            )
            logger?.logEvent(StringCipher.decode(byteArrayOf(), byteArrayOf()), params)
        } catch (t: Throwable) {
            AdLogger.logError(t)
        }
    }

    /**
     * Sends NAME and ACTION; logExtendedEvent adds CATEGORY to the same two keys.
     */
    override fun logBasicEvent(eventData: Map<ParamKey, Any>) {
        try {
            val params = Bundle()
            params.putString(
                StringCipher.decode(byteArrayOf(), byteArrayOf(10)),
                eventData[ParamKey.NAME].toString()
            )
            params.putString(
                StringCipher.decode(byteArrayOf(), byteArrayOf()),
                eventData[ParamKey.ACTION].toString()
            )
            logger?.logEvent(StringCipher.decode(byteArrayOf(), byteArrayOf()), params)
        } catch (t: Throwable) {
            AdLogger.logError(t)
        }
    }

    override fun logExtendedEvent(eventData: Map<ParamKey, Any>) {
        try {
            val params = Bundle()
            params.putString(
                StringCipher.decode(byteArrayOf(), byteArrayOf(10)),
                eventData[ParamKey.NAME].toString()
            )
            params.putString(
                StringCipher.decode(byteArrayOf(), byteArrayOf()),
                eventData[ParamKey.ACTION].toString()
            )
            params.putString(
                StringCipher.decode(byteArrayOf(), byteArrayOf()),
                eventData[ParamKey.CATEGORY].toString()
            )
            logger?.logEvent(StringCipher.decode(byteArrayOf(), byteArrayOf()), params)
        } catch (t: Throwable) {
            AdLogger.logError(t)
        }
    }

    override fun logRevenueEvent(eventData: Map<ParamKey, Any>) {
        try {
            val params = Bundle()
            params.putString(
                StringCipher.decode(byteArrayOf(), byteArrayOf(10)),
                eventData[ParamKey.PLACEMENT].toString()
            )
            // The cast throws if REVENUE is absent or is not a Double (for example an Int or
            // Float); the catch below then drops the whole event.
            params.putDouble(
                StringCipher.decode(byteArrayOf(), byteArrayOf()),
                eventData[ParamKey.REVENUE] as Double
            )
            params.putString(
                StringCipher.decode(byteArrayOf(), byteArrayOf()),
                eventData[ParamKey.NETWORK].toString()
            )
            logger?.logEvent(StringCipher.decode(byteArrayOf(), byteArrayOf()), params)
        } catch (t: Throwable) {
            AdLogger.logError(t)
        }
    }
}
