/*
 * Handles app-open ad load results by storing the ad in Ads and clearing the Ads.loadAppOpen flag.
 */
package com.sydetia.vnvpn

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AdsLoadAppOpenListener : AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(appOpenAd: AppOpenAd) {
        Ads._appOpen.value = appOpenAd
        Ads.loadAppOpen = false
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        Ads.scope.launch {
            // After a failure, loadAppOpen stays true for 60 seconds, while the ad is nulled at
            // once.
            delay(60000)
            Ads.loadAppOpen = false
        }
    Ads._appOpen.value = null
    }

}
