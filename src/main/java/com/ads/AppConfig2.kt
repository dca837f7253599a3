/*
 * privacyUrl and userAgreementUrl are built once from websiteUrl's first value. Assigning
 * websiteUrl later leaves them unchanged unless they are assigned too.
 */
package com.ads

/**
 * The SDK's plain settings. websiteUrl is the SDK server's host (the stand-in on this machine,
 * stubs/sdkserver) until Remote Config's api_url replaces it; privacyUrl and userAgreementUrl are
 * the SDK site's pages; sdkName names the native library that NativeBridge loads.
 */
object AppConfig2 {
    var websiteUrl = "localhost:18443"
    var privacyUrl = "https://$websiteUrl/privacy.html"
    var userAgreementUrl = "https://$websiteUrl/agreement.html"
    var sdkName = "sdknative"
    var secretKey = ""
    var channel = ""
}
