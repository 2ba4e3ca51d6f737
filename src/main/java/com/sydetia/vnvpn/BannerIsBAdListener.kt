/*
 * Mirrors one LevelPlay banner view's load outcome into Ads. On success the view is published in
 * Ads._bannerIsB and both loading flags are cleared. On failure the view is destroyed and
 * unpublished, and loadBannerIsB is cleared only after 60 seconds.
 */
package com.sydetia.vnvpn

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BannerIsBAdListener(private val adView: LevelPlayBannerAdView) : LevelPlayBannerAdViewListener {

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        Ads._bannerIsB.value = adView
        Ads._bannerIsBLoading.value = false
        Ads.loadBannerIsB = false
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // Launched on Ads.scope, so the view is torn down at once and the wait happens apart from
        // this callback.
        Ads.scope.launch {
            delay(60_000)
            Ads.loadBannerIsB = false
        }
        adView.destroy()
        Ads._bannerIsB.value = null
        Ads._bannerIsBLoading.value = false
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
    }

    override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdLeftApplication(adInfo: LevelPlayAdInfo) {
    }

}
