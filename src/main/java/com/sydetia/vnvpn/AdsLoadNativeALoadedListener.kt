package com.sydetia.vnvpn

import com.google.android.gms.ads.nativead.NativeAd

class AdsLoadNativeALoadedListener : NativeAd.OnNativeAdLoadedListener {
    /**
     * Stores the loaded native ad A, which the screens show.
     */
    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        Ads._nativeA.value = nativeAd
        Ads._nativeALoading.value = false
        Ads.loadNativeA = false
    }

}
