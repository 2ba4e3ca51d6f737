/*
 * Suspends for 60 seconds, then sets the shared Ads.showInterA flag true.
 */
package com.sydetia.vnvpn

import kotlinx.coroutines.delay

suspend fun showInterAAfterDelay() {
    delay(60_000)
    Ads.showInterA.value = true
}
