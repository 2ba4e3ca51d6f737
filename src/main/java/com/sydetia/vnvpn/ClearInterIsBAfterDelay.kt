/*
 * Suspends for one minute, then sets Ads.loadInterIsB back to false.
 */
package com.sydetia.vnvpn

import kotlinx.coroutines.delay

suspend fun clearInterIsBAfterDelay() {
    delay(60_000) // 1 phút
    Ads.loadInterIsB = false
}
