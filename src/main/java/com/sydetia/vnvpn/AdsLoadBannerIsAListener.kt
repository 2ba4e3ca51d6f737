/*
 * Stores or discards a LevelPlay banner view for slot A in Ads, using the same flags as the AdMob
 * banner listeners.
 */
package com.sydetia.vnvpn

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import kotlinx.coroutines.launch

/**
 * LevelPlay banner listener that stores a loaded banner and cleans up a failed one; other events
 * do nothing.
 */
class AdsLoadBannerIsAListener(private val adView: LevelPlayBannerAdView) : LevelPlayBannerAdViewListener {

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        // Success publishes the view and clears both the loading state and the loadBannerIsA flag
        // at once.
        Ads._bannerIsA.value = adView
        Ads._bannerIsALoading.value = false
        Ads.loadBannerIsA = false
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // After a failure, loadBannerIsA stays true for 60 seconds, and only the loading state
        // clears now.
        Ads.scope.launch {
            resetLoadBannerIsAAfterLoad()
        }

        // Unlike the AdMob banner listeners, failure here calls no other loader.
        adView.destroy()
        Ads._bannerIsA.value = null
        Ads._bannerIsALoading.value = false

    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdLeftApplication(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
    }
}
