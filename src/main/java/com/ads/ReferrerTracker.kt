/*
 * Sends the Play install referrer to EventReporter when remote config enables it, guarded by a
 * stored flag. The work is deferred until the thread is idle. The referrer client connects
 * asynchronously, and the report happens in its setup callback. The sent flag in MmkvStore is
 * written only after a successful report, so a failed connection or a failed read leaves a later
 * call free to try again.
 */
package com.ads

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.github.aakira.napier.Napier

object ReferrerTracker {
    @JvmStatic
    fun tryPush() {
        Dispatchers.invokeWhenThreadIdle {
            // Only the exact string "1" enables sending; any other value stops here.
            val ok = FirebaseRemoteConfig.getInstance().getString("install_referrer_enable") == "1"
            if (!ok) return@invokeWhenThreadIdle
            val prefs = MmkvStore.getInstance()!!
            if (prefs.getBoolean("install_referrer_sent")) return@invokeWhenThreadIdle
            try {
                val client = InstallReferrerClient.newBuilder(currentActivity).build()
                client.startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        Napier.d { "InstallReferrerClient onInstallReferrerSetupFinished-${responseCode}" }
                        if (responseCode == InstallReferrerResponse.OK && client.isReady) {
                            try {
                                val rsp = client.installReferrer
                                EventReporter.report(
                                    SdkState.current(), "js_install_referrer", mapOf(
                                        "referrer" to rsp.installReferrer,
                                        "referrer_click" to rsp.referrerClickTimestampServerSeconds,
                                        "install_begin" to rsp.installBeginTimestampServerSeconds,
                                        "version" to rsp.installVersion
                                    )
                                )
                                MmkvStore.getInstance()!!.putBoolean2("install_referrer_sent", true)
                            } catch (e: Throwable) {
                                ErrorReporter.report(e)
                            }
                        }
                        // The connection is ended for every setup outcome, whether or not the
                        // referrer was read.
                        client.endConnection()
                    }

                    override fun onInstallReferrerServiceDisconnected() {
                        Napier.d { "InstallReferrerClient onInstallReferrerServiceDisconnected" }
                    }
                })
            } catch (e: Throwable) {
                // Failures while building the client or starting the connection are reported
                // instead of thrown, so they never escape the idle task.
                ErrorReporter.report(e)
            }
        }
    }
}
