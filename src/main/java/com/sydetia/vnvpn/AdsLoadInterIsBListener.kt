/*
 * Listens to a LevelPlay interstitial and keeps the shared Ads state in step with it. A loaded ad
 * is published through Ads._interIsB. A close, a display failure or a load failure clears that
 * value and starts the next load. The pref "DATA-SHOWADMOB" chooses that load: "1" calls
 * loadInterB, anything else calls loadInterIsB.
 */
package com.sydetia.vnvpn

import android.app.Activity

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

class AdsLoadInterIsBListener(
    private val activity: Activity,
    private val interstitialAd: LevelPlayInterstitialAd
) : LevelPlayInterstitialAdListener {
    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        Ads.isAdsShowing = false
        Ads._interIsB.value = null
        Utils.savePrefs(activity,"DATA-APPOPEN","0")
        Ads.onInterBDismiss?.invoke()
        // Nulling right after invoking makes the dismiss callback run once per shown ad, so a
        // later close cannot replay it.
        Ads.onInterBDismiss = null
        // If the pref is missing or holds "0", the comparison fails and another LevelPlay load is
        // started.
        if (Utils.loadPrefs(activity,"DATA-SHOWADMOB")=="1") {
            Ads.loadInterB(activity)
        } else {
            Ads.loadInterIsB(activity)
        }
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // Clear the loading flag after a minute so another load may start
        Ads.scope.launch {
            delay(60.seconds)
            Ads.loadInterIsB = false
        }
        // The ad slot is emptied at once, while the loadInterIsB flag stays set until the delayed
        // reset.
        Ads._interIsB.value = null
        if (Utils.loadPrefs(activity,"DATA-SHOWADMOB")=="1") {
            Ads.loadInterB(activity)
        } else {
            Ads.loadInterIsB(activity)
        }
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        Ads._interIsB.value = interstitialAd
        // Clearing the flag immediately on success, instead of after a delay, lets a new load
        // start as soon as this ad is used.
        Ads.loadInterIsB = false
    }

    /**
     * Repeats onAdClosed so that callers waiting on the dismiss callback are released even when
     * the ad never shows.
     */
    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        Ads.isAdsShowing = false
        Ads._interIsB.value = null
        Utils.savePrefs(activity,"DATA-APPOPEN","0")
        Ads.onInterBDismiss?.invoke()
        Ads.onInterBDismiss = null
        if (Utils.loadPrefs(activity,"DATA-SHOWADMOB")=="1") {
            Ads.loadInterB(activity)
        } else {
            Ads.loadInterIsB(activity)
        }
    }
}
