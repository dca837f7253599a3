/*
 * Process-wide holder of the ads, logging and identity settings. Its volatile fields make values
 * written at startup visible on other threads. loadFromBundle fills them from a manifest meta-data
 * Bundle, and loadAppInfo then overwrites several of them with LinkedConfiguration values, so
 * readers see the final values only after both steps. loadFromBundle never sets testMode,
 * crashReportingEnabled or trackingEnabled, so they stay false unless assigned elsewhere.
 */
package com.ads

import android.os.Bundle
import io.github.aakira.napier.Napier

object RemoteConfig {

    @Volatile
    var adsEnabled: Boolean = false

    @Volatile
    var loggingEnabled: Boolean = false

    @Volatile
    var testMode: Boolean = false

    @Volatile
    var crashReportingEnabled: Boolean = false

    @Volatile
    var trackingEnabled: Boolean = false

    @Volatile
    var baseUrl: String = ""

    @Volatile
    var appName: String = ""

    @Volatile
    var appVersion: String = ""

    @Volatile
    var buildType: String = ""

    @Volatile
    var deviceId: String = ""

    @Volatile
    var installSource: String = ""

    @Volatile
    var region: String = ""

    @Volatile
    var userId: String = ""

    @Volatile
    var sessionId: String = ""

    @Volatile
    var configVersion: String = ""

    // Reads the settings from the application's manifest meta-data.
    fun loadFromBundle(bundle: Bundle) {
        // loggingEnabled is true only when the meta-data string equals the decoded constant; any
        // other value gives false.
        loggingEnabled = StringCipher.decode(byteArrayOf(59), byteArrayOf(10)) ==
            bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        // Each string field takes whatever getStringParam returns for its key, with no further
        // checks.
        configVersion = bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        adsEnabled = StringCipher.decode(byteArrayOf(), byteArrayOf()) ==
            bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        baseUrl = bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        userId = bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        sessionId = bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        region = bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        appName = bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        buildType = bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        appVersion = bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        installSource = bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        deviceId = bundle.getStringParam(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        // Logs the final adsEnabled value at info level once all fields are set.
        Napier.i {
            StringCipher.decode(byteArrayOf(), byteArrayOf()) + adsEnabled
        }
    }
}
