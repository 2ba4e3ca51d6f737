// Stand-in for the tun-to-SOCKS bridge (native code that no registry serves). It moves no packets:
// start accepts an "fd://N" tun and a "socks5://host:port" proxy and keeps them while running.
package com.sydetia.t2s

object T2s {
    /** The running bridge's tun, proxy, mtu and rates, null while stopped. */
    var running: List<Any>? = null
        private set

    @JvmStatic fun start(tunName: String, tunProxy: String, mtu: Long, upRate: Long, downRate: Long): Boolean {
        if (!Regex("fd://\\d+").matches(tunName) || !Regex("socks5://[^:/]+:\\d+").matches(tunProxy)) return false
        running = listOf(tunName, tunProxy, mtu, upRate, downRate)
        return true
    }

    @JvmStatic fun stop() { running = null }
}
