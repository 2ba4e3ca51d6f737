// Stand-in for the V2Ray core library (native code that no registry serves). It does not move
// traffic: a controller parses its config as JSON (an invalid config throws from startLoop), then
// reports startup to its handler; stopLoop reports shutdown.
package com.sydetia.libv2ray

import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(status: Long, msg: String?): Long
}

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    /** The config of the running loop, null while stopped. */
    var config: JSONObject? = null
        private set

    fun startLoop(configContent: String, tunFd: Int) {
        config = JSONObject(configContent)
        handler.startup()
    }

    fun stopLoop() {
        if (config == null) return
        config = null
        handler.shutdown()
    }
}

object Libv2ray {
    /** The real core reads its geo files from assetPath; this stand-in has none to read. */
    @JvmStatic fun initCoreEnv(assetPath: String, xudpBaseKey: String) {}

    @JvmStatic fun newCoreController(handler: CoreCallbackHandler) = CoreController(handler)
}
