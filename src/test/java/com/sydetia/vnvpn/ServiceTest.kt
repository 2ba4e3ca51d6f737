/*
 * Starts the VPN service with connect intents carrying settings as extras, then inspects what it
 * built. This covers the builder calls the shadow records, the core's JSON config, and the
 * argument list T2s.running holds for the tun bridge. Unset extras get defaults, and each test
 * waits in real time for the bridge to run before reading a snapshot. A disconnect within a test
 * waits until the bridge is gone and the service has stopped itself.
 */
package com.sydetia.vnvpn

import android.content.Intent
import com.sydetia.t2s.T2s
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The config, routes, DNS and app filters the service builds from the extras. */
class ServiceTest : AppTest() {
    /**
     * A snapshot of one connection: the builder calls at that moment, the core config, and the
     * bridge's arguments, which the tests read by position.
     */
    private class Tunnel(val calls: List<String>, val config: JSONObject, val bridge: List<Any>) {
        /**
         * The routing rules as one JSON string, so tests can look for a rule by its text.
         */
        val rules get() = config.getJSONObject("routing").getJSONArray("rules").toString()
    }

    /** Starts the service as the dashboard does, with the defaults of unset settings and [extras]. */
    private fun connect(vararg extras: Pair<String, String>): Tunnel {
        // startService only queues the intent, and waitFor hands it to the service through
        // Host.deliverServices on each pass.
        start(*extras)
        Screens.waitFor("the tunnel") { T2s.running != null }
        // toList copies the shared list, so calls made later leave this tunnel's record unchanged.
        return Tunnel(ShadowVpnBuilder.calls.toList(), Host.core()!!.config!!, T2s.running!!)
    }

    private fun start(vararg extras: Pair<String, String>) {
        // The default config is read from the stub answer's DATA-V2RAYDFCFG field and saved before
        // the service starts.
        Utils.savePrefs(app, "DATA-V2RAYDFCFG", JSONObject(File("stubs/backend.json").readText()).getString("DATA-V2RAYDFCFG"))
        val intent = Intent(app, V2RayVpnService::class.java).setAction("com.sydetia.v2ray.connect")
        // In defaults + extras the later pair wins. An extra such as EXTRA-REMOTEDNS to direct
        // replaces the proxy default, and extras not in the map are added.
        val defaults = mapOf("EXTRA-ENDPOINT" to "sg1.vnvpn.example:443", "EXTRA-UUID" to "u-1", "EXTRA-SPEED" to "5", "EXTRA-CLOUDFLARE" to "0", "EXTRA-IPV4ONLY" to "false",
            "EXTRA-IPV6ONLY" to "false", "EXTRA-BYPASSPRI" to "false", "EXTRA-APPFILTER" to "false", "EXTRA-REMOTEDNS" to "proxy", "EXTRA-DNSV4A" to "8.8.8.8")
        (defaults + extras).forEach { (name, value) -> intent.putExtra(name, value) }
        app.startService(intent)
    }

    private fun disconnect() {
        app.startService(Intent(app, V2RayVpnService::class.java).setAction("DISCONNECT"))
        // The teardown counts as done only when the bridge has stopped and the service has called
        // stopSelf.
        Screens.waitFor("the teardown") { T2s.running == null && org.robolectric.Shadows.shadowOf(Host.service!!.get()).isStoppedBySelf }
    }

    @Test
    fun byDefaultAllIpv4GoesThroughTheTunAndDnsThroughTheProxy() {
        val tunnel = connect()
        // The exact order is one IPv4 address, the DNS server, one default route, then establish;
        // no app is allowed or disallowed.
        assertEquals(listOf("address 26.26.26.26/32", "dns 8.8.8.8", "route 0.0.0.0/0", "establish"), tunnel.calls)
        val port = tunnel.config.getJSONArray("inbounds").getJSONObject(0).getInt("port")
        // The local inbound listens on a port from this range, and the bridge's second argument
        // points at that port.
        assertTrue(port in 60000..65535)
        assertEquals("socks5://127.0.0.1:$port", tunnel.bridge[1])
        // The first argument passes the tun's descriptor by number, taken from the pipe the shadow
        // builder hands out.
        assertTrue(Regex("fd://\\d+").matches(tunnel.bridge[0].toString()))
        // The third argument is the MTU: 1500 unless EXTRA-CUSTOMMTU sets one, as the next test
        // shows with 1400.
        assertEquals(listOf(1500L, 5_000_000L, 5_000_000L), tunnel.bridge.drop(2))
        assertTrue(tunnel.rules.contains("\"ip\":[\"8.8.8.8\",\"1.1.1.1\",\"2001:4860:4860::8888\",\"2606:4700:4700::1111\"],\"outboundTag\":\"proxy\""))
        // Sniffing stays off by default; the IPv4-only test sees it on.
        assertFalse(tunnel.config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getBoolean("enabled"))
    }

    @Test
    fun bypassingPrivateRoutesOnlyTheListedRangesAndCustomMtuReachesTheBridge() {
        val tunnel = connect("EXTRA-BYPASSPRI" to "true", "EXTRA-BYPASSPRILIST" to "10.1.0.0/16; bad;192.168.5.0/24;1.2.3.0/x", "EXTRA-CUSTOMMTU" to "1400")
        assertEquals(listOf("route 10.1.0.0/16", "route 192.168.5.0/24"), tunnel.calls.filter { it.startsWith("route") })
        assertEquals(1400L, tunnel.bridge[2])
    }

    @Test
    fun bypassingTheLanExcludesThePrivateBlocks() {
        val tunnel = connect("EXTRA-BYPASSLAN" to "true")
        // The three private blocks are excluded while the default route stays.
        assertEquals(listOf("exclude 10.0.0.0/8", "exclude 172.16.0.0/12", "exclude 192.168.0.0/16"), tunnel.calls.filter { it.startsWith("exclude") })
        assertTrue("route 0.0.0.0/0" in tunnel.calls)
    }

    @Test
    fun ipv6OnlyWithDualStackBuildsOnlyTheIpv6Side() {
        val tunnel = connect("EXTRA-IPV6ONLY" to "true", "EXTRA-DUALSTACK" to "IPv6", "EXTRA-DNSV6A" to "2001:4860:4860::8888", "EXTRA-REMOTEDNS" to "direct")
        // No IPv4 address or route is asked for, and the DNS server comes before the address.
        assertEquals(listOf("dns 2001:4860:4860::8888", "address fc00::/128", "route ::/0", "establish"), tunnel.calls)
        // The IPv4 range still appears in the core config, though the tun is given no IPv4
        // address.
        assertTrue(tunnel.config.toString().contains("26.26.26.0"))
        assertTrue(tunnel.rules.contains("\"outboundTag\":\"direct\""))
    }

    @Test
    fun ipv4OnlyWithDirectDnsSniffsAndResolvesIpv4() {
        val tunnel = connect("EXTRA-IPV4ONLY" to "true", "EXTRA-REMOTEDNS" to "direct", "EXTRA-CLOUDFLARE" to "2")
        val config = tunnel.config.toString()
        // The core resolves IPv4 only; fc00:: still appears in the config, and the IPv6 DNS server
        // is left out.
        assertTrue(config.contains("\"domainStrategy\":\"UseIPv4\"") && config.contains("fc00::") && !config.contains("2001:4860"))
        assertTrue(tunnel.config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getBoolean("enabled"))
    }

    @Test
    fun cloudflareWithProxyDnsLeavesTheRemoteDnsRuleOut() {
        // With EXTRA-CLOUDFLARE 2 and proxy DNS, no rule names 8.8.8.8.
        assertFalse(connect("EXTRA-CLOUDFLARE" to "2").rules.contains("8.8.8.8"))
    }

    @Test
    fun appFiltersKeepCheckedAppsOutOrRouteOnlyTheDefaultsLessThem() {
        val excluded = connect("EXTRA-BLAPPFILTER" to "com.a\u2022com.b")
        // Every checked package is disallowed, in list order.
        assertEquals(listOf("disallow com.a", "disallow com.b"), excluded.calls.filter { "allow" in it })
        disconnect()
        ShadowVpnBuilder.calls.clear()
        val included = connect("EXTRA-APPFILTER" to "true", "EXTRA-DFAPPFILTER" to "com.x\u2022com.y\u2022com.a", "EXTRA-BLAPPFILTER" to "com.a")
        // Only the defaults less the checked com.a are allowed, after an allow call with a null
        // name. The filter would also catch disallow entries, and there are none.
        assertEquals(listOf("allow null", "allow com.x", "allow com.y"), included.calls.filter { "allow" in it })
    }

    @Test
    fun aConnectThatCancelsAWaitingTeardownLeavesTheVpnStoppable() {
        val old = connect().bridge
        // Every IO thread is busy, so the teardown waits to run when the connect cancels it.
        val threads = maxOf(64, Runtime.getRuntime().availableProcessors())
        // Dispatchers.IO runs at most max(64, cores) tasks at once, so this many blocking jobs
        // fill it until release.
        val busy = CountDownLatch(threads)
        val release = CountDownLatch(1)
        repeat(threads) { CoroutineScope(Dispatchers.IO).launch { busy.countDown(); release.await() } }
        busy.await(5, TimeUnit.SECONDS)
        // The disconnect and the new connect are queued back to back, and deliverServices runs
        // both on the one service before any IO thread is free.
        app.startService(Intent(app, V2RayVpnService::class.java).setAction("DISCONNECT"))
        start()
        Host.deliverServices()
        release.countDown()
        // Identity, not equality, tells the new bridge from the old one.
        Screens.waitFor("the new tunnel") { T2s.running.let { it != null && it !== old } }
        // This final disconnect must still complete, proving the service can be stopped.
        disconnect()
    }
}
