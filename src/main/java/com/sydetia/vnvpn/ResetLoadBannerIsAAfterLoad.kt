/*
 * Suspends 60 seconds, then clears Ads.loadBannerIsA after a failed LevelPlay banner load.
 */
package com.sydetia.vnvpn

import kotlinx.coroutines.delay

suspend fun resetLoadBannerIsAAfterLoad() {
    delay(60000)
    Ads.loadBannerIsA = false
}
