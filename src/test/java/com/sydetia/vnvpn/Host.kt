package com.sydetia.vnvpn

import android.os.Looper
import androidx.compose.runtime.MutableState
import com.google.android.gms.ads.MobileAds
import com.ironsource.mediationsdk.IronSource
import com.sun.net.httpserver.HttpServer
import com.sydetia.libv2ray.CoreController
import com.sydetia.t2s.T2s
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * What the phone does around the app: the backend on loopback (its stand-in answer from stubs/),
 * the user's VPN consent, and started services that run.
 */
object Host {
    var service: ServiceController<V2RayVpnService>? = null
    var activity: ActivityController<ActivityMain>? = null
    private var startId = 0

    private val backends = mutableListOf<HttpServer>()

    /** The queries the backend was asked, e.g. "message=<advertising id>". */
    val queries = mutableListOf<String>()

    /** Serves [answer] on a loopback port and points DATA-WORKERS at it. */
    fun backend(answer: String = File("stubs/backend.json").readText()): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            queries += exchange.requestURI.query.orEmpty()
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        backends += server
        Utils.savePrefs(RuntimeEnvironment.getApplication(), "DATA-WORKERS", "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}")
        return server
    }

    /** Starts ActivityMain as the launcher does, with the user's VPN consent already given. */
    fun launch(): ActivityMain {
        queries.clear()
        ShadowVpnService.setPrepareResult(null)
        resetAds()
        Screens.pauseFrames()
        return Robolectric.buildActivity(ActivityMain::class.java).setup().also { activity = it }.get()
    }

    /**
     * Ends the activity and lets the main thread run dry. Robolectric drops the main looper's
     * pending messages between tests, and Compose's static UI dispatcher would then wait forever
     * for the one it had scheduled.
     */
    fun close() {
        activity?.pause()?.stop()?.destroy()
        activity = null
        service = null
        T2s.stop()
        ShadowVpnBuilder.calls.clear()
        backends.forEach { it.stop(0) }
        backends.clear()
        shadowOf(Looper.getMainLooper()).idle()
        Screens.settle(2000)
    }

    /** Ads is an object and outlives a test: back to no ad held, no load pending, interstitials allowed. */
    private fun resetAds() {
        MobileAds.failLoads = false
        IronSource.failLoads = false
        for (field in Ads::class.java.declaredFields) {
            field.isAccessible = true
            val value = field.get(Ads)
            @Suppress("UNCHECKED_CAST")
            when {
                value is Boolean -> field.setBoolean(Ads, false)
                value is MutableState<*> -> (value as MutableState<Any?>).value = if (value.value is Boolean) field.name.startsWith("showInter") else null
                field.type == Function0::class.java -> field.set(Ads, null)
            }
        }
    }

    /** The running service's core, null while none runs. */
    fun core() = service?.let { V2RayVpnService::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(it.get()) as CoreController? }

    /** Runs each intent the app started on its service, one instance as the system keeps it. */
    fun deliverServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(V2RayVpnService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }
}
