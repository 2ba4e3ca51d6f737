// Stand-in for the LevelPlay (IronSource) SDK's entry point, which no registry here serves. Loads of
// every LevelPlay stand-in answer on the main thread: a plain ad whose texts come from the request,
// or a failure when a test sets IronSource.failLoads.
package com.ironsource.mediationsdk

import android.content.Context
import android.os.Handler
import android.os.Looper

object IronSource {
    /** Set by a test to make every following load fail. */
    @JvmStatic var failLoads = false

    @JvmStatic fun init(context: Context, appKey: String) {}

    internal fun answer(onFailure: () -> Unit, onSuccess: () -> Unit) {
        Handler(Looper.getMainLooper()).post { if (failLoads) onFailure() else onSuccess() }
    }

    internal fun later(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }
}
