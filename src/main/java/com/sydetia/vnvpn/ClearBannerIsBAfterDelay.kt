/*
 * Suspends sixty seconds, then clears the loadBannerIsB flag in Ads.
 */
package com.sydetia.vnvpn

import kotlinx.coroutines.delay

suspend fun clearBannerIsBAfterDelay() {
    delay(60_000)
    Ads.loadBannerIsB = false
}
