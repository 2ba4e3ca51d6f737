// Stand-in for LevelPlay's ad info and error types and the base of its interstitial and rewarded ads
// (no registry here serves LevelPlay).
package com.unity3d.mediation

import com.ironsource.mediationsdk.IronSource

class LevelPlayAdInfo(val adUnitId: String)

class LevelPlayAdError(val adUnitId: String, val errorCode: Int, val errorMessage: String)

/** The callbacks that the interstitial and rewarded listeners share. */
interface LevelPlayFullScreenAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo)
}

/** An interstitial or rewarded ad: loads answer as IronSource.kt says; a show reports displayed, then closed. */
abstract class LevelPlayFullScreenAd<L : LevelPlayFullScreenAdListener>(val adUnitId: String) {
    private var listener: L? = null
    private var ready = false

    fun setListener(listener: L) { this.listener = listener }

    fun loadAd() = IronSource.answer({ listener?.onAdLoadFailed(LevelPlayAdError(adUnitId, 509, "No fill")) }) {
        ready = true
        listener?.onAdLoaded(LevelPlayAdInfo(adUnitId))
    }

    fun isAdReady() = ready

    protected fun present(onShown: L.(LevelPlayAdInfo) -> Unit = {}) {
        ready = false
        val info = LevelPlayAdInfo(adUnitId)
        listener?.onAdDisplayed(info)
        listener?.onShown(info)
        IronSource.later { listener?.onAdClosed(info) }
    }
}
