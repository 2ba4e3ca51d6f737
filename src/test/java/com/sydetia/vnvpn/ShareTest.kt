/*
 * Shares the tunnel on the LAN through the dashboard's share dialog. For each protocol it checks
 * the second inbound the running core gets, the foreground notification, and that the app's own
 * package stays out of the tunnel. A port that is not a number is refused before any service start
 * is queued.
 */
package com.sydetia.vnvpn

import com.sydetia.t2s.T2s
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sharing the connection on the LAN. */
class ShareTest : AppTest() {
    /**
     * The first Share opens the dialog, and the last Share hits its button, the last clickable
     * match on screen.
     */
    private fun share(activity: ActivityMain, protocol: String, vararg fields: Pair<String, String>) {
        Screens.click(activity, "Share")
        Screens.click(activity, protocol)
        fields.forEach { (label, value) -> Screens.type(activity, label, value) }
        Screens.click(activity, "Share")
    }

    /** The running core's share inbound, once it has that protocol. */
    private fun sharedInbound(protocol: String): JSONObject {
        var inbound: JSONObject? = null
        Screens.waitFor("sharing over $protocol") {
            // The share inbound sits second in inbounds. Waiting also for the bridge means the
            // tunnel with the share is up.
            inbound = Host.core()?.config?.getJSONArray("inbounds")?.getJSONObject(1)?.takeIf { it.getString("protocol") == protocol }
            inbound != null && T2s.running != null
        }
        return inbound!!
    }

    @Test
    fun sharesOverTheChosenProtocolAfterTheRewardedAd() {
        val activity = dashboard()
        // Runs 62 frames so that a rewarded ad is held before sharing.
        Screens.settle(1000)
        val rewarded = Ads._rewarded.value!!
        share(activity, "SOCKS", "Port" to "1081", "User" to "me", "Password" to "secret")
        val socks = sharedInbound("socks")
        // A different ad object is held after sharing, so the earlier one was shown.
        assertNotSame("the rewarded ad was shown", rewarded, Ads._rewarded.value)
        assertEquals("0.0.0.0", socks.getString("listen"))
        assertEquals(1081, socks.getInt("port"))
        assertEquals("{\"user\":\"me\",\"pass\":\"secret\"}", socks.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0).toString())
        val notification = shadowOf(Host.service!!.get()).lastForegroundNotification
        assertEquals("Internet Freedom", notification.extras.getString("android.title"))
        assertEquals("Sharing internet connection...", notification.extras.getCharSequence("android.text").toString())
        // The app's own package is disallowed from the tunnel while sharing.
        assertTrue("disallow com.sydetia.vnvpn" in ShadowVpnBuilder.calls)

        // Sharing again over another protocol gives the core a new second inbound with its own
        // port, method and password.
        share(activity, "SHADOWSOCKS", "Port" to "8388", "Method" to "chacha20-poly1305", "Password" to "pw")
        val shadowsocks = sharedInbound("shadowsocks")
        assertEquals(8388, shadowsocks.getInt("port"))
        assertEquals("chacha20-poly1305", shadowsocks.getJSONObject("settings").getString("method"))
        assertEquals("pw", shadowsocks.getJSONObject("settings").getString("password"))
    }

    @Test
    fun aPortThatIsNoNumberIsRefused() {
        val activity = dashboard()
        share(activity, "HTTP", "Port" to "80a")
        assertTrue("Invalid port" in Screens.texts(activity))
        Screens.settle(500)
        // After 31 more frames, no intent has been queued for the service.
        assertNull(shadowOf(app).nextStartedService)
    }
}
