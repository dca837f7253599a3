/*
 * Shows AppLovin MAX banner ads as views placed over the current activity. load builds a MaxAdView
 * sized for phone or tablet, applies gravity and an optional background colour from the session
 * config, and keeps the view in session.pending. It then registers listener and revenue hooks and
 * starts loading with auto refresh. show adds that pending view to the activity's root view, and
 * hide or dispose detach it from its parent, so session.pending is the state these steps share and
 * load must run before show.
 */
package com.ads

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils

class AppLovinBanner : ViewBinder {
    override fun hide(session: AdSession) {
        dispose(session)
    }

    override fun load(session: AdSession, instance: String) {
        val name = getName()
        // An empty ad unit name ends the call before any view exists, so session.pending keeps its
        // earlier value.
        if (name.isEmpty()) {
            return
        }
        val activity = ActivityProvider.getActivity()
        val view = MaxAdView(name, activity)
        // Only the height from getSize is used, because the width always matches the parent; for
        // example, a phone gets 50 dp in pixels.
        val heightPx = getSize().second
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx)
        // Gravity values other than BOTTOM and TOP keep the FrameLayout default.
        when (session.config.gravity) {
            AdConfig.Gravity.BOTTOM -> layoutParams.gravity = Gravity.BOTTOM
            AdConfig.Gravity.TOP -> layoutParams.gravity = Gravity.TOP
            else -> {}
        }
        // Any throwable raised while applying the colour is swallowed, so a bad colour value
        // cannot stop the banner from loading.
        try {
            session.config.backgroundColor?.let {
                view.setBackgroundColor(it)
            }
        } catch (_: Throwable) {
        }
        view.layoutParams = layoutParams
        // The view is stored before loadAd so that show and dispose can find it while the first
        // load is still running.
        session.pending.value = view
        // The caller's instance string travels as custom data with this view's ad requests.
        view.setCustomData(instance)
        view.setListener(AdListener(session, this))
        view.setRevenueListener { ad ->
            onRevenuePaid(session, this, ad)
        }
        view.startAutoRefresh()
        view.loadAd()
    }

    /**
     * Presents a MaxAd as AdInfo. price multiplies revenue by 1000, so a revenue of 0.0025 reports
     * 2.5, and creativeId carries the revenue precision value.
     */
    inner class AdRevenue(
        private val ad: MaxAd,
    ) : AdInfo {
        private val label: String = StringDecoder.decode(byteArrayOf(), byteArrayOf())

        override val format: String
            get() = status
        override val price: Double
            get() = ad.revenue * 1000
        override val requestId: String
            get() = getName()
        override val networkName: String
            get() = ad.networkName
        override val creativeId: String
            get() = ad.revenuePrecision
        override val sessionId: String?
            get() = label
        override val placement: String
            get() = ad.networkPlacement
    }

    override fun show(session: AdSession) {
        scope.launch { "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${getName()}" }
        // Attach the banner to the activity's root view
        (session.pending.value as? MaxAdView)?.let { ad ->
            val content =
                ActivityProvider.getActivity().window.decorView.rootView as ViewGroup
            // The layout params set in load (full width, fixed height and gravity) decide where
            // the banner sits inside the root view.
            content.addView(ad)
        }
    }

    override fun getName(): String = StringDecoder.decode(byteArrayOf(), byteArrayOf())

    override val status: String get() = AppGraph.getSettings().source


    /**
     * Only a MaxAdView is detached, and only when its parent is a ViewGroup. The view itself stays
     * in session.pending.
     */
    override fun dispose(session: AdSession) {
        val view = session.pending.value
        if (view is MaxAdView) {
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }

    /**
     * Returns the width and height in pixels, which is 320x50 dp on phones and 728x90 dp on
     * tablets. For example, at density 2.0 a phone gets 640 to 100.
     */
    override fun getSize(): Pair<Int, Int> {
        val isTabletDevice = AppLovinSdkUtils.isTablet(ActivityProvider.getActivity())
        return if (!isTabletDevice) {
            AppLovinSdkUtils.dpToPx(ActivityProvider.getAppContext(), 320) to AppLovinSdkUtils.dpToPx(
                ActivityProvider.getAppContext(), 50
            )
        } else {
            AppLovinSdkUtils.dpToPx(ActivityProvider.getAppContext(), 728) to AppLovinSdkUtils.dpToPx(
                ActivityProvider.getAppContext(), 90
            )
        }
    }

    /**
     * Every handled event gives the class logger a lambda that builds a message from the session's
     * config id and the banner name, and failures add the error code and message. The hidden and
     * displayed events are ignored.
     */
    class AdListener(
        private val session: AdSession,
        private val banner: AppLovinBanner,
    ) : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            scope.launch { "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${session.getConfigId()},${banner.getName()}" }
        }

        override fun onAdClicked(ad: MaxAd) {
            scope.launch { "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${session.getConfigId()},${banner.getName()}" }
        }

        override fun onAdCollapsed(ad: MaxAd) {
            scope.launch { "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${session.getConfigId()},${banner.getName()}" }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError?) {
            scope.launch { "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${session.getConfigId()},${banner.getName()}${StringDecoder.decode(byteArrayOf(), byteArrayOf(10))}${error?.code}${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${error?.message}" }
        }

        override fun onAdExpanded(ad: MaxAd) {
            scope.launch { "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${session.getConfigId()},${banner.getName()}" }
        }

        override fun onAdHidden(ad: MaxAd) {
        }

        override fun onAdDisplayed(ad: MaxAd) {
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            scope.launch { "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${session.getConfigId()},${banner.getName()}${StringDecoder.decode(byteArrayOf(), byteArrayOf(10))}${error?.code}${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${error?.message}" }
        }
    }

    companion object {
        private val scope = Logger(AppLovinBanner::class)

        /**
         * Wraps the MaxAd in the package-level com.ads.AdRevenue, not the inner AdRevenue class
         * above, and logs it with the session's config id.
         */
        private fun onRevenuePaid(
            session: AdSession, banner: AppLovinBanner, ad: MaxAd,
        ) {
            AdEventLogger
                .logRevenue(session, com.ads.AdRevenue(ad), session.getConfigId())
        }

        /**
         * Kotlin's lazy is synchronized by default, so the shared banner is created once, on first
         * access.
         */
        private val instanceLazy: Lazy<AppLovinBanner> = lazy {
            AppLovinBanner()
        }

        val instance get() = instanceLazy.value
    }
}
