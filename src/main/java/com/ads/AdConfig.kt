/*
 * loadMetaData overwrites every field from the manifest bundle. A flag is on only when its value
 * prints exactly as "1", and a missing key gives false or "".
 */
package com.ads

import android.os.Bundle

/**
 * Ad settings, read from the manifest's meta-data by readAppConfig. An id pair is written
 * "unitId^placementId".
 */
object AdConfig {
    var enabled = false
    var admobEnabled = false
    var ironSourceAppKey = ""
    var rewardIds = "" to ""
    var interstitialIds = "" to ""
    var remoteConfigGetter: ((String) -> String)? = null

    fun loadMetaData(meta: Bundle) {
        enabled = meta.get("Brandon_AD_ENABLED")?.toString() == "1"
        admobEnabled = meta.get("Brandon_ADMOB_ENABLED")?.toString() == "1"
        ironSourceAppKey = meta.get("Brandon_IRONSOURCE_APP_KEY")?.toString() ?: ""
        rewardIds = idPair(meta.get("Brandon_MTG_REWARD_IDS"))
        interstitialIds = idPair(meta.get("Brandon_MTG_INTER_IDS"))
    }

    private fun idPair(value: Any?): Pair<String, String> {
        // Example: "u1^p1" gives ("u1","p1"), "u1" gives ("u1",""), a missing key gives ("",""),
        // and any part after a second caret is ignored.
        val parts = value?.toString()?.split('^') ?: emptyList()
        return (parts.getOrNull(0) ?: "") to (parts.getOrNull(1) ?: "")
    }
}
