/*
 * Mirrors the interstitial A callback for slot B: on dismissal or failure to show it clears
 * isAdsShowing and _interB, runs onDismiss, then reloads.
 */
package com.sydetia.vnvpn

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class InterBFullScreenCallback (private val activity: Activity, private val onDismiss: () -> Unit) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        Ads.isAdsShowing = false
        Ads._interB.value = null
        Utils.savePrefs(activity, "DATA-APPOPEN", "0")
        // onDismiss runs before loadInterB is called, so the caller continues before any new load
        // begins.
        onDismiss()
        Ads.loadInterB(activity)
    }


    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        Ads.isAdsShowing = false
        Ads._interB.value = null
        Utils.savePrefs(activity, "DATA-APPOPEN", "0")
        onDismiss()
        Ads.loadInterB(activity)
    }
}
