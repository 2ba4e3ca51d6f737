/*
 * Robolectric tests of connecting and disconnecting from the dashboard and from the notification's
 * action. They check the STATUS broadcasts, the config handed to the core, the T2s tunnel, and
 * that both are torn down afterwards. A failing config is also checked to end in the disconnected
 * state.
 */
package com.sydetia.vnvpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.sydetia.t2s.T2s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Connect and disconnect from the dashboard, and from the notification. */
class DashboardTest : AppTest() {
    /**
     * Each test gets a new instance, so the list holds only that test's statuses, in the order
     * they arrive.
     */
    private val statuses = mutableListOf<String>()

    private fun listen() = app.registerReceiver(object : BroadcastReceiver() {
        // The !! fails the test on a status broadcast without a STATUS extra.
        override fun onReceive(context: Context, intent: Intent) { statuses += intent.getStringExtra("STATUS")!! }
    }, IntentFilter(Utils.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)

    @Test
    fun connectsToTheChosenServerAndDisconnects() {
        val activity = dashboard()
        // Registered after the dashboard is up, so only statuses from this connect on are
        // recorded.
        listen()
        connect(activity)
        // Exactly these two, in order: no STOP and no repeats.
        assertEquals(listOf("CONNECTING", "SUCCESS"), statuses)
        // The first outbound's vnext entry of the config the core was started with.
        val outbound = Host.core()!!.config!!.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        // Host, port and id are expected to come from the backend answer's server, the one shown
        // as "Singapore 1".
        assertEquals("sg1.vnvpn.example:443", outbound.getString("address"))
        assertEquals("0b6b2d0e-5a39-4c2b-9f4e-1c1f8a6b7a01", outbound.getJSONArray("users").getJSONObject(0).getString("id"))
        // The tunnel's second argument must point at a local SOCKS5 address.
        assertTrue(T2s.running!![1].toString().startsWith("socks5://127.0.0.1:"))
        assertTrue("Singapore 1" in Screens.texts(activity))

        Screens.click(activity, "Disconnect")
        // The first Disconnect only asks for confirmation.
        assertTrue("Stop the VPN connection?" in Screens.texts(activity))
        Screens.click(activity, "Disconnect")
        Screens.waitFor("the disconnection") { "Disconnected" in Screens.texts(activity) }
        // Both the tunnel and the core must be gone after disconnecting.
        assertNull(T2s.running)
        assertNull(Host.core())
    }

    @Test
    fun theNotificationsActionForcesTheDisconnection() {
        val activity = dashboard()
        connect(activity)
        // The service's last foreground notification, titled with the server's name.
        val notification = shadowOf(Host.service!!.get()).lastForegroundNotification
        assertEquals("Singapore 1", notification.extras.getString("android.title"))
        // single() fails unless there is exactly one action.
        val action = notification.actions.single()
        assertEquals("\u2022 FORCE DISCONNECT VPN", action.title)
        // Sending the action's PendingIntent disconnects with no confirmation step.
        action.actionIntent.send()
        Screens.waitFor("the disconnection") { "Disconnected" in Screens.texts(activity) }
        assertNull(T2s.running)
    }

    @Test
    fun aConfigTheCoreRejectsEndsDisconnected() {
        val activity = dashboard()
        listen()
        // A value that is not valid JSON, so the connection attempt fails.
        Utils.savePrefs(app, "DATA-V2RAYDFCFG", "{not json")
        Screens.click(activity, "Connect")
        // The failure is reported as a STOP status broadcast.
        Screens.waitFor("the failure") { "STOP" in statuses }
        // Waits for the dashboard to show the stop before checking its text.
        Screens.settle(500)
        assertTrue("Disconnected" in Screens.texts(activity))
        assertNull(T2s.running)
    }
}
