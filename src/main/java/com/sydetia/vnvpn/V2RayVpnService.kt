/*
 * Runs a VPN service that starts a V2Ray core from a stored JSON template and sends the device's
 * traffic through it. A connect intent picks a free local port, shows the foreground notification,
 * then a coroutine fills in the template, starts the core and waits for its startup callback.
 * After that it builds the tun interface and hands its descriptor to T2s, which forwards packets
 * to the core's SOCKS port. One mutex keeps a connect and a teardown from interleaving, and
 * close() keeps only one teardown pending at a time. Progress and failure are reported through
 * Utils.sendMessage as CONNECTING, SUCCESS or STOP.
 */
package com.sydetia.vnvpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.sydetia.libv2ray.CoreCallbackHandler
import com.sydetia.libv2ray.CoreController
import com.sydetia.libv2ray.Libv2ray
import com.sydetia.t2s.T2s

import java.net.InetAddress
import java.net.ServerSocket

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class V2RayVpnService : VpnService() {
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var notificationManager: NotificationManagerCompat

    /**
     * A fresh deferred is made for each connect attempt. The core's startup callback completes it
     * with true, a failed core start completes it with false, and the connect coroutine waits on
     * it for up to 3000 ms.
     */
    private var deferred: CompletableDeferred<Boolean>? = null

    private var controller: CoreController? = null
    /**
     * Holds the raw descriptor detached from the established interface; -1 means no interface is
     * held.
     */
    private var tunFd = -1
    private val closing = AtomicBoolean(false)
    /**
     * Held for the whole connect body and for the whole teardown, so stopping the old core,
     * building the new interface and closing never overlap.
     */
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and cancelChildren later
     * cancels pending work without ending the scope itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Only startup has an effect: it releases the connect coroutine waiting on the deferred. The
     * shutdown and status callbacks are ignored.
     */
    private val coreCallbackHandler = object : CoreCallbackHandler {
        override fun startup(): Long {
            deferred?.complete(true)
            return 0
        }
        override fun shutdown(): Long { return 0 }
        override fun onEmitStatus(status: Long, msg: String?): Long { return 0 }
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = NotificationManagerCompat.from(this)
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    /**
     * An intent that is null, has no action or has any other action tears the service down. Every
     * path returns START_NOT_STICKY, so the system does not restart the service after it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null ||
            intent.action == null ||
            intent.action != "com.sydetia.v2ray.connect") {
            close()
            return START_NOT_STICKY
        }
        if (intent.action == "com.sydetia.v2ray.connect") {
            // Cancels a connect that is still running or a teardown that has not started, so this
            // new connect replaces whatever came before it.
            scope.coroutineContext.cancelChildren()
            // Every extra defaults to an empty string, so a missing flag equals neither "true" nor
            // "false" in the checks below.
            val appFilter = intent.getStringExtra("EXTRA-APPFILTER") ?: ""
            val blAppFilter = intent.getStringExtra("EXTRA-BLAPPFILTER") ?: ""
            val bypassLan = intent.getStringExtra("EXTRA-BYPASSLAN") ?: ""
            val bypassLanList = intent.getStringExtra("EXTRA-BYPASSLANLIST") ?: ""
            val bypassPri = intent.getStringExtra("EXTRA-BYPASSPRI") ?: ""
            val bypassPriList = intent.getStringExtra("EXTRA-BYPASSPRILIST") ?: ""
            val cc = intent.getStringExtra("EXTRA-CC") ?: ""
            val cloudflare = intent.getStringExtra("EXTRA-CLOUDFLARE") ?: ""
            val dfAppFilter = intent.getStringExtra("EXTRA-DFAPPFILTER") ?: ""
            val dnsResolver = intent.getStringExtra("EXTRA-DNSRESOLVER") ?: ""
            val dnsV4A = intent.getStringExtra("EXTRA-DNSV4A") ?: ""
            val dnsV4B = intent.getStringExtra("EXTRA-DNSV4B") ?: ""
            val dnsV6A = intent.getStringExtra("EXTRA-DNSV6A") ?: ""
            val dnsV6B = intent.getStringExtra("EXTRA-DNSV6B") ?: ""
            val dualStack = intent.getStringExtra("EXTRA-DUALSTACK") ?: ""
            val endpoint = intent.getStringExtra("EXTRA-ENDPOINT") ?: ""
            val hostname = intent.getStringExtra("EXTRA-HOSTNAME") ?: ""
            val ipv4Only = intent.getStringExtra("EXTRA-IPV4ONLY") ?: ""
            val ipv6Only = intent.getStringExtra("EXTRA-IPV6ONLY") ?: ""
            val mtu = intent.getStringExtra("EXTRA-CUSTOMMTU") ?: ""
            val replacement = intent.getStringExtra("EXTRA-REPLACEMENT") ?: ""
            val share = intent.getStringExtra("EXTRA-SHARE") ?: ""
            val speed = intent.getStringExtra("EXTRA-SPEED") ?: ""
            val uuid = intent.getStringExtra("EXTRA-UUID") ?: ""
            // This is a var because turning on the DNS resolver forces it to "proxy" before the
            // template is filled in.
            var remoteDns = intent.getStringExtra("EXTRA-REMOTEDNS") ?: "proxy"
            // Chosen on the calling thread, and shared by the config's port text and the SOCKS URL
            // passed to T2s.
            val port = port()

            beForegrounded(hostname, endpoint, cc, share, replacement)
            scope.launch {
                // Stops the previous core and T2s while the lock is held, so two running cores
                // never compete for the tun.
                mutex.withLock {
                    try {
                        controller?.stopLoop()
                        T2s.stop()
                        deferred = CompletableDeferred()
                        var config = Utils.loadPrefs(applicationContext, "DATA-V2RAYDFCFG")
                        var useIP = "UseIP"
                        var routeEnabled = "false"
                        var snifferEnabled = "false"
                        var routingIt = ""
                        // The remote DNS rule is added unless cloudflare is "2" and remoteDns is
                        // "proxy". With exactly those values, DNSOUT is replaced by an empty
                        // string.
                        if (cloudflare != "2" || remoteDns != "proxy") {
                            routingIt += "{\"type\":\"field\",\"inboundTag\":[\"socks-in\"],\"ip\":[\"8.8.8.8\",\"1.1.1.1\",\"2001:4860:4860::8888\",\"2606:4700:4700::1111\"],\"outboundTag\":\"remotedns\"},"
                        }
                        config = config.replace("DNSOUT", routingIt)
                        // These are plain text replacements over the whole config, done after
                        // DNSOUT is filled in. They therefore also rewrite the addresses in the
                        // rule that was just inserted.
                        if (ipv4Only == "true" && remoteDns == "direct") {
                            useIP = "UseIPv4"
                            config = config.replace("2001:4860:4860::8888", "fc00::")
                            config = config.replace("2606:4700:4700::1111", "fc01::")
                            config = config.replace("2400:3200::1", "fc02::")
                        }
                        if (ipv6Only == "true" && remoteDns == "direct") {
                            useIP = "UseIPv6"
                            config = config.replace("8.8.8.8", "26.26.26.0")
                            config = config.replace("1.1.1.1", "26.26.26.1")
                        }
                        if (remoteDns == "direct") {
                            snifferEnabled = "true"
                            routeEnabled = "true"
                        }
                        var dRes = ""
                        // Adds a catch-all TCP/UDP rule to direct and forces remoteDns back to
                        // "proxy". The ipv4Only and ipv6Only checks above have already used the
                        // old value.
                        if (dnsResolver == "true") {
                            dRes += ",{\"type\":\"field\",\"network\":\"tcp,udp\",\"outboundTag\":\"direct\"}"
                            snifferEnabled = "true"
                            routeEnabled = "true"
                            remoteDns = "proxy"
                        }
                        config = config.replace("DNSRESOLVER", dRes)
                        // Every occurrence of the text is replaced. With the default "UseIP", the
                        // text stays the same.
                        config = config.replace("UseIP", useIP)
                        // Each "65535" in the template becomes the chosen port, for example 61234.
                        config = config.replace("65535", port.toString())
                        config = config.replace("snifffalse", snifferEnabled)
                        config = config.replace("routefalse", routeEnabled)
                        config = config.replace("endpoint", endpoint)
                        config = config.replace("uuid", uuid)
                        // This also rewrites the outboundTag "remotedns" in the inserted rule.
                        // With remoteDns "direct", that rule sends DNS traffic to the direct
                        // outbound.
                        config = config.replace("remotedns", remoteDns)
                        // A non-empty share replaces the whole config. The only substitution it
                        // gets is the port, so every replacement above is dropped.
                        if (share.isNotEmpty()) {
                            config = share
                            config = config.replace("65535", port.toString())
                        }

                        Libv2ray.initCoreEnv(applicationContext.filesDir.absolutePath, applicationContext.filesDir.absolutePath)
                        // The core runs in its own coroutine so this one can wait on the deferred
                        // with a timeout. A start failure completes the deferred with false, which
                        // ends the wait early, and then calls close.
                        scope.launch(Dispatchers.IO) {
                            try {
                                controller = Libv2ray.newCoreController(coreCallbackHandler)
                                controller?.startLoop(config, 0)
                            } catch (e: Exception) {
                                deferred?.complete(false)
                                Utils.sendMessage(applicationContext, "STOP", "")
                                close()
                            }
                        }
                        // A timeout gives null and a failed start gives false; both close. close's
                        // teardown needs the same mutex, so it runs only after this block returns
                        // and releases the lock.
                        if (withTimeoutOrNull(3000) {
                            deferred?.await()
                        } != true) {
                            close()
                            return@launch
                        }
                        val b = Builder()
                        // The interface MTU is fixed at 1500. The custom MTU extra is passed only
                        // to T2s.
                        b.setMtu(1500)
                        // IPv4 is set up when ipv4Only is "true" or both flags are "false". If
                        // both extras are missing they are "", so no IPv4 address or route is
                        // added.
                        if (ipv4Only == "true" || (ipv4Only == "false" && ipv6Only == "false")) {
                            b.addAddress("26.26.26.26", 32)
                            if (dnsV4A.isNotEmpty()) b.addDnsServer(dnsV4A)
                            if (dnsV4B.isNotEmpty()) b.addDnsServer(dnsV4B)
                            // With bypassPri "false", all IPv4 traffic is routed and LAN ranges
                            // may be excluded. Any other value routes only the private ranges or
                            // the given list.
                            if (bypassPri == "false") {
                                b.addRoute("0.0.0.0", 0)
                                // excludeRoute and IpPrefix exist only from API 33, so LAN bypass
                                // is skipped on older devices.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && bypassLan == "true") {
                                    if (bypassLanList.isEmpty()) {
                                        try {
                                            b.excludeRoute(IpPrefix(InetAddress.getByName("10.0.0.0"), 8))
                                            b.excludeRoute(IpPrefix(InetAddress.getByName("172.16.0.0"), 12))
                                            b.excludeRoute(IpPrefix(InetAddress.getByName("192.168.0.0"), 16))
                                        } catch (e: Exception) {}
                                    } else {
                                        for (cidr in bypassLanList.split(";")) {
                                            val trimmed = cidr.trim()
                                            if (trimmed.isEmpty() || !trimmed.contains("/")) continue
                                            val parts = trimmed.split("/")
                                            if (parts.size != 2) continue
                                            val addrStr = parts[0].trim()
                                            val prefix = parts[1].trim().toIntOrNull() ?: continue
                                            try {
                                                b.excludeRoute(IpPrefix(InetAddress.getByName(addrStr), prefix))
                                            } catch (e: Exception) {}
                                        }
                                    }
                                }
                            } else {
                                if (bypassPriList.isEmpty()) {
                                    b.addRoute("10.0.0.0", 8)
                                    b.addRoute("172.16.0.0", 12)
                                    b.addRoute("192.168.0.0", 16)
                                } else {
                                    // Uses the same parsing as the LAN list, but each valid entry
                                    // becomes a route instead of an exclusion.
                                    for (cidr in bypassPriList.split(";")) {
                                        val trimmed = cidr.trim()
                                        if (trimmed.isEmpty() || !trimmed.contains("/")) continue
                                        val parts = trimmed.split("/")
                                        if (parts.size != 2) continue
                                        val addrStr = parts[0].trim()
                                        val prefix = parts[1].trim().toIntOrNull() ?: continue
                                        try {
                                            b.addRoute(addrStr, prefix)
                                        } catch (e: Exception) {}
                                    }
                                }
                            }
                        }
                        // IPv6 DNS servers, address and default route are added only when
                        // dualStack is "IPv6" and the IPv4-only setting is not on.
                        if (dualStack == "IPv6" && (ipv6Only == "true" || (ipv4Only == "false" && ipv6Only == "false"))) {
                            if (dnsV6A.isNotEmpty()) b.addDnsServer(dnsV6A)
                            if (dnsV6B.isNotEmpty()) b.addDnsServer(dnsV6B)
                            b.addAddress("fc00::", 128)
                            b.addRoute("::", 0)
                        }
                        // Any value except "false", including a missing extra, selects include
                        // mode. If dfAppFilter is empty, no per-app rule is set and every app uses
                        // the VPN.
                        if (appFilter != "false") { // include
                            if (dfAppFilter.isNotEmpty()) {
                                try {
                                    b.addAllowedApplication("null")
                                } catch (e: Exception) {}
                                // Apps named in the block list are left out of the allow list.
                                // Each add is wrapped in its own try so that a package which
                                // cannot be found does not stop the others.
                                val excludeSet = blAppFilter.split("\u2022").filter { it.isNotBlank() }.toSet()
                                for (app in dfAppFilter.split("\u2022")) {
                                    try {
                                        if (app.isNotEmpty() && !excludeSet.contains(app)) b.addAllowedApplication(app) 
                                    } catch (e: Exception) {}
                                }
                            }
                        } else {
                            // Exclude mode: each app in the block list is disallowed, and the rest
                            // of the device uses the VPN.
                            if (blAppFilter.isNotEmpty()) {
                                for (app in blAppFilter.split("\u2022").filter { it.isNotBlank() }) {
                                    try {
                                        b.addDisallowedApplication(app)
                                    } catch (e: Exception) {}
                                }
                            }
                        }
                        // The speed extra is multiplied by 1,000,000, so "5" gives 5,000,000. An
                        // empty or non-numeric value throws here, and the outer catch closes the
                        // service.
                        var rate = speed.toLong() * 1000 * 1000
                        if (share.isEmpty()) {
                            // establish() returns null when the interface cannot be created, and
                            // the throw turns that into a teardown. detachFd hands the raw
                            // descriptor over so it can be passed as a number.
                            b.establish()?.let { pfd ->
                                tunFd = pfd.detachFd()
                            } ?: throw Exception("")
                        } else {
                            rate = 0 // no speed limit while sharing
                            // Sharing ignores the builder above. It routes all IPv4 and IPv6
                            // traffic and leaves this app's own traffic outside the tun.
                            val vb = Builder()
                            vb.setMtu(1500)
                            vb.addAddress("26.26.26.26", 32)
                            if (dnsV4A.isNotEmpty()) vb.addDnsServer(dnsV4A)
                            if (dnsV4B.isNotEmpty()) vb.addDnsServer(dnsV4B)
                            vb.addRoute("0.0.0.0", 0)
                            if (dnsV6A.isNotEmpty()) vb.addDnsServer(dnsV6A)
                            if (dnsV6B.isNotEmpty()) vb.addDnsServer(dnsV6B)
                            vb.addAddress("fc00::", 128)
                            vb.addRoute("::", 0)
                            try {
                                vb.addDisallowedApplication(packageName)
                            } catch (e: Exception) {}
                            vb.establish()?.let { pfd ->
                                tunFd = pfd.detachFd()
                            } ?: throw Exception("")
                        }
                        // T2s reads from the descriptor number and forwards to the core's SOCKS
                        // inbound on the same port that was written into the config.
                        val tunName = "fd://$tunFd"
                        val tunProxy = "socks5://127.0.0.1:$port"
                        // A non-numeric custom MTU throws here and leads to close through the
                        // outer catch.
                        val mtuLong = if (mtu.isNotEmpty()) mtu.toLong() else 1500L
                        val isRunning = T2s.start(tunName, tunProxy, mtuLong, rate, rate)
                        if (!isRunning) {
                            close()
                            return@launch
                        }
                        // Sent only after both the core and T2s report that they are running.
                        Utils.sendMessage(applicationContext, "SUCCESS", "Connected!")
                    } catch (e: Exception) {
                        // The teardown is launched separately. It waits for this coroutine to
                        // release the mutex before it stops anything.
                        scope.launch { close() }
                    }
                }
            }
        } else {
            close()
        }
        return START_NOT_STICKY
    }

    /**
     * Sends CONNECTING, creates the notification channel on API 26 and later, then posts an
     * ongoing notification. Tapping it opens the app, and its action sends DISCONNECT to
     * DisconnectReceiver. The service is then put in the foreground with id 1.
     */
    private fun beForegrounded(hostname: String, endpoint: String, cc: String, share: String, replacement: String) {
        Utils.sendMessage(applicationContext, "CONNECTING", "Initialize V2RayEx connection...")
        val channelID = "VPN Background Service"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelID,
                    channelID,
                    NotificationManager.IMPORTANCE_DEFAULT
                ),
            )
        }
        val pm = applicationContext.packageManager
        // Falls back to an explicit launcher intent for ActivityMain when the package has no
        // launch intent.
        var intent = pm.getLaunchIntentForPackage(applicationContext.packageName)
        if (intent == null) {
            intent = Intent(applicationContext, ActivityMain::class.java)
            intent.action = "android.intent.action.MAIN"
            intent.addCategory("android.intent.category.LAUNCHER")
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent =
            PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val intentDisconnect = Intent(applicationContext, DisconnectReceiver::class.java)
        intentDisconnect.action = "DISCONNECT"
        val pendingIntentDisconnect =
            PendingIntent.getBroadcast(
                applicationContext,
                100,
                intentDisconnect,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        notificationBuilder = NotificationCompat.Builder(applicationContext, channelID)
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)

        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentIntent(pendingIntent)
        // In share mode the notification text depends on whether replacement is empty; otherwise
        // it shows the endpoint.
        if (share.isNotEmpty()) {
            notificationBuilder.setContentText(if (replacement.isEmpty()) "Using DNS over HTTPS mode..." else "Sharing internet connection...")
        } else {
            notificationBuilder.setContentText("V2RayEx → " + endpoint + "\nSecure by " + "XTLS\u002DRPRX\u002DVISION")
        }
        notificationBuilder.setContentTitle(if (share.isNotEmpty()) "Internet Freedom" else hostname)
        notificationBuilder.setLargeIcon(Utils.getFlagBitmap(applicationContext, if (share.isNotEmpty()) "__" else cc))
        notificationBuilder.setOngoing(true)
        notificationBuilder.setSmallIcon(R.drawable.ic_vpn_lock_24dp)

        notificationBuilder.addAction(R.drawable.ic_key_off_24dp, "\u2022 FORCE DISCONNECT VPN", pendingIntentDisconnect)

        // From API 34 a foreground service type must be passed, and this service uses the
        // special-use type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, notificationBuilder.build())
        }
    }

    fun close() {

        // Repeated calls from onDestroy, the failure paths or a non-connect intent return here
        // until the launched teardown has run stopSelf, or a connect intent cancelled it before
        // it began. compareAndSet lets only one of the calls made at once on different threads pass.
        if (!closing.compareAndSet(false, true)) return
        try {
            // The STOP message and notification removal happen right away on the caller's thread.
            // Only the core and T2s shutdown waits for the mutex.
            Utils.sendMessage(applicationContext, "STOP", "")
        } catch (e: Exception) {}
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {}

        scope.launch {
            withContext(NonCancellable) {
                // This cancels any connect that is waiting or running, and also the coroutine that
                // runs this block. NonCancellable keeps the block running to the end anyway.
                scope.coroutineContext.cancelChildren()

                mutex.withLock {
                    // T2s is stopped before the core, so packet forwarding ends before its SOCKS
                    // target goes away. Each step's errors are ignored so the next step still
                    // runs.
                    try { T2s.stop() } catch (e: Exception) {}
                    try { controller?.stopLoop() } catch (e: Exception) {}
                    controller = null
                    if (tunFd != -1) {
                        tunFd = -1
                    }
                }
                stopSelf()
                // Reset after stopSelf, so a later connect to the same service can close again.
                closing.set(false)
            }
        }.invokeOnCompletion { cause ->
            // A connect intent's cancelChildren can cancel this teardown before it starts; the
            // connect then replaces the old core, and later close calls must still pass.
            if (cause != null) closing.set(false)
        }
    }

    /**
     * Tries up to 10 random ports in 60000..65535, briefly binding each to check that it is free.
     * The socket is closed by use before the port is returned. If all 10 tries fail, it returns
     * 65535, which leaves the config's port text unchanged.
     */
    private fun port(): Int {
        repeat(10) {
            val port = (60000..65535).random()
            try {
                ServerSocket(port).use { return it.localPort }
            } catch (e: Exception) {
                // Port in use or unavailable
            }
        }
        return 65535
    }
}
