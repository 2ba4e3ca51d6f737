/*
 * Records a banner AdView's load result for slot B in Ads, and on failure may call
 * Ads.loadBannerIsB, depending on a stored preference.
 */
package com.sydetia.vnvpn

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import kotlinx.coroutines.launch

class AdsLoadBannerBListener(private val adView: AdView, private val activity: Activity) : AdListener(){
    override fun onAdLoaded() {
        Ads._bannerB.value = adView
        Ads._bannerBLoading.value = false
        Ads.loadBannerB = false
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Unlike success, a failure leaves loadBannerB true and clears it only after 60 seconds.
        Ads.scope.launch {
            resetLoadBannerBAfterLoad()
        }

        adView.destroy()
        Ads._bannerB.value = null
        Ads._bannerBLoading.value = false
        if(Utils.loadPrefs(activity,"DATA-SHOWIRONSOURCE") == "1"){
            Ads.loadBannerIsB(activity)
        }

    }
}
