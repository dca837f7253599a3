/*
 * Sends analytics events to Firebase Analytics through one shared reporter. initialize must run
 * first to get the FirebaseAnalytics handle for the context from ActivityProvider. Until then, or
 * if that call failed, each log method still builds its Bundle, but the safe call sends nothing.
 * Each listener method copies chosen map entries into a Bundle under decoded keys and logs it
 * under a decoded event name. Any Throwable goes to AdLogger and never reaches the caller.
 */
package com.ads

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseReporter : AnalyticsListener {
    /**
     * Volatile, so a handle set by initialize on one thread is seen by log calls on other threads.
     */
    @Volatile
    private var analytics: FirebaseAnalytics? = null

    companion object {
        /**
         * Created eagerly with the companion, so getInstance always returns this same object.
         */
        private val instance = FirebaseReporter()

        fun getInstance(): FirebaseReporter = instance
    }

    fun initialize() {
        try {
            analytics = FirebaseAnalytics.getInstance(ActivityProvider.getContext())
        } catch (e: Throwable) {
            AdLogger.logError(e)
        }
    }

    override fun logShortEvent(params: Map<ParamKey, Any?>) {
        try {
            val event = Bundle()

            // A missing map entry does not fail here: toString turns it into the text null.
            event.putString(StringCipher.decode(byteArrayOf(), byteArrayOf(10)), params[ParamKey.NAME].toString())
            event.putString(StringCipher.decode(byteArrayOf(), byteArrayOf()), params[ParamKey.LABEL].toString())
            analytics?.logEvent(StringCipher.decode(byteArrayOf(), byteArrayOf()), event)
        } catch (e: Throwable) {
            AdLogger.logError(e)
        }
    }

    override fun logExtendedEvent(params: Map<ParamKey, Any?>) {
        try {
            val event = Bundle()

            event.putString(StringCipher.decode(byteArrayOf(), byteArrayOf(10)), params[ParamKey.NAME].toString())
            event.putString(StringCipher.decode(byteArrayOf(), byteArrayOf()), params[ParamKey.LABEL].toString())
            event.putString(StringCipher.decode(byteArrayOf(), byteArrayOf()), params[ParamKey.DETAIL].toString())
            analytics?.logEvent(StringCipher.decode(byteArrayOf(), byteArrayOf()), event)
        } catch (e: Throwable) {
            AdLogger.logError(e)
        }
    }

    override fun logDetailedEvent(params: Map<ParamKey, Any?>) {
        try {
            val title = params[ParamKey.TITLE].toString()

            // An event whose title matches the decoded value is dropped before any Bundle is
            // built.
            if (title == StringCipher.decode(byteArrayOf(), byteArrayOf(10))) return

            val event = Bundle()

            event.putString(StringCipher.decode(byteArrayOf(), byteArrayOf()), title)
            event.putString(StringCipher.decode(byteArrayOf(), byteArrayOf()), params[ParamKey.SOURCE].toString())
            event.putString(StringCipher.decode(byteArrayOf(), byteArrayOf()), params[ParamKey.FORMAT].toString())
            event.putString(StringCipher.decode(byteArrayOf(), byteArrayOf()), params[ParamKey.PLACEMENT].toString())
            // The cast throws when AMOUNT is absent or is not a Double, for example an Int 5. The
            // catch then logs the error and the whole event is skipped.
            event.putDouble(
                StringCipher.decode(byteArrayOf(), byteArrayOf()), params[ParamKey.AMOUNT] as Double
            )
            event.putString(StringCipher.decode(byteArrayOf(), byteArrayOf()), params[ParamKey.CURRENCY].toString())
            event.putString(StringCipher.decode(byteArrayOf(), byteArrayOf()), params[ParamKey.SCREEN].toString())
            analytics?.logEvent(StringCipher.decode(byteArrayOf(), byteArrayOf()), event)
        } catch (e: Throwable) {
            AdLogger.logError(e)
        }
    }

    override fun logPlaceholder(params: Map<ParamKey, Any?>) {
    }

    /**
     * Runs the caller's block with the current handle, which may still be null. Returns true only
     * if the block finished without throwing.
     */
    fun runSafely(function: (FirebaseAnalytics?) -> Unit): Boolean {
        return try {
            function.invoke(analytics)
            true
        } catch (e: Throwable) {
            AdLogger.logError(e)
            false
        }
    }
}
