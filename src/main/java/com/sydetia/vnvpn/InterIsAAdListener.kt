/*
 * Tracks one LevelPlay interstitial and mirrors its state into Ads. A loaded ad is published in
 * Ads._interIsA, and a failed load empties it and starts another load. A close and a failed
 * display share one path: end the showing state, reset DATA-APPOPEN, run onInterADismiss once,
 * then queue the next load.
 */
package com.sydetia.vnvpn

import android.app.Activity

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InterIsAAdListener(private val activity: Activity, private val interstitialAd: LevelPlayInterstitialAd) : LevelPlayInterstitialAdListener {

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        Ads._interIsA.value = interstitialAd
        Ads.loadInterIsA = false
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        Ads.scope.launch {
            delay(60_000)
            Ads.loadInterIsA = false
        }
        Ads._interIsA.value = null
        // When DATA-SHOWADMOB is "1" a failed load moves on to loadRewardedInter; any other value
        // retries loadInterIsA.
        if (Utils.loadPrefs(activity, "DATA-SHOWADMOB") == "1") {
            Ads.loadRewardedInter(activity)
        } else {
            Ads.loadInterIsA(activity)
        }
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        Ads.isAdsShowing = false
        Ads._interIsA.value = null
        Utils.savePrefs(activity, "DATA-APPOPEN", "0")
        // The callback is cleared right after it runs, so a later close or failure cannot fire it
        // a second time.
        Ads.onInterADismiss?.invoke()
        Ads.onInterADismiss = null
        if (Utils.loadPrefs(activity, "DATA-SHOWADMOB") == "1") {
            Ads.loadInterA(activity)
        } else {
            Ads.loadInterIsA(activity)
        }
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        Ads.isAdsShowing = false
        Ads._interIsA.value = null
        Utils.savePrefs(activity, "DATA-APPOPEN", "0")
        Ads.onInterADismiss?.invoke()
        Ads.onInterADismiss = null
        // After a close the next ad comes from loadInterA when DATA-SHOWADMOB is "1" and from
        // loadInterIsA otherwise, not from loadRewardedInter as after a failed load.
        if (Utils.loadPrefs(activity, "DATA-SHOWADMOB") == "1") {
            Ads.loadInterA(activity)
        } else {
            Ads.loadInterIsA(activity)
        }
    }

}
