// Stand-in for AdMob's app-open ad (no registry here serves AdMob); loads answer as Ads.kt says.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class AppOpenAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    /**
     * Shows nothing; dismissal is posted at once, not when a user closes the ad.
     */
    fun show(activity: Activity) = present()

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(appOpenAd: AppOpenAd) {}
        open fun onAdFailedToLoad(error: LoadAdError) {}
    }

    companion object {
        @JvmStatic fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            MobileAds.answer(callback::onAdFailedToLoad) { callback.onAdLoaded(AppOpenAd(adUnitId)) }
    }
}
