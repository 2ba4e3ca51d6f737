package com.sydetia.vnvpn

import kotlinx.coroutines.delay

// Reset loadBannerIsA về lại false sau 60 giây
suspend fun resetLoadBannerIsAAfterDelay() {
    // Does the same as resetLoadBannerIsAAfterLoad; cancellation here keeps the flag true.
    delay(60000)
    Ads.loadBannerIsA = false
}
