/*
 * Receives the result of a Google Mobile Ads interstitial load for slot A. A loaded ad is stored
 * in Ads._interA. On failure the slot is emptied and the code falls back to Ads.loadInterIsA.
 */
package com.sydetia.vnvpn

import android.app.Activity

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InterALoadCallback(private val activity: Activity) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: InterstitialAd) {
        Ads._interA.value = ad
        Ads.loadInterA = false
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Runs on Ads.scope, so the fallback load below starts at once instead of after the
        // minute.
        Ads.scope.launch {
            delay(60_000) // 60 giây
            Ads.loadInterA = false
        }
        Ads._interA.value = null
        Ads.loadInterIsA(activity)
    }

}
