/*
 * Ends interstitial A: dismissal and failure to show both clear the shared flag and slot, reset
 * the DATA-APPOPEN preference, run onDismiss, then reload.
 */
package com.sydetia.vnvpn

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class InterAFullScreenCallback (private val activity: Activity, private val onDismiss: () -> Unit) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        Ads.isAdsShowing = false
        Ads._interA.value = null
        // This writes the same DATA-APPOPEN key as the app-open callback, not a separate key.
        Utils.savePrefs(activity, "DATA-APPOPEN", "0")
        onDismiss()
        Ads.loadInterA(activity)
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        Ads.isAdsShowing = false
        Ads._interA.value = null
        Utils.savePrefs(activity, "DATA-APPOPEN", "0")
        onDismiss()
        Ads.loadInterA(activity)
    }
}
