/*
 * Receives the result of a Google Mobile Ads interstitial load for slot B. A loaded ad is stored
 * in Ads._interB. On failure the slot is emptied and the code falls back to Ads.loadInterIsB.
 */
package com.sydetia.vnvpn

import android.app.Activity

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InterBLoadCallback(private val activity: Activity) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: InterstitialAd) {
        Ads._interB.value = ad
        Ads.loadInterB = false
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Runs on Ads.scope, so the fallback load below starts at once instead of after the
        // minute.
        Ads.scope.launch {
            delay(60_000)
            Ads.loadInterB = false
        }
        Ads._interB.value = null
        Ads.loadInterIsB(activity)
    }

}
