/*
 * Waits sixty seconds in the caller's coroutine, then resets Ads.loadBannerIsB.
 */
package com.sydetia.vnvpn

import kotlinx.coroutines.delay

suspend fun clearBannerIsBAfterLoad() {
    delay(60_000)
    Ads.loadBannerIsB = false
}
