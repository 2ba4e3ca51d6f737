/*
 * Ends an app-open ad: dismissal and failure to show run the same steps. Both clear the shared Ads
 * state, run onDismiss, then load a replacement.
 */
package com.sydetia.vnvpn

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class AppOpenFullScreenCallback (private val activity: Activity, private val onDismiss: () -> Unit) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        Ads.isAdsShowing = false
        Ads._appOpen.value = null
        Utils.savePrefs(activity, "DATA-APPOPEN", "0")
        onDismiss()
        // Reloading comes last, after the slot was nulled, since a shown ad cannot be reused.
        Ads.loadAppOpen(activity)
    }


    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        Ads.isAdsShowing = false
        Ads._appOpen.value = null
        Utils.savePrefs(activity, "DATA-APPOPEN", "0")
        onDismiss()
        Ads.loadAppOpen(activity)
    }
}
