/*
 * Tracks one LevelPlay rewarded ad through its life and keeps the shared Ads state in step. The
 * listener holds the ad it was registered on and stores that instance when loading succeeds. A
 * load failure clears the slot and releases the loading flag a minute later. Close and display
 * failure clear the showing flag and slot, run the pending dismiss callback once, and start the
 * next load, with the DATA-SHOWADMOB preference choosing which loader runs.
 */
package com.sydetia.vnvpn

import android.app.Activity
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RewardedIsListener(
    private val activity: Activity,
    private val rewardedAd: LevelPlayRewardedAd
) : LevelPlayRewardedAdListener {

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        // The ad comes from the constructor, since this callback only passes adInfo.
        Ads._rewardedIs.value = rewardedAd
        Ads.loadRewardedIs = false
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {

        Ads.scope.launch {
            delay(60_000)
            Ads.loadRewardedIs = false

        }
        Ads._rewardedIs.value = null

        // Nếu admob off -> retry, nếu on -> fallback admob
        if (Utils.loadPrefs(activity, "DATA-SHOWADMOB") == "1") {
            Ads.loadRewarded(activity)
        } else {
            Ads.loadRewardedIs(activity)
        }
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        // Ads đã show rồi
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        Ads.isAdsShowing = false
        Ads._rewardedIs.value = null
        Utils.savePrefs(activity, "DATA-APPOPEN", "0")
        Ads.onRewardedDismiss?.invoke()
        // Nulled after the call so the dismiss callback fires at most once per registration.
        Ads.onRewardedDismiss = null
        if (Utils.loadPrefs(activity, "DATA-SHOWADMOB") == "1") {
            Ads.loadRewarded(activity)
        } else {
            Ads.loadRewardedIs(activity)
        }
    }

    override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
        Ads.onRewardedEarned?.invoke()
        // Cleared the same way, so a reward is granted once per callback that was set.
        Ads.onRewardedEarned = null
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        Ads.isAdsShowing = false
        Ads._rewardedIs.value = null
        Utils.savePrefs(activity, "DATA-APPOPEN", "0")
        Ads.onRewardedDismiss?.invoke()
        Ads.onRewardedDismiss = null
        if (Utils.loadPrefs(activity, "DATA-SHOWADMOB") == "1") {
            Ads.loadRewarded(activity)
        } else {
            Ads.loadRewardedIs(activity)
        }
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {

    }
}
