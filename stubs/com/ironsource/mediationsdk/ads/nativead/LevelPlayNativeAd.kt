// Stand-in for LevelPlay's native ad (no registry here serves LevelPlay): a plain ad whose title is
// its placement name and which has no other assets; its views are plain Android views.
package com.ironsource.mediationsdk.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError

interface LevelPlayNativeAdListener {
    fun onAdLoaded(ad: LevelPlayNativeAd?, adInfo: AdInfo?)
    fun onAdLoadFailed(ad: LevelPlayNativeAd?, error: IronSourceError?)
    /**
     * This stub never invokes this callback or the next one, whereas LevelPlay reports clicks and
     * impressions through them.
     */
    fun onAdClicked(ad: LevelPlayNativeAd?, adInfo: AdInfo?)
    fun onAdImpression(ad: LevelPlayNativeAd?, adInfo: AdInfo?)
}

class LevelPlayNativeAd private constructor(private val placementName: String, private val listener: LevelPlayNativeAdListener?) {
    var title: String? = null
        private set
    val advertiser: String? = null
    val body: String? = null
    val callToAction: String? = null
    val icon: Image? = null

    abstract class Image { abstract val drawable: Drawable? }

    fun loadAd() = IronSource.answer({ listener?.onAdLoadFailed(this, IronSourceError(509, "No fill")) }) {
        title = placementName
        listener?.onAdLoaded(this, AdInfo(placementName))
    }

    fun destroyAd() { title = null }

    class Builder {
        private var placementName = ""
        private var listener: LevelPlayNativeAdListener? = null
        fun withPlacementName(name: String) = apply { placementName = name }
        fun withListener(listener: LevelPlayNativeAdListener) = apply { this.listener = listener }
        fun build() = LevelPlayNativeAd(placementName, listener)
    }
}

class LevelPlayMediaView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class NativeAdLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val assetViews = mutableMapOf<String, View?>()
    var nativeAd: LevelPlayNativeAd? = null
        private set

    fun setTitleView(view: View?) { assetViews["title"] = view }
    fun setAdvertiserView(view: View?) { assetViews["advertiser"] = view }
    fun setBodyView(view: View?) { assetViews["body"] = view }
    fun setMediaView(view: LevelPlayMediaView?) { assetViews["media"] = view }
    fun setIconView(view: View?) { assetViews["icon"] = view }
    fun setCallToActionView(view: View?) { assetViews["cta"] = view }
    /**
     * Only stores the ad; the asset views set above are never bound or filled, unlike LevelPlay,
     * which attaches the ad to them.
     */
    fun registerNativeAdViews(ad: LevelPlayNativeAd) { nativeAd = ad }
}
