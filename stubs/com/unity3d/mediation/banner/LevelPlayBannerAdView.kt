// Stand-in for LevelPlay's banner view (no registry here serves LevelPlay): a plain view that shows
// its ad unit id once loaded; loads answer as IronSource.kt says.
package com.unity3d.mediation.banner

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.ironsource.mediationsdk.IronSource
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

interface LevelPlayBannerAdViewListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdCollapsed(adInfo: LevelPlayAdInfo)
    fun onAdLeftApplication(adInfo: LevelPlayAdInfo)
    fun onAdExpanded(adInfo: LevelPlayAdInfo)
}

class LevelPlayBannerAdView(context: Context, val adUnitId: String) : FrameLayout(context) {
    private var listener: LevelPlayBannerAdViewListener? = null

    fun setBannerListener(listener: LevelPlayBannerAdViewListener) { this.listener = listener }

    /**
     * Reports only loaded or load-failed; onAdDisplayed and the other callbacks are never called,
     * unlike LevelPlay's banner.
     */
    fun loadAd() = IronSource.answer({ listener?.onAdLoadFailed(LevelPlayAdError(adUnitId, 509, "No fill")) }) {
        removeAllViews()
        addView(TextView(context).apply { text = adUnitId })
        listener?.onAdLoaded(LevelPlayAdInfo(adUnitId))
    }

    fun destroy() = removeAllViews()
}
