// Stand-in for LevelPlay's interstitial ad (no registry here serves LevelPlay): loads answer as
// IronSource.kt says; a show reports displayed, then closed.
package com.unity3d.mediation.interstitial

import android.app.Activity
import com.unity3d.mediation.LevelPlayFullScreenAd
import com.unity3d.mediation.LevelPlayFullScreenAdListener

interface LevelPlayInterstitialAdListener : LevelPlayFullScreenAdListener

class LevelPlayInterstitialAd(adUnitId: String) : LevelPlayFullScreenAd<LevelPlayInterstitialAdListener>(adUnitId) {
    fun showAd(activity: Activity) = present()
}
