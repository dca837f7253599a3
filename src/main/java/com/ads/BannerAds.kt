/*
 * Builds one AppLovin MAX banner view per request, stores it in the request's viewState, and lets
 * callers attach, detach or destroy that stored view. showBanner must run first, because
 * attachBanner, hideBanner and destroyBanner read the view back from viewState and do nothing
 * unless it holds a MaxAdView. The pixel size is computed once for the process and shared by every
 * request. Revenue callbacks are forwarded with the request to AdEventReporter.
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

class BannerAds {

    companion object {
        private val logger = Logger(BannerAds::class)

        /**
         * Evaluated once, on first access, using whichever activity is current at that moment.
         * Phones get 320x50 dp and tablets 728x90 dp, each converted to pixels.
         */
        private val bannerSizeLazy = lazy {
            if (!AppLovinSdkUtils.isTablet(ActivityHolder.currentActivity)) {
                Pair(AppLovinSdkUtils.dpToPx(ActivityHolder.appContext, 320), AppLovinSdkUtils.dpToPx(ActivityHolder.appContext, 50))
            } else {
                Pair(AppLovinSdkUtils.dpToPx(ActivityHolder.appContext, 728), AppLovinSdkUtils.dpToPx(ActivityHolder.appContext, 90))
            }
        }

        private val size: Pair<Int, Int>
            get() = bannerSizeLazy.value

        val bannerSize: Pair<Int, Int>
            get() = size

        private fun onRevenue(request: BannerRequest, ad: MaxAd) {
            AdEventReporter.report(request, AdEventData(ad.networkName, ad.networkPlacement, ad.revenue, ad.revenuePrecision))
        }
    }

    val unionId: String
        get() = SdkState.session.adBannerUnionId

    fun showBanner(request: BannerRequest, customData: String) {
        // With no unit id, nothing is created and viewState keeps its previous value.
        if (unionId.isEmpty()) return
        val adView = MaxAdView(unionId, ActivityHolder.currentActivity)
        val height = size.second
        // The width fills the parent and the height is the banner height in pixels; for example,
        // 50 dp at a density of 2 gives 100 px.
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        // Any other position keeps the default gravity.
        when (request.options.position) {
            AdLayoutSpec.Position.TopCenter -> params.gravity = Gravity.TOP
            AdLayoutSpec.Position.BottomCenter -> params.gravity = Gravity.BOTTOM
            else -> {}
        }
        if (request.options.color != null) {
            // Any exception from setting the colour is swallowed, so a bad colour never stops the
            // banner from loading.
            kotlin.runCatching { adView.setBackgroundColor(request.options.color!!) }
        }
        adView.layoutParams = params
        // The view is stored but not added to any layout; attachBanner does that later.
        request.viewState.value = adView
        adView.setCustomData(customData)

        adView.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd?) {
                logger.debug { "onAdLoaded - " + request.options.pname + ',' + unionId }
            }

            override fun onAdDisplayed(ad: MaxAd?) {}
            override fun onAdHidden(ad: MaxAd?) {}

            override fun onAdClicked(ad: MaxAd?) {
                logger.debug { "onAdClicked - " + request.options.pname + ',' + unionId }
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                logger.debug { "onAdLoadFailed - " + request.options.pname + ',' + unionId + ", code=" + error?.code + ",msg=" + error?.message }
            }

            override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                logger.debug { "onAdDisplayFailed - " + request.options.pname + ',' + unionId + ", code=" + error?.code + ",msg=" + error?.message }
            }

            override fun onAdExpanded(ad: MaxAd?) {
                logger.debug { "onAdExpanded - " + request.options.pname + ',' + unionId }
            }

            override fun onAdCollapsed(ad: MaxAd?) {
                logger.debug { "onAdCollapsed - " + request.options.pname + ',' + unionId }
            }
        })
        // Each paid impression reports the network, placement, revenue and precision for this
        // request.
        adView.setRevenueListener { ad -> onRevenue(request, ad) }
        adView.startAutoRefresh()
        adView.loadAd()
    }

    fun hideBanner(request: BannerRequest) {
        // The view stays in viewState, so the same view can be attached again after hiding.
        val adView = request.viewState.value ?: return
        if (adView !is MaxAdView) return
        val viewParent = adView.parent as? ViewGroup
        viewParent?.removeView(adView)
    }

    fun attachBanner(request: BannerRequest) {
        logger.debug { "showBanner unionId:$unionId" }
        val adView = request.viewState.value ?: return
        // The activity must be non-null. Adding a view that already has a parent throws, so
        // hideBanner must run before attaching again.
        if (adView !is MaxAdView) return
        (ActivityHolder.currentActivity!!.window.decorView.rootView as ViewGroup).addView(adView)
    }

    /**
     * Detaches the view like hiding, then destroys it, which stops its refresh.
     */
    fun destroyBanner(request: BannerRequest) {
        // Hiding first removes the view from the hierarchy. viewState still references the
        // destroyed view afterwards.
        hideBanner(request)
        (request.viewState.value as? MaxAdView)?.destroy()
    }

    val network: String
        get() = "max"
}
