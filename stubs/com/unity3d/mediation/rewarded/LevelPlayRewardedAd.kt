// Stand-in for LevelPlay's rewarded ad (no registry here serves LevelPlay): loads answer as
// IronSource.kt says; a show reports displayed, rewarded, then closed.
package com.unity3d.mediation.rewarded

import android.app.Activity
import com.ironsource.mediationsdk.IronSource
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

class LevelPlayReward(val name: String, val amount: Int)

interface LevelPlayRewardedAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
    fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo)
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo)
}

class LevelPlayRewardedAd(val adUnitId: String) {
    private var listener: LevelPlayRewardedAdListener? = null
    private var ready = false

    fun setListener(listener: LevelPlayRewardedAdListener) { this.listener = listener }

    fun loadAd() = IronSource.answer({ listener?.onAdLoadFailed(LevelPlayAdError(adUnitId, 509, "No fill")) }) {
        ready = true
        listener?.onAdLoaded(LevelPlayAdInfo(adUnitId))
    }

    fun isAdReady() = ready

    fun showAd(activity: Activity) {
        ready = false
        val info = LevelPlayAdInfo(adUnitId)
        listener?.onAdDisplayed(info)
        listener?.onAdRewarded(LevelPlayReward(adUnitId, 1), info)
        IronSource.later { listener?.onAdClosed(info) }
    }
}
