package com.ads

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxRewardedAd
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sdkserver.SdkServer
import java.util.concurrent.TimeUnit

// The ad calls of Sdk, through the video and banner handlers to the ad networks' stand-ins (the manifest's MAX and
// AdMob units) and back. The SDK starts once (the bus is one per process): its start starts the ad networks and
// registers the handlers, then init.
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val server = SdkServer.get()
    private lateinit var activity: Activity
    private val replies = mutableListOf<Pair<Int, String?>>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ErrorReporter.setActivityAndInit(activity)
        SdkState.hostName.value = server.host()
        if (!started) {
            started = true
            // The manifest's settings, but no login at start: ads need init only.
            val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!
            info.metaData = Bundle(info.metaData).apply { putString("Brandon_AUTO_START", "0") }
            ActivityCallbacks.onCreate(activity)
            Sdk.init("1.0") { _, _, _ -> }
            run()
        }
    }

    private val reply: (Int, String, String?) -> Unit = { ret, _, data -> replies += ret to data }

    // Runs the main looper for [seconds], 0.1 s a step, letting the stand-in server answer.
    private fun run(seconds: Int = 2) = repeat(maxOf(1, seconds * 10)) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }

    // The /flowsdk/ad reports of [event] that the server has received, once there are [n] (posts are sent in the background).
    private fun adReports(event: String, n: Int): List<JSONObject> {
        repeat(100) {
            val reports = server.receivedAt("/flowsdk/ad").filter { it.fields["event"] == event }
            if (reports.size >= n) return reports.map { JSONObject(it.fields["data"]!!) }
            run(0)
            Thread.sleep(50)
        }
        throw AssertionError("no $n $event reports")
    }

    @Test
    fun rewardedVideoRewardsOnlyAWatchedAd() {
        val rewarded = CounterHub.INSTANCE.getRewardedCount()
        Sdk.rewardAdShow("p1", reply)
        run()
        assertEquals(listOf(1 to ""), replies)
        assertEquals(rewarded + 1, CounterHub.INSTANCE.getRewardedCount())
        assertEquals("p1", adReports("play", 1).last().getString("pname"))
        // The network's paid revenue of the shown ad (the stand-in's ad carries 0) is reported.
        assertEquals(0.0, adReports("revenue", 1).last().getDouble("revenue"), 0.0)

        // Closed before the reward: no reward, and the next show loads another ad.
        MaxRewardedAd.rewardOnShow = false
        try {
            Sdk.rewardAdShow("p2", reply)
            run()
        } finally {
            MaxRewardedAd.rewardOnShow = true
        }
        assertEquals(0 to "", replies.last())
        assertEquals(rewarded + 1, CounterHub.INSTANCE.getRewardedCount())
    }

    @Test
    fun videoPreloadsThenShows() {
        Sdk.rewardAdPreload(reply)
        run()
        assertEquals(listOf(1 to "reward-unit"), replies)
        Sdk.fullVideoAdPreload()
        run()
        Sdk.fullVideoAdShow("level", reply)
        run()
        assertEquals(1 to "", replies.last())
    }

    @Test
    fun appOpenShowsItsAdAndAStopEndsAShowStillLoading() {
        Sdk.appOpenAdLoad()
        run()
        Sdk.appOpenAdStart(reply)
        run()
        assertEquals(listOf(1 to ""), replies)

        // Stopped while its ad loads: the show ends with AdAppOpenStop and the ad, once loaded, is not shown.
        Sdk.appOpenAdStart(reply)
        Sdk.appOpenAdStop()
        run()
        assertEquals(listOf(1 to "", 0 to ""), replies)
        assertEquals(1, adReports("open_stop", 1).size)
    }

    @Test
    fun bannerAttachesAndHidesByPlacement() {
        val root = ActivityHolder.currentActivity!!.window.decorView.rootView as ViewGroup
        fun banners() = (0 until root.childCount).count { root.getChildAt(it) is MaxAdView }
        Sdk.bannerAdInit("home")
        Sdk.bannerAdShow("home")
        run(1)
        assertEquals(1, banners())
        // The game lays out around the banner with its height.
        val banner = (0 until root.childCount).map { root.getChildAt(it) }.first { it is MaxAdView }
        assertEquals(Sdk.bannerAdFitHeightPx(), banner.layoutParams.height)
        Sdk.bannerAdShow(emptyList())
        run(1)
        assertEquals(0, banners())

        // A new layout for the hidden banner destroys it and makes a new one.
        Sdk.bannerAdInit("home", AdLayoutSpec.Position.TopCenter)
        Sdk.bannerAdShow("home")
        run(1)
        assertTrue((banner as MaxAdView).isDestroyed)
        assertEquals(1, banners())
    }

    // A network that fails to load is reported with its failures in a row; the next network's ad is shown.
    @Test
    fun guardShowsTheNextNetworkWhenOneFailsToLoad() {
        class Network(val fails: Boolean) : AdPlatform {
            override val unionId = if (fails) "bad-unit" else "good-unit"
            override val providerName = if (fails) "bad" else "good"
            override fun isInitialized() = true
            override fun load(vad: AdHolder) =
                if (fails) vad.sendEvent(VideoEventType.VideoPlatformLoadError, Exception("no fill"))
                else vad.sendEvent(VideoEventType.VideoPlatformLoad, true)

            override fun show(vad: AdHolder) {
                vad.sendEvent(VideoEventType.VideoPlatformShow, AdEventData(providerName, unionId))
                vad.sendEvent(VideoEventType.VideoPlatformClose, null)
            }
        }
        val events = mutableListOf<Pair<VideoEventType, Any?>>()
        val holder = object : AdHolder(0) {
            private val info = AdUnitInfo("guard", "6", "")
            override fun getAdInfo() = info
            override fun sendEvent(event: VideoEventType, data: Any?) {
                events += event to data
            }
        }
        val manager = GuardAdManager("6", listOf(GuardAdManager.LoadRequest(Network(true), 1000), GuardAdManager.LoadRequest(Network(false), 1000)))
        manager.load(holder)
        run(1)
        manager.show(holder)
        run(1)
        assertEquals(listOf(VideoEventType.VideoPlatformLoad, VideoEventType.VideoPlatformShow, VideoEventType.VideoPlatformClose), events.map { it.first })
        assertEquals("good", (events[1].second as AdEventData).platform)
        // The close loaded both again: the failing network is now at its second failure.
        assertEquals(listOf(1, 2), adReports("error", 2).filter { it.getString("adtype") == "6" }.map { it.getInt("count") }.sorted())

        // With no network left loading, the holder is told the load failed.
        val alone = GuardAdManager("3", listOf(GuardAdManager.LoadRequest(Network(true), 1000)))
        alone.load(holder)
        run(1)
        assertEquals(VideoEventType.VideoPlatformLoadError, events.last().first)
    }

    companion object {
        private var started = false
    }
}
