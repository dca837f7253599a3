/*
 * Runs the Google User Messaging Platform consent flow and reports whether ads may be requested.
 * requestConsent asks for a consent info update, and checkAndLoadForm then either answers from the
 * current status or loads a form. showConsentForm displays the form only when the status is
 * REQUIRED. Every failure path logs the error and answers (false, false). The inner callback's
 * second value says whether the form was shown, and requestConsent uses it only to decide whether
 * to log an event before passing canRequestAds on. initializeAds is separate and starts the Mobile
 * Ads SDK on the current activity.
 */
package com.ads

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import io.github.aakira.napier.Napier

object ConsentManager {
    private val TAG = StringCipher.decode(byteArrayOf(), byteArrayOf())

    fun requestConsent(callback: (canRequestAds: Boolean) -> Unit) {
        requestConsentInfo { canRequestAds, isConsentFormShown ->
            if (isConsentFormShown) {
                // Logged only when the user actually saw and dismissed the form.
                AppGraph.getHelper().logDetailed(
                    StringCipher.decode(byteArrayOf(), byteArrayOf()),
                    mapOf(
                        StringCipher.decoder.decode(byteArrayOf(), byteArrayOf(10))
                            to if (isConsentFormShown) StringCipher.decoder.decode(byteArrayOf(59), byteArrayOf(10))
                            else StringCipher.decoder.decode(byteArrayOf(58), byteArrayOf(10))
                    )
                )
            }

            // Reached on every path, after any logging, so the caller always gets exactly the
            // canRequestAds value.
            callback(canRequestAds)
        }
    }

    fun initializeAds() {
        val activity = ActivityProvider.getActivity()
        MobileAds.initialize(activity) {
            onAdsInitialized(it)
        }
    }

    private fun requestConsentInfo(callback: (canRequestAds: Boolean, isConsentFormShown: Boolean) -> Unit) {
        val params = ConsentRequestParameters.Builder().build()
        val consentInformation =
            UserMessagingPlatform.getConsentInformation(ActivityProvider.getActivity())

        // On success the flow moves on to form handling. On failure, reportConsentError answers
        // (false, false).
        consentInformation.requestConsentInfoUpdate(
            ActivityProvider.currentActivity,
            params,
            {
                checkAndLoadForm(consentInformation, callback)
            },
            { error ->
                reportConsentError(callback, error)
            }
        )
    }

    private fun checkAndLoadForm(
        consentInformation: ConsentInformation,
        callback: (canRequestAds: Boolean, isConsentFormShown: Boolean) -> Unit
    ) {
        // With no form available, ads are allowed only for OBTAINED or NOT_REQUIRED. UNKNOWN or
        // REQUIRED gives (false, false).
        if (!consentInformation.isConsentFormAvailable()) {
            callback(consentInformation.getConsentStatus() in listOf(ConsentInformation.ConsentStatus.OBTAINED, ConsentInformation.ConsentStatus.NOT_REQUIRED), false)
            return
        }

        UserMessagingPlatform.loadConsentForm(
            ActivityProvider.getActivity(),
            { consentForm ->
                showConsentForm(consentInformation, callback, consentForm)
            },
            { error ->
                onConsentFormError(callback, error)
            }
        )
    }

    private fun showConsentForm(
        consentInformation: ConsentInformation,
        callback: (canRequestAds: Boolean, isConsentFormShown: Boolean) -> Unit,
        consentForm: ConsentForm
    ) {
        Napier.d { StringCipher.decode(byteArrayOf(), byteArrayOf()) + consentInformation.getConsentStatus() }

        // Even with a loaded form, OBTAINED and NOT_REQUIRED allow ads without showing it, while
        // UNKNOWN denies them.
        when (consentInformation.getConsentStatus()) {
            ConsentInformation.ConsentStatus.UNKNOWN -> {
                callback(false, false)
            }

            ConsentInformation.ConsentStatus.REQUIRED -> {
                // The dismiss listener gets a non-null error if the form failed rather than being
                // closed normally.
                consentForm.show(ActivityProvider.getActivity()) { error ->
                    onConsentFormDismissed(callback, consentInformation, error)
                }
            }

            ConsentInformation.ConsentStatus.OBTAINED,
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> {
                callback(true, false)
            }
        }
    }

    private fun onConsentFormError(
        callback: (canRequestAds: Boolean, isConsentFormShown: Boolean) -> Unit,
        error: FormError
    ) {
        // Covers failure to load the form, as distinct from failure of the consent info update.
        AdLogger.instance.logError(Exception(StringCipher.decoder.decode(byteArrayOf(), byteArrayOf(10)) + error.message))
        callback(false, false)
    }

    private fun onConsentFormDismissed(
        callback: (canRequestAds: Boolean, isConsentFormShown: Boolean) -> Unit,
        consentInformation: ConsentInformation,
        formError: FormError?
    ) {
        if (formError != null) {
            AdLogger.instance.logError(Exception(StringCipher.decoder.decode(byteArrayOf(), byteArrayOf(10)) + formError.message))
            callback(false, false)
        } else {
            Napier.d { StringCipher.decode(byteArrayOf(), byteArrayOf()) + consentInformation.getConsentStatus() }
            // After dismissal, ads are allowed only if the status became OBTAINED. For example,
            // NOT_REQUIRED here yields (false, true).
            callback(
                consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED,
                true
            )
            // Logged after the callback has already run.
            AppGraph.getHelper().logDetailed(
                StringCipher.decoder.decode(byteArrayOf(), byteArrayOf(10)),
                mapOf(
                    StringCipher.decoder.decode(byteArrayOf(), byteArrayOf())
                        to StringCipher.decoder.decode(byteArrayOf(), byteArrayOf())
                )
            )
        }
    }

    private fun reportConsentError(
        callback: (canRequestAds: Boolean, isConsentFormShown: Boolean) -> Unit,
        error: FormError
    ) {
        // Covers failure of the initial consent info update. Like the other failure paths, it
        // answers (false, false).
        AdLogger.instance.logError(Exception(StringCipher.decoder.decode(byteArrayOf(), byteArrayOf(10)) + error.message))
        callback(false, false)
    }

    private fun onAdsInitialized(status: InitializationStatus) {
    }
}
