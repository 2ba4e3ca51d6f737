/*
 * Covers the servers screen. Custom servers are added through a form and appended after the stub
 * servers, and each one is pinged in real time against loopback ports that are open or closed. The
 * country filter's choice limits the list and is saved under FILTER-CC, and the chosen server's
 * endpoint reaches the core config when connecting. A custom server without endpoint and UUID is
 * refused.
 */
package com.sydetia.vnvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket

/** The server list with custom servers, pings and the country filter. */
class ServersTest : AppTest() {
    private fun addCustom(activity: ActivityMain, hostname: String, endpoint: String) {
        Screens.click(activity, "Custom")
        Screens.type(activity, "Hostname", hostname)
        Screens.type(activity, "Endpoint (host:port)", endpoint)
        Screens.type(activity, "UUID", "u-$hostname")
        Screens.type(activity, "Country code", "VN")
        Screens.click(activity, "Add server")
    }

    @Test
    fun customServersJoinTheListAndTheFilterLimitsItToChosenCountries() {
        val activity = dashboard()
        // One loopback socket stays open so its port accepts connections. The other is bound and
        // closed at once, leaving a port nothing listens on.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { open ->
            val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).run { close(); localPort }
            Screens.click(activity, "Servers")
            addCustom(activity, "Home", "127.0.0.1:${open.localPort}")
            addCustom(activity, "Gone", "127.0.0.1:$closed")
            // Pings run in real time, so this polls until four rows read Unreachable and at least
            // one row shows a time.
            Screens.waitFor("the pings") { Screens.texts(activity).count { it == "Unreachable" } == 4 && Screens.texts(activity).any { it.endsWith(" ms") } }
        }
        val texts = Screens.texts(activity)
        // The stub servers come first, then the custom ones in the order they were added.
        assertEquals(listOf("Singapore 1", "Singapore 2", "Japan 1", "Home", "Gone"), texts.filter { it in setOf("Singapore 1", "Singapore 2", "Japan 1", "Home", "Gone") })
        // The text right after Home is its ping, which must have at least three digits before ms,
        // e.g. 120 ms.
        assertTrue("the reachable one has a time", texts[texts.indexOf("Home") + 1].matches(Regex("\\d{3,} ms")))

        Screens.click(activity, "Filter")
        assertTrue(Screens.texts(activity).containsAll(listOf("SG", "JP", "VN")))
        // Only JP is ticked, so Apply leaves only Japan 1 and saves jp.
        Screens.click(activity, "JP")
        Screens.click(activity, "Apply")
        assertTrue("Japan 1" in Screens.texts(activity))
        assertFalse(Screens.texts(activity).any { it in setOf("Singapore 1", "Home") })
        assertEquals("jp", Utils.loadPrefs(app, "FILTER-CC"))

        Screens.click(activity, "Japan 1")
        connect(activity)
        // The running core's config carries the chosen server's endpoint.
        assertTrue(Host.core()!!.config.toString().contains("\"address\":\"jp1.vnvpn.example:443\""))
    }

    @Test
    fun aServerWithoutEndpointOrUuidIsRefused() {
        val activity = dashboard()
        Screens.click(activity, "Custom")
        Screens.type(activity, "Hostname", "Nowhere")
        Screens.click(activity, "Add server")
        assertTrue("Endpoint and UUID are required" in Screens.texts(activity))
        // Nothing is saved when the form is refused.
        assertEquals("", Utils.loadPrefs(app, "CUSTOM-SERVERS"))
        Screens.click(activity, "Cancel")
        assertTrue("Connect" in Screens.texts(activity))
    }
}
