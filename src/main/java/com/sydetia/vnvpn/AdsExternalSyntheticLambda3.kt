package com.sydetia.vnvpn

import com.google.android.gms.ads.nativead.NativeAd

class AdsExternalSyntheticLambda3 : NativeAd.OnNativeAdLoadedListener {
    /**
     * Ignores the loaded native ad; it is neither stored nor shown.
     */
    override fun onNativeAdLoaded(nativeAd: com.google.android.gms.ads.nativead.NativeAd) {
    }

}
