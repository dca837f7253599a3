/*
 * fields drops every null value, so a report without revenue carries only network and placement.
 */
package com.ads

/**
 * Sends ad events to the SDK server's tracker path /flowsdk/ad as
 * {union, code, event, data: {adtype, ...}}: the ad union, the unit id, the event name and its data.
 */
object AdEventReporter {
    private const val PATH = "/flowsdk/ad"

    fun report(event: String, info: AdUnitInfo, data: Map<String, Any?>) {
        // adtype goes in first, so a data key with the same name would replace it.
        send(info.platformName, info.unionId, event, mapOf("adtype" to info.adType) + data)
    }

    // A click on a shown ad.
    fun reportStart(info: AdUnitInfo, data: AdEventData) = report("click", info, fields(data))

    // The revenue of a shown ad.
    fun reportEnd(info: AdUnitInfo, data: AdEventData) = report("revenue", info, fields(data))

    // The revenue of an impression whose show is not tracked.
    fun reportImpression(info: AdUnitInfo, data: AdEventData) = reportEnd(info, data)

    // The revenue of a banner.
    fun report(banner: BannerRequest, data: AdEventData) {
        // A banner report names its placement (pname) where a unit report names the ad type.
        send(banner.platform, banner.unionId, "revenue", mapOf("pname" to banner.options.pname) + fields(data))
    }

    private fun fields(data: AdEventData): Map<String, Any?> = mapOf(
        "network" to data.platform,
        "placement" to data.unionId,
        "revenue" to data.cost,
        "precision" to data.accuracyType,
        "currency" to data.currencyCode,
    ).filterValues { it != null }

    private fun send(platform: String, unionId: String, event: String, data: Map<String, Any?>) {
        // The union is the platform name itself, because getUnionIdOf returns it unchanged. code
        // is the unit or banner id.
        SdkState.tracker.sendPathEvent(
            PATH,
            mapOf("union" to AdSession.getUnionIdOf(platform), "code" to unionId, "event" to event, "data" to data),
        )
    }
}
