/*
 * Holds the app's identifiers and ad unit ids, and at construction decodes the caret-separated
 * appParam1 into a channel list, a region and two flags. The channel list sits in an atomic
 * reference, so setChannels can replace it while other threads read it through getChannelList.
 * validate checks only appId and signKey.
 */
package com.ads

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class AppConfig(
    val appId: String,
    val signKey: String,
    appParam1: String,
    val afDevKey: String,
    val afAppleId: String,
    val autoStart: Boolean,
    val adBannerUnionId: String,
    val adAppOpenUnionId: String,
    val adRewardUnionId: String,
    val adInterUnionId: String,
    val adAdmobRewardUnionId: String,
    val adAdmobInterUnionId: String
) {
    val channels: AtomicRef<List<String>>
    val region: String
    val trackingEnabled: Boolean
    val verbose: Boolean

    init {
        // appParam1 is '^'-separated: [1] channel list, [2] region, [3] and [4] flags
        var channelList: List<String> = listOf("guest")
        // Segment 0 is never read. For example, "x^a,device^eu^0^1" gives channels from
        // "a,device", region "eu", tracking off because the value is exactly "0", and verbose on
        // because the value is exactly "1".
        val segments = appParam1.split('^')
        if (segments.size >= 2) {
            parse(segments[1]).takeIf { it.isNotEmpty() }?.let {
                channelList = it
            }
        }
        val region = if (segments.size >= 3 && segments[2].isNotEmpty()) segments[2].trim() else "us"
        val trackingEnabled = if (segments.size >= 4 && segments[3].isNotEmpty()) "0" != segments[3] else true
        val verbose = if (segments.size >= 5 && segments[4].isNotEmpty() && "1" == segments[4]) true else false

        this.channels = atomic(channelList)
        this.region = region
        this.trackingEnabled = trackingEnabled
        this.verbose = verbose
    }

    fun getChannelList(): List<String> {
        return channels.value
    }

    fun setChannels(value: List<String>) {
        channels.value = value
    }

    fun validate() {
        if (appId.isBlank() || signKey.isBlank()) {
            throw Exception("sdk appConfig invalid")
        }
    }

    companion object ChannelParser {
        /**
         * Keeps first-seen order without duplicates, and both "device" and "guest" become "guest".
         * For example, " guest, device ,,a" gives ["guest","a"] if Channel.parse("a") is non-null,
         * and ["guest"] otherwise.
         */
        fun parse(s: String): List<String> {
            if (s.isEmpty()) {
                return emptyList()
            }
            val linkedHashSet = LinkedHashSet<String>()
            for (it in s.split(',')) {
                val next = it.trim()
                if (next.isEmpty()) {
                    continue
                } else if ("device" == next || "guest" == next) {
                    linkedHashSet.add("guest")
                } else {
                    if (Channel.parse(next) != null) {
                        linkedHashSet.add(next)
                    }
                }
            }
            return linkedHashSet.toList()
        }
    }
}
