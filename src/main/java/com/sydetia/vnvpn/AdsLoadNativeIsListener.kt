package com.sydetia.vnvpn

import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * LevelPlay native listener. Only a load and a load failure do anything; the other callbacks are
 * empty.
 */
class AdsLoadNativeIsListener : LevelPlayNativeAdListener {
    override fun onAdLoaded(
        ad: LevelPlayNativeAd?,
        adInfo: AdInfo?
    ) {
        Ads._nativeIs.value = ad
        Ads._nativeIsLoading.value = false
        Ads.loadNativeIs = false
    }

    override fun onAdLoadFailed(
        ad: LevelPlayNativeAd?,
        error: IronSourceError?
    ) {
        // Clear the loading flag after a minute so another load may start
        Ads.scope.launch {
            delay(60.seconds)
            Ads.loadNativeIs = false
        }
        // Destroy the failed ad before dropping its reference. The ad may be null, and then
        // nothing is destroyed.
        ad?.destroyAd()
        Ads._nativeIs.value = null
        Ads._nativeIsLoading.value = false
    }

    override fun onAdClicked(
        ad: LevelPlayNativeAd?,
        adInfo: AdInfo?
    ) {
    }

    override fun onAdImpression(
        ad: LevelPlayNativeAd?,
        adInfo: AdInfo?
    ) {
    }
}
