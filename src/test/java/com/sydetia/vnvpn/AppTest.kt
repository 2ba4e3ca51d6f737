package com.sydetia.vnvpn

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A test of the app as it runs on the phone: the host's VpnService.Builder, the app closed after. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowTunDescriptor::class])
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()

    /** Starts the app on the backend stand-in and waits for the dashboard. */
    fun dashboard(): ActivityMain {
        Host.backend()
        val activity = Host.launch()
        Screens.waitFor("the dashboard") { "Connect" in Screens.texts(activity) }
        return activity
    }

    /** Taps Connect and waits until the dashboard says connected. */
    fun connect(activity: ActivityMain) {
        Screens.click(activity, "Connect")
        Screens.waitFor("the connection") { "Connected" in Screens.texts(activity) }
    }

    @After
    fun closeApp() = Host.close()
}
