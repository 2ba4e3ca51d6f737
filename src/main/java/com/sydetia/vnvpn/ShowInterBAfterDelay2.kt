package com.sydetia.vnvpn

import kotlinx.coroutines.delay

/**
 * Waits 60 seconds, then sets showInterB; cancellation during the wait skips it.
 */
suspend fun showInterBAfterDelay2() {
    delay(60_000)
    Ads.showInterB.value = true
}
