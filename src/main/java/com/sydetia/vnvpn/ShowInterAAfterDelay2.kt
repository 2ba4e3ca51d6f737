package com.sydetia.vnvpn

import kotlinx.coroutines.delay

/**
 * Waits 60 seconds, then sets showInterA; cancellation during the wait skips it.
 */
suspend fun showInterAAfterDelay2() {
    delay(60_000)
    Ads.showInterA.value = true
}
