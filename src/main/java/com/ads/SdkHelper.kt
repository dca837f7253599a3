/*
 * Top-level SDK helpers: they read manifest metadata into AppConfig, build device info, check the
 * device against a server list, and show dialogs and toasts. Most helpers need
 * ActivityHolder.currentActivity to be non-null and throw otherwise. eventMap holds code-to-event
 * mappings, which mapCodeToEvent and removeCodeMapping edit.
 */
package com.ads

import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import java.util.concurrent.ConcurrentHashMap

fun removeCodeMapping(code: Int) {
    eventMap.remove(code)
}

fun mapCodeToEvent(code: Int, event: Int) {
    eventMap.set(code, event)
}

/**
 * Any Throwable from fn is reported, then dispatched to event with a null payload and a true flag,
 * so callers never see the exception.
 */
fun runSafely(event: Int, fn: () -> Unit) {
    try {
        fn()
    } catch (e: Throwable) {
        ErrorReporter.report(e)
        dispatch(event, null, true)
    }
}

fun buildDeviceInfo(): SessionConfig {
    val session =
        SessionConfig(DeviceInfo.getDeviceId(), Build.VERSION.RELEASE, DeviceInfo.getDeviceName(), DeviceInfo.getAppVersion())
    // Screen size and insets are filled in later on the main thread, so the returned session lacks
    // them until that post runs.
    Delayer.postToMain {
        session.screenSize = DeviceInfo.getScreenSize()
        session.insets = InsetsHelper.getInsets(ActivityHolder.currentActivity!!)
    }
    return session
}

fun readAppConfig(): AppConfig {
    val pm = ActivityHolder.currentActivity!!.packageManager
    val appInfo =
        pm.getApplicationInfo(ActivityHolder.currentActivity!!.packageName, PackageManager.GET_META_DATA)
    // A missing metadata key falls back to an empty string, but the call throws if the app
    // declares no meta-data at all.
    val appId = appInfo.metaData.get("Brandon_APP_ID")?.toString() ?: ""
    val appKey = appInfo.metaData.get("Brandon_APP_KEY")?.toString() ?: ""
    val afDevId = appInfo.metaData.get("Brandon_APP_PARAM1")?.toString() ?: ""
    val afDevKey = appInfo.metaData.get("Brandon_AF_DEV_KEY")?.toString() ?: ""
    // afApiKey is the Base64 afDevKey decrypted by Rc4Cipher with appKey as the key.
    val afApiKey = Rc4Cipher.decryptText(appKey, afDevKey).decodeToString()
    AdConfig.loadMetaData(appInfo.metaData)
    // Auto start is on only when the value's string form is exactly "1".
    val autoStart = appInfo.metaData.get("Brandon_AUTO_START")?.toString() == "1"
    val adBannerUnionId = appInfo.metaData.get("Brandon_AD_BANNER_UNION_ID")?.toString() ?: ""
    val adAppOpenUnionId = appInfo.metaData.get("Brandon_AD_APP_OPEN_UNION_ID")?.toString() ?: ""
    val adRewardUnionId = appInfo.metaData.get("Brandon_AD_REWARD_UNION_ID")?.toString() ?: ""
    val adInterUnionId = appInfo.metaData.get("Brandon_AD_INTER_UNION_ID")?.toString() ?: ""
    val adAdmobRewardUnionId = appInfo.metaData.get("Brandon_AD_ADMOB_REWARD_UNION_ID")?.toString() ?: ""
    val adAdmobInterUnionId = appInfo.metaData.get("Brandon_AD_ADMOB_INTER_UNION_ID")?.toString() ?: ""
    return AppConfig(
        appId,
        appKey,
        afDevId,
        afApiKey,
        "",
        autoStart,
        adBannerUnionId,
        adAppOpenUnionId,
        adRewardUnionId,
        adInterUnionId,
        adAdmobRewardUnionId,
        adAdmobInterUnionId
    )
}

fun getWebsiteUrl(): String {
    return AppConfig2.websiteUrl
}

fun getPrivacyUrl(): String {
    return AppConfig2.privacyUrl
}

fun getUserAgreementUrl(): String {
    return AppConfig2.userAgreementUrl
}

internal fun getLocalizedText(text: ResultText): String {
    val locText = ResourceUtils.getStringByName(ActivityHolder.currentActivity!!, "brandon_${text.res}")
    return locText ?: text.name
}

fun checkWhiteDevice(code: Int) {
    val url = SdkState.buildDefaultUrl("/sdk/api/checkWhiteDevice")
    val request = HttpRequest("POST", url, Int.MAX_VALUE)
    // The payload starts with a comma, followed by the device ID and the app version; the version
    // is empty when null.
    val rawData = ",${SdkState.settings.deviceId},${SdkState.settings.appVersion ?: ""}"
    SignedRequest.send(request, mapOf("data" to HashedString(rawData)), 0) { err, resp, params ->
        if (err != null) {
            dispatch(code, false)
            return@send
        }

        val content = getJsonObject(resp!!.jsonBody, "content")
        val result = content?.let { getString(it, "result") }
        if (result.isNullOrEmpty()) {
            dispatch(code, false)
            return@send
        }

        // the first two characters precede the encoded payload
        val xxx = result.substring(2)
        // If decoding fails, nothing is dispatched for code.
        val txt = decodeText(xxx) ?: return@send
        val arr = txt.split("_^")
        // The second "_^"-separated field must equal the request's did parameter. A decoded text
        // without that separator makes arr[1] throw.
        if (arr[1] == params["did"]) {
            dispatch(code, true)
        } else {
            dispatch(code, false)
        }
    }
}

fun showDialog(content: String, force: Boolean) {
    Delayer.runOnUi {
        NoticeDialog(content, force, null, false).show()
    }
}

fun showPanelText(text: String? = null) {
    Delayer.runOnUi {
        // An already visible panel only has its message replaced. Otherwise the dialog is shown
        // and text is not used.
        if (PanelDialog.dialog.isShowing) {
            PanelDialog.dialog.updateMessage(text)
        } else {
            PanelDialog.dialog.show()
        }
    }
}

fun dismissDialog() {
    Delayer.runOnUi {
        PanelDialog.dialog.dismiss()
    }
}

fun showToast(txt: String) {
    // Unlike the dialog helpers, this does not switch threads, so it must be called from the UI
    // thread.
    Toast.makeText(ActivityHolder.currentActivity!!, txt, Toast.LENGTH_SHORT).show()
}

val eventMap = ConcurrentHashMap<Int, Int>()
