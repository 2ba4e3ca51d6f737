/*
 * Receives the result of a rewarded interstitial load. Success stores the ad and clears the
 * loading flag; failure clears the slot, falls back to loading interstitial A, and releases the
 * flag later.
 */
package com.sydetia.vnvpn

import android.app.Activity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RewardedInterLoadCallback(private val activity: Activity) : RewardedInterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        Ads._rewardedInter.value = ad
        Ads.loadRewardedInter = false
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Allow another load attempt after one minute
        Ads.scope.launch {
            // launch returns at once, so the lines below run before the minute passes.
            delay(60_000)
            Ads.loadRewardedInter = false

        }
        Ads._rewardedInter.value = null
        Ads.loadInterA(activity)
    }
}
