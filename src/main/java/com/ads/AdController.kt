/*
 * Requests an ad of the given kind, gated by a boolean stored in MmkvStore under PrefKeys.flagKey.
 * When the flag is already set, success is posted to CallDispatcher at once and nothing is
 * fetched. Otherwise Scheduler.fetch supplies a body, which is reported as an event. Only a
 * successful report stores the flag and posts true; a fetch or report failure posts false.
 */
package com.ads

class AdController {

    fun requestAd(kind: Int) {
        val mmkv = MmkvStore.getInstance()
        val isAvailable = mmkv.getBoolean(PrefKeys.flagKey)

        if (isAvailable) {
            CallDispatcher.postWithFlag(kind, true, true)
            return
        }

        Scheduler.fetch(
            onSuccess = { body -> reportEvent(body, kind) },
            onFailure = { CallDispatcher.postWithFlag(kind, false, true) }
        )
    }

    private fun reportEvent(body: String, kind: Int) {
        EventReporter.sendEventNow(
            request = ApiRequest(
                url = StringObfuscator.decode(byteArrayOf(), byteArrayOf()),
                path = AppGraph.formatWithOptionalId(body, StringObfuscator.codec.decode(byteArrayOf(), byteArrayOf(10)))
            ),
            tags = mapOf(StringObfuscator.codec.decode(byteArrayOf(), byteArrayOf()) to EncryptedValue(sessionFlag = AppGraph.analyticsEvent.sessionId)),
            retryCount = 4,
            exactlyOnce = true
        ) { error, _, _ ->
            if (error == null) {
                // The flag is stored before posting, so later requestAd calls skip both the fetch
                // and the report.
                MmkvStore.getInstance().putBoolean2(PrefKeys.flagKey, true)
                CallDispatcher.postWithFlag(kind, true)
            } else {
                CallDispatcher.postWithFlag(kind, false)
            }
        }
    }
}
