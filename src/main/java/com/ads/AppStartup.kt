/*
 * Startup helpers for the ads setup. loadAppInfo reads the app's manifest meta-data through the
 * current activity and hands it to RemoteConfig. It then overwrites several RemoteConfig fields
 * with LinkedConfiguration values and returns a ServiceConfig built mostly from
 * LinkedConfiguration. initSdks starts three ad components in a fixed order, and reportIfNeeded
 * shows a LinkDialog on the UI thread. Both loadAppInfo and reportIfNeeded call
 * ActivityProvider.getActivity(), so an activity must be available when they run.
 */
package com.ads

import android.content.pm.PackageManager

internal fun resolveName(kind: EventKind): String {
    // If the label map has no entry for the kind, the enum constant's own name is used.
    return Labels2.getLabels()[kind] ?: kind.name
}

fun loadAppInfo(): ServiceConfig {
    val packageManager = ActivityProvider.getActivity().packageManager
    val applicationInfo = packageManager.getApplicationInfo(
        ActivityProvider.getActivity().packageName,
        PackageManager.GET_META_DATA
    )
    val sdkId = LinkedConfiguration.sdkId
    val serviceRegion = LinkedConfiguration.serviceRegion
    val metaData = applicationInfo.metaData
    // loadFromBundle must run before the assignments below, because they replace the manifest
    // values for configVersion, deviceId, baseUrl, userId, sessionId, region and appName; the
    // other RemoteConfig fields keep what the manifest supplied.
    RemoteConfig.loadFromBundle(metaData)
    RemoteConfig.configVersion = LinkedConfiguration.configVersion
    RemoteConfig.deviceId = LinkedConfiguration.deviceId
    RemoteConfig.baseUrl = LinkedConfiguration.baseUrl
    RemoteConfig.userId = LinkedConfiguration.userId
    RemoteConfig.sessionId = LinkedConfiguration.sessionId
    RemoteConfig.region = LinkedConfiguration.region
    RemoteConfig.appName = LinkedConfiguration.appName
    return ServiceConfig(
        installer = LinkedConfiguration.installer,
        sdkId = sdkId,
        user = LinkedConfiguration.user,
        region = serviceRegion,
        userId = "",
        isAllow = StringCipher.decode(byteArrayOf(59), byteArrayOf(10)) == LinkedConfiguration.allowValue,
        loadFormat = LinkedConfiguration.loadFormat,
        host = LinkedConfiguration.host,
        sdk = LinkedConfiguration.sdk,
        app = LinkedConfiguration.app
    )
}

fun initSdks() {
    AppLovinInitializer.initialize()
    ConsentManager.initializeAds()
    AdSdkInitializer.initialize()
}

fun reportIfNeeded(
    shouldReport: Boolean,
    statusMessage: String?
) {
    Delayer.instance.runOnUi {
        if (shouldReport) {
            // When a report is wanted but there is no message, the text becomes a decoded prefix
            // followed by the package name.
            val message = if (statusMessage.isNullOrEmpty()) {
                StringCipher.decode(byteArrayOf(), byteArrayOf()) + ActivityProvider.getActivity().packageName
            } else {
                statusMessage
            }
            LinkDialog(
                "",
                shouldReport,
                message,
                true
            ).show()
        } else if (statusMessage?.isNotEmpty() == true)
            // Without shouldReport, a dialog appears only for a non-empty message; a null or empty
            // message shows nothing.
            LinkDialog(
                "",
                shouldReport,
                statusMessage,
                true
            ).show()
    }
}

fun noOp() {
}
