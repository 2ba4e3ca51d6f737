package com.sydetia.vnvpn

import android.app.Activity

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * AdMob rewarded load callback. A loaded ad is stored, and a failure falls back to a LevelPlay
 * rewarded load.
 */
class AdsLoadRewardedListener(
    private val activity: Activity
): RewardedAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedAd?) {
        Ads._rewarded.value = ad
        Ads.loadRewarded = false
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Clear the loading flag after a minute so another load may start
        Ads.scope.launch {
            delay(60.seconds)
            Ads.loadRewarded = false
        }
        Ads._rewarded.value = null
        Ads.loadRewardedIs(activity)
    }
}
