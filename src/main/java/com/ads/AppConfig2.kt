package com.ads

/**
 * The SDK's plain settings. websiteUrl is the SDK server's host until Remote Config's api_url
 * replaces it; sdkName names the native library that NativeBridge loads.
 */
object AppConfig2 {
    var websiteUrl = ""
    var privacyUrl = ""
    var userAgreementUrl = ""
    var sdkName = "sdknative"
    var secretKey = ""
    var channel = ""
}
