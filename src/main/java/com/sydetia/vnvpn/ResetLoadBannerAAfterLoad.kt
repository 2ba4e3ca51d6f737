/*
 * Suspends 60 seconds, then clears Ads.loadBannerA after a failed banner A load.
 */
package com.sydetia.vnvpn

import kotlinx.coroutines.delay

suspend fun resetLoadBannerAAfterLoad() {
    delay(60000)
    Ads.loadBannerA = false
}
