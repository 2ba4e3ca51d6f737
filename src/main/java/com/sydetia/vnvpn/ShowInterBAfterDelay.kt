/*
 * Suspends for 60 seconds, then sets the shared Ads.showInterB flag true.
 */
package com.sydetia.vnvpn

import kotlinx.coroutines.delay

suspend fun showInterBAfterDelay() {
    delay(60_000)
    Ads.showInterB.value = true
}
