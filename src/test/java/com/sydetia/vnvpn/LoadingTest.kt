/*
 * Runs the app against the loopback backend from launch to the dashboard, and checks that it
 * offers a retry after an empty answer.
 */
package com.sydetia.vnvpn

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app opens on loading, saves the backend's settings and goes on to the dashboard. */
class LoadingTest : AppTest() {
    @Test
    fun savesEverySettingOfTheAnswerAndOpensTheDashboard() {
        Host.backend()
        val activity = Host.launch()
        Screens.waitFor("the loading screen") { "Loading..." in Screens.texts(activity) }
        Screens.waitFor("the dashboard") { "Connect" in Screens.texts(activity) }
        // The backend records each query string, so this proves the request carried the
        // advertising id.
        assertTrue("message=" + AdvertisingIdClient.getAdvertisingIdInfo(app).id in Host.queries)
        assertEquals("1", Utils.loadPrefs(app, "DATA-SHOWIRONSOURCE"))
        assertEquals("8.8.8.8", Utils.loadPrefs(app, "DATA-DNSV4A"))
        assertTrue("the first server is chosen", "Singapore 1" in Screens.texts(activity))
    }

    @Test
    fun anEmptyAnswerOffersRetry() {
        val silent = Host.backend("")
        val activity = Host.launch()
        Screens.waitFor("the retry dialog") { "Retry" in Screens.texts(activity) }
        assertEquals("", Utils.loadPrefs(app, "DATA-SERVERS"))
        // Host.backend points DATA-WORKERS at the newest server, so stopping the empty one and
        // starting another makes Retry reach the full answer.
        silent.stop(0)
        Host.backend()
        Screens.click(activity, "Retry")
        Screens.waitFor("the dashboard") { "Connect" in Screens.texts(activity) }
    }
}
