/*
 * AdMob AdListener for native slot A that handles only load failure. It empties _nativeA, ends the
 * loading state, keeps loadNativeA set for sixty seconds, and then falls back to loadNativeIs.
 */
package com.sydetia.vnvpn

import android.app.Activity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

class AdsLoadNativeAAdLoaderListener(
    private val activity: Activity
): AdListener() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        // Clear the loading flag after a minute so another load may start
        Ads.scope.launch {
            delay(60.seconds)
            Ads.loadNativeA = false
        }
        Ads._nativeA.value = null
        Ads._nativeALoading.value = false
        Ads.loadNativeIs(activity)
    }
}
