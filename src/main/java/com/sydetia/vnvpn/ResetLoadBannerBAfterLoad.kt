/*
 * Suspends 60 seconds, then clears Ads.loadBannerB after a failed banner B load.
 */
package com.sydetia.vnvpn

import kotlinx.coroutines.delay

suspend fun resetLoadBannerBAfterLoad() {
    delay(60000)
    Ads.loadBannerB = false
}
