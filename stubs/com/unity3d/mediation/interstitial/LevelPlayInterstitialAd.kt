// Stand-in for LevelPlay's interstitial ad (no registry here serves LevelPlay): loads answer as
// IronSource.kt says; a show reports displayed, then closed.
package com.unity3d.mediation.interstitial

import android.app.Activity
import com.ironsource.mediationsdk.IronSource
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo)
}

class LevelPlayInterstitialAd(val adUnitId: String) {
    private var listener: LevelPlayInterstitialAdListener? = null
    private var ready = false

    fun setListener(listener: LevelPlayInterstitialAdListener) { this.listener = listener }

    fun loadAd() = IronSource.answer({ listener?.onAdLoadFailed(LevelPlayAdError(adUnitId, 509, "No fill")) }) {
        ready = true
        listener?.onAdLoaded(LevelPlayAdInfo(adUnitId))
    }

    fun isAdReady() = ready

    fun showAd(activity: Activity) {
        ready = false
        val info = LevelPlayAdInfo(adUnitId)
        listener?.onAdDisplayed(info)
        IronSource.later { listener?.onAdClosed(info) }
    }
}
