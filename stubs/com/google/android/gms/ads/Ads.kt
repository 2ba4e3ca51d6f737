// Stand-in for Google's AdMob SDK (com.google.android.gms.ads), which no registry here serves.
// Only the members VN VPN calls. A load answers on the main thread with a plain ad whose texts
// come from the request's ad unit id, or with a failure when a test sets MobileAds.failLoads;
// a full-screen show reports shown, then dismissed.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView

object MobileAds {
    /** Set by a test to make every following load fail. */
    @JvmStatic var failLoads = false

    @JvmStatic fun initialize(context: Context) {}

    internal fun answer(onFailure: (LoadAdError) -> Unit, onSuccess: () -> Unit) {
        Handler(Looper.getMainLooper()).post { if (failLoads) onFailure(LoadAdError(3, "No fill")) else onSuccess() }
    }
}

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

/** Base of the full-screen ads: show reports shown, then dismissed, on the main thread. */
abstract class FullScreenAd(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    protected fun present(onShown: () -> Unit = {}) {
        val callback = fullScreenContentCallback
        callback?.onAdShowedFullScreenContent()
        onShown()
        Handler(Looper.getMainLooper()).post { callback?.onAdDismissedFullScreenContent() }
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object { @JvmField val BANNER = AdSize(320, 50) }
}

/** A banner: a plain view that shows its ad unit id once loaded. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) { adSize = size }

    fun loadAd(request: AdRequest) {
        MobileAds.answer({ adListener?.onAdFailedToLoad(it) }) {
            removeAllViews()
            addView(TextView(context).apply { text = adUnitId })
            adListener?.onAdLoaded()
        }
    }

    fun destroy() = removeAllViews()
}


fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

/** Loads one native ad; success goes to the native listener, failure to the AdListener. */
class AdLoader private constructor(
    private val adUnitId: String,
    private val onLoaded: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    fun loadAd(request: AdRequest) = MobileAds.answer({ adListener?.onAdFailedToLoad(it) }) {
        onLoaded?.onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd(adUnitId))
        adListener?.onAdLoaded()
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var onLoaded: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null
        fun forNativeAd(listener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener) = apply { onLoaded = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun build() = AdLoader(adUnitId, onLoaded, adListener)
    }
}
