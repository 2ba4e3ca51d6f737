package com.sydetia.vnvpn

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * AdMob native B listener. A failure only clears state and starts no fallback load.
 */
class AdsLoadNativeBAdLoaderListener : AdListener() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        // Clear the loading flag after a minute so another load may start
        Ads.scope.launch {
            delay(60.seconds)
            Ads.loadNativeB = false
        }
        Ads._nativeB.value = null
        // Loading ends now, though loadNativeB is reset a minute later.
        Ads._nativeBLoading.value = false
    }
}
