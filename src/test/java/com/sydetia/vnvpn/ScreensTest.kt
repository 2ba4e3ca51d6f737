/*
 * Checks three screens reached from the dashboard. Checked apps change which packages the VPN
 * builder allows or disallows on the next connection. History entries are listed newest first,
 * reselect a server when tapped, and clear after a confirmation. The about screen shows the name
 * and version. The builder calls come from ShadowVpnBuilder's shared list, which must be cleared
 * between connections.
 */
package com.sydetia.vnvpn

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The app filter, the history and the about screen. */
class ScreensTest : AppTest() {
    /**
     * Disconnect is tapped twice because click takes the last clickable match: when the first tap
     * opens a dialog with the same word, the second tap lands on it. The method then waits in real
     * time for the service to finish.
     */
    private fun connectAndDisconnect(activity: ActivityMain) {
        connect(activity)
        Screens.click(activity, "Disconnect")
        Screens.click(activity, "Disconnect")
        Screens.waitFor("the disconnection") { "Disconnected" in Screens.texts(activity) }
    }

    @Test
    fun checkedAppsStayOutOfTheTunnelOrOutOfTheDefaultApps() {
        // Registers two launcher activities so the package manager reports them as installed apps
        // to filter.
        for (name in listOf("org.example.browser", "org.example.mail")) {
            val component = ComponentName(name, "$name.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val activity = dashboard()
        Screens.click(activity, "App filter")
        Screens.click(activity, "org.example.browser")
        assertEquals("org.example.browser", Utils.loadPrefs(app, "DATA-BLAPPFILTER"))
        Screens.click(activity, "Back")
        connectAndDisconnect(activity)
        // The builder shadow records the checked package as kept out of the tunnel.
        assertTrue("disallow org.example.browser" in ShadowVpnBuilder.calls)

        // Both default apps go into one pref value, joined by the list separator.
        Utils.savePrefs(app, "DATA-DFAPPFILTER", "org.example.browser\u2022org.example.mail")
        // Cleared so the next check sees only the second connection's calls.
        ShadowVpnBuilder.calls.clear()
        Screens.click(activity, "App filter")
        Screens.click(activity, "Mode: Keep checked apps out of the VPN")
        Screens.click(activity, "Only default apps, less checked ones")
        assertEquals("true", Utils.loadPrefs(app, "DATA-APPFILTER"))
        Screens.click(activity, "Back")
        connectAndDisconnect(activity)
        // The filter also matches disallow entries, so this proves none are made. The defaults
        // less the checked browser leave mail, which comes after an allow call with a null name.
        assertEquals(listOf("allow null", "allow org.example.mail"), ShadowVpnBuilder.calls.filter { "allow" in it })
    }

    @Test
    fun theHistoryListsConnectionsNewestFirstAndClears() {
        val activity = dashboard()
        connectAndDisconnect(activity)
        Screens.click(activity, "Servers")
        Screens.click(activity, "Japan 1")
        connectAndDisconnect(activity)
        Screens.click(activity, "History")
        val texts = Screens.texts(activity)
        // Japan 1 must come before Singapore 1. If Japan 1 is missing its index is -1, and if
        // Singapore 1 is missing the range is empty; either way the check fails.
        assertTrue(texts.indexOf("Japan 1") in 0 until texts.indexOf("Singapore 1"))
        Screens.click(activity, "Singapore 1")
        assertTrue("the tapped one is chosen", "Singapore 1" in Screens.texts(activity) && "Connect" in Screens.texts(activity))
        Screens.click(activity, "History")
        Screens.click(activity, "Clear")
        assertTrue("Remove every entry?" in Screens.texts(activity))
        // The second Clear is the confirm dialog's button, the last match on screen.
        Screens.click(activity, "Clear")
        assertFalse(Screens.texts(activity).any { it == "Japan 1" || it == "Singapore 1" })
        assertEquals("", Utils.loadPrefs(app, "HISTORY"))
    }

    @Test
    fun aboutShowsTheAppsNameAndVersion() {
        val activity = dashboard()
        Screens.click(activity, "About")
        assertTrue(Screens.texts(activity).containsAll(listOf("VN VPN", "Version 1.0")))
    }
}
