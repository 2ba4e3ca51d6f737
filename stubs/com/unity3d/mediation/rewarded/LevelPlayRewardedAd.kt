// Stand-in for LevelPlay's rewarded ad (no registry here serves LevelPlay): loads answer as
// IronSource.kt says; a show reports displayed, rewarded, then closed.
package com.unity3d.mediation.rewarded

import android.app.Activity
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayFullScreenAd
import com.unity3d.mediation.LevelPlayFullScreenAdListener

class LevelPlayReward(val name: String, val amount: Int)

interface LevelPlayRewardedAdListener : LevelPlayFullScreenAdListener {
    fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo)
}

class LevelPlayRewardedAd(adUnitId: String) : LevelPlayFullScreenAd<LevelPlayRewardedAdListener>(adUnitId) {
    fun showAd(activity: Activity) = present { onAdRewarded(LevelPlayReward(adUnitId, 1), it) }
}
