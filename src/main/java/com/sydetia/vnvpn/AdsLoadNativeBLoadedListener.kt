package com.sydetia.vnvpn

import com.google.android.gms.ads.nativead.NativeAd

class AdsLoadNativeBLoadedListener : NativeAd.OnNativeAdLoadedListener {
    /**
     * Stores the loaded native ad B, which the screens show.
     */
    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        Ads._nativeB.value = nativeAd
        Ads._nativeBLoading.value = false
        Ads.loadNativeB = false
    }

}
