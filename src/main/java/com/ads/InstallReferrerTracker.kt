/*
 * Reads the Play install referrer once, pulls a campaign value out of the referrer string, and
 * reports it with locale, device, app version and a user or advertising id. scheduleConnect posts
 * connect to a pool, and the listener then parses the result, retries after a disconnect, or logs
 * the error and closes. parseReferrer builds the payload and hands it to sendReferrerData, which
 * resends until it succeeds. A stored flag, set through logInstallTime or by a later successful
 * send, makes every later connect return at once. retryCounter and referrerHandled are shared
 * across these asynchronous callbacks.
 */
package com.ads

import android.content.pm.PackageManager
import android.os.Build
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import io.github.aakira.napier.Napier
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

/**
 * Reads the Play install referrer, reports it and remembers once it has been handled.
 */
class InstallReferrerTracker {

    /**
     * The client is built from ActivityProvider.activity on first use, so that activity must exist
     * when connect first runs, not when the tracker is created.
     */
    private val clientLazy = lazy {
        InstallReferrerClient.newBuilder(ActivityProvider.activity).build()
    }

    /**
     * Counts failures from both failure paths together and is never reset, so the 5th, 10th, 15th
     * and later multiples of five produce an error report.
     */
    private val retryCounter = atomic(0)
    /**
     * Starts true, and the first send callback flips it to false, so only the first response
     * produces the detailed log.
     */
    private val referrerHandled = atomic(true)

    private val referrerClient: InstallReferrerClient
        get() = clientLazy.value

    fun scheduleConnect() {
        Delayer.instance.postToPool { connect() }
    }

    private fun connect() {
        // Once the persisted flag is true, no connection is opened at all.
        if (MmkvStore.defaultPrefs().getBoolean(StringCipher.decode(byteArrayOf(), byteArrayOf()))) {
            return
        }

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                Napier.d { StringCipher.decode(byteArrayOf(), byteArrayOf()) + responseCode }
                when (responseCode) {
                    InstallReferrerResponse.OK -> {
                        val response = referrerClient.installReferrer
                        // A false result means the campaign pattern did not match or the version
                        // lookup failed. The raw referrer fields are then logged with hasResult
                        // true, which also sets the stored flag and ends all future attempts.
                        if (!parseReferrer(referrerDetails = response)) {
                            logInstallTime(response.installBeginTimestampSeconds, hasResult = true) {
                                mapOf(
                                    StringCipher.decode(byteArrayOf(124), byteArrayOf(10)) to response.installReferrer,
                                    StringCipher.decode(byteArrayOf(109), byteArrayOf(10)) to response.referrerClickTimestampSeconds,
                                    StringCipher.decode(byteArrayOf(108), byteArrayOf(10)) to response.installBeginTimestampSeconds,
                                    StringCipher.decode(byteArrayOf(), byteArrayOf(10)) to response.referrerClickTimestampServerSeconds
                                )
                            }
                        }
                        // The connection closes whatever parseReferrer returned, because sending
                        // goes on separately through EventReporter.
                        referrerClient.endConnection()
                    }
                    // These two codes reconnect after RETRY_DELAY_SECONDS with no upper bound, so
                    // five straight failures give one error report and five more retries.
                    InstallReferrerResponse.SERVICE_DISCONNECTED, InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        // report every fifth failed attempt, then try again
                        if (retryCounter.incrementAndGet() % 5 == 0) {
                            AdLogger.instance.logError(
                                ErrorReport(StringCipher.decode(byteArrayOf(), byteArrayOf()))
                            )
                        }
                        Delayer.instance.scheduleOnPool(delay = RETRY_DELAY_SECONDS.seconds) { connect() }
                    }
                    else -> {
                        // Any other code is logged with the code appended and the connection
                        // closes without a retry. Because the flag stays unset, the next
                        // scheduleConnect tries again.
                        AdLogger.instance.logError(
                            ErrorReport(StringCipher.decode(byteArrayOf(), byteArrayOf()) + responseCode)
                        )
                        referrerClient.endConnection()
                    }
                }
            }

            // This path shares retryCounter with the setup callback, so a mix of disconnects and
            // unavailable responses counts toward the same multiple of five.
            override fun onInstallReferrerServiceDisconnected() {
                Napier.d { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
                // report every fifth failed attempt, then try again
                if (retryCounter.incrementAndGet() % 5 == 0) {
                    AdLogger.instance.logError(
                        ErrorReport(StringCipher.decode(byteArrayOf(), byteArrayOf()))
                    )
                }
                Delayer.instance.scheduleOnPool(delay = RETRY_DELAY_SECONDS.seconds) { connect() }
            }
        })
    }

    /**
     * The campaign is group 1 of the first match. The method returns true once the campaign and
     * version are found, even when the install is not recent and nothing is sent.
     */
    fun parseReferrer(referrerDetails: ReferrerDetails): Boolean {
        val match = Regex(StringCipher.decode(byteArrayOf(), byteArrayOf())).find(referrerDetails.installReferrer)
        val utmCampaign = match?.groupValues?.getOrNull(1) ?: return false
        // A session id is preferred, and the advertising id is used only when there is none.
        var userIdOrAdvId: String? = AppGraph.uploadLogger.sessionId ?: AdvertisingUtil.advertisingId()
        var userIdType = StringCipher.decode(byteArrayOf(), byteArrayOf())
        when {
            userIdOrAdvId.isNullOrEmpty() -> {
                // no id available: send a fixed value instead
                userIdOrAdvId = StringCipher.decode(byteArrayOf(), byteArrayOf())
                userIdType = StringCipher.decode(byteArrayOf(), byteArrayOf())
            }
            // An id that matches this pattern changes the type, and any other non-empty id keeps
            // the default set above.
            Regex(StringCipher.decode(byteArrayOf(), byteArrayOf())).matches(userIdOrAdvId) -> {
                userIdType = StringCipher.decode(byteArrayOf(), byteArrayOf())
            }
        }
        val versionName = try {
            ActivityProvider.activity.packageManager.getPackageInfo(
                ActivityProvider.activity.packageName, PackageManager.GET_META_DATA
            ).versionName
        } catch (t: Throwable) {
            // A failed package lookup aborts with false, so the caller falls back to logging the
            // raw referrer.
            AdLogger.instance.logError(t)
            return false
        }
        val locale: Locale = Locale.getDefault()
        val sb = StringBuilder()
        // builtInfo is language_country, then the model and build id with separators between them,
        // and a trailing ';'.
        sb.append(locale.language + "_" + locale.country)
        sb.append(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        sb.append(Build.MODEL)
        sb.append(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        sb.append(Build.ID)
        sb.append(';')
        val builtInfo = sb.toString()
        // For an older install this returns true without sending, so the caller neither logs nor
        // sets the flag, and a later scheduleConnect repeats the whole check.
        if (!isRecentInstall(referrerDetails.installBeginTimestampSeconds)) {
            return true
        }
        sendReferrerData(
            referrerDetails = referrerDetails,
            data = mapOf(
                StringCipher.decode(byteArrayOf(), byteArrayOf()) to builtInfo,
                StringCipher.decode(byteArrayOf(), byteArrayOf()) to userIdOrAdvId,
                StringCipher.decode(byteArrayOf(), byteArrayOf()) to userIdType,
                StringCipher.decode(byteArrayOf(), byteArrayOf()) to versionName,
                StringCipher.decode(byteArrayOf(), byteArrayOf()) to Build.VERSION.RELEASE,
                StringCipher.decode(byteArrayOf(), byteArrayOf()) to AppConfig.BUILD_TAG,
                StringCipher.decode(byteArrayOf(), byteArrayOf()) to utmCampaign
            )
        )
        return true
    }

    private fun sendReferrerData(
        referrerDetails: ReferrerDetails, data: Map<String, Any?>
    ) {
        // A null apiError in the callback counts as success, and that flag drives both the log
        // label and the resend decision.
        EventReporter.sendEventNow(
            request = ApiRequest(
                fullUrl = StringCipher.decode(byteArrayOf(), byteArrayOf()),
                relativePath = AppGraph.formatPlain(StringCipher.decode(byteArrayOf(), byteArrayOf(10)))
            ),
            data = data,
            0,
            false
        ) { apiError, _, _ ->
            val hasResult = apiError == null
            // only the first response is logged
            if (referrerHandled.compareAndSet(true, false)) {
                // The label appended to the referrer string records whether the first attempt
                // succeeded.
                val result = if (hasResult) {
                    StringCipher.decode(byteArrayOf(), byteArrayOf(10))
                } else {
                    StringCipher.decode(byteArrayOf(), byteArrayOf(10))
                }
                // Only a successful first response sets the stored flag here, through
                // logInstallTime.
                logInstallTime(referrerDetails.installBeginTimestampSeconds, hasResult = hasResult) {
                    mapOf(
                        StringCipher.decode(byteArrayOf(124), byteArrayOf(10)) to
                                (referrerDetails.installReferrer + StringCipher.decode(byteArrayOf(), byteArrayOf(10)) +
                                        result),
                        StringCipher.decode(byteArrayOf(109), byteArrayOf(10)) to referrerDetails.referrerClickTimestampSeconds,
                        StringCipher.decode(byteArrayOf(108), byteArrayOf(10)) to referrerDetails.installBeginTimestampSeconds,
                        StringCipher.decode(byteArrayOf(), byteArrayOf(10)) to referrerDetails.referrerClickTimestampServerSeconds
                    )
                }
            } else if (hasResult) {
                // a later success still remembers that the referrer was handled
                MmkvStore.defaultPrefs().putBoolean2(StringCipher.decode(byteArrayOf(), byteArrayOf()), true)
            }
            // resend until the request succeeds
            if (!hasResult) {
                // A failure resends the same payload after 3 seconds, without limit. Because
                // referrerHandled is already false, these resends never log again, and only a
                // later success writes the flag.
                Delayer.instance.postDelayed(3.0.seconds) { sendReferrerData(referrerDetails, data) }
            }
        }
    }

    private fun isRecentInstall(installBeginTimestampSeconds: Long): Boolean {
        // Zero, meaning no timestamp was given, counts as recent, and any other value must be
        // strictly greater than the cutoff. For example, 0 gives true and 1687795200 gives false.
        return installBeginTimestampSeconds == 0L || installBeginTimestampSeconds > 1687795200L
    }

    /**
     * extraParams is called only when the install is recent, so its map is built only when it will
     * be logged.
     */
    private fun logInstallTime(
        installBeginTimestampSeconds: Long,
        hasResult: Boolean,
        extraParams: () -> Map<String, Any?>
    ) {
        // track install time
        if (isRecentInstall(installBeginTimestampSeconds)) {
            AppGraph.helper.logBasic(
                tag = StringCipher.decode(byteArrayOf(), byteArrayOf()),
                data = mapOf(
                    StringCipher.decode(byteArrayOf(), byteArrayOf(10)) to StringCipher.decode(byteArrayOf(), byteArrayOf()),
                    StringCipher.decode(byteArrayOf(), byteArrayOf()) to extraParams()
                ),
                mode = 1
            )
        }
        // remember that the referrer was handled
        if (hasResult) {
            // The flag is set whether or not the install was recent, so a successful older install
            // still stops later connects.
            MmkvStore.defaultPrefs().putBoolean2(StringCipher.decode(byteArrayOf(), byteArrayOf()), true)
        }
    }

    companion object {
        /**
         * The delay in seconds between reconnect attempts, used by both failure paths.
         */
        private const val RETRY_DELAY_SECONDS = 5.0
    }
}
