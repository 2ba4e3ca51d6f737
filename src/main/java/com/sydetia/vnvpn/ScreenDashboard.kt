/*
 * Runs the main screen: it shows the selected server and status, starts or stops the VPN service
 * and can share the tunnel on the LAN. Connecting passes through system VPN consent when needed,
 * then interstitial A, then startVpn, which packs the server fields and each DATA- preference into
 * intent extras. Sharing builds a second config with shareConfig and sends it on the same start
 * path, after a rewarded ad when one is shown. Disconnecting shows interstitial B, then broadcasts
 * to DisconnectReceiver. Ad loads are started each time the screen enters composition.
 */
package com.sydetia.vnvpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.sydetia.vnvpn.ui.ext.DialogSelectData
import com.sydetia.vnvpn.ui.ext.HSpacer
import com.sydetia.vnvpn.ui.ext.LocalDialogData
import com.sydetia.vnvpn.ui.ext.LocalDialogTrigger
import com.sydetia.vnvpn.ui.ext.LocalDialogType
import com.sydetia.vnvpn.ui.ext.VSpacer
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** The extras the service reads from DATA-<name> preferences, with what an unset one gives. */
private val settingExtras = mapOf(
    "APPFILTER" to "false", "BLAPPFILTER" to "", "BYPASSLAN" to "", "BYPASSLANLIST" to "", "BYPASSPRI" to "false", "BYPASSPRILIST" to "",
    "CUSTOMMTU" to "", "DFAPPFILTER" to "", "DNSRESOLVER" to "", "DNSV4A" to "", "DNSV4B" to "", "DNSV6A" to "", "DNSV6B" to "",
    "DUALSTACK" to "", "IPV4ONLY" to "false", "IPV6ONLY" to "false", "REMOTEDNS" to "proxy"
)

/**
 * Starts the VPN service for a server; extras adds the share mode's EXTRA-SHARE and
 * EXTRA-REPLACEMENT.
 */
private fun startVpn(context: Context, server: ServerData, extras: Map<String, String> = emptyMap()) {
    // Server fields go in first, then the setting extras, then the caller's extras, so a later key
    // of the same name overwrites an earlier one.
    val intent = Intent(context, V2RayVpnService::class.java).setAction("com.sydetia.v2ray.connect")
        .putExtra("EXTRA-ENDPOINT", server.endpoint).putExtra("EXTRA-HOSTNAME", server.hostname).putExtra("EXTRA-UUID", server.uuid)
        .putExtra("EXTRA-CC", server.cc).putExtra("EXTRA-SPEED", server.speed).putExtra("EXTRA-CLOUDFLARE", server.cloudflare)
    // Each empty preference takes its default from settingExtras, e.g. an unset DATA-REMOTEDNS
    // sends EXTRA-REMOTEDNS as "proxy".
    settingExtras.forEach { (name, default) -> intent.putExtra("EXTRA-$name", Utils.loadPrefs(context, "DATA-$name").ifEmpty { default }) }
    extras.forEach { (name, value) -> intent.putExtra(name, value) }
    // ContextCompat calls startForegroundService where the platform has it and plain startService
    // on older releases.
    ContextCompat.startForegroundService(context, intent)
}

/**
 * A V2Ray config that shares the tunnel on the LAN: the tun's SOCKS inbound on the 65535
 * placeholder, one inbound of the chosen protocol on 0.0.0.0:port and a direct outbound.
 */
private fun shareConfig(protocol: String, port: Int, user: String, pass: String, method: String, privateKey: String, uuid: String, shortIds: String, sni: String): String {
    // The single account is built for every protocol, but only the socks and http settings use it.
    val accounts = JSONArray().put(JSONObject().put("user", user).put("pass", pass))
    // socks uses password auth only when a user name is given, though the account list is still
    // attached; any protocol not matched, which from the share menu means vless, gets one client
    // with the dialog's UUID and the vision flow.
    val settings = when (protocol) {
        "socks" -> JSONObject().put("auth", if (user.isEmpty()) "noauth" else "password").put("accounts", accounts).put("udp", true)
        "http" -> JSONObject().put("accounts", accounts)
        "shadowsocks" -> JSONObject().put("method", method).put("password", pass).put("network", "tcp,udp")
        else -> JSONObject().put("clients", JSONArray().put(JSONObject().put("id", uuid).put("flow", "xtls-rprx-vision"))).put("decryption", "none")
    }
    val share = JSONObject().put("tag", "share-in").put("listen", "0.0.0.0").put("port", port).put("protocol", protocol).put("settings", settings)
    // Only vless gets REALITY stream settings: dest is the SNI on port 443 and shortIds are split
    // on commas, e.g. "ab,cd" gives ["ab","cd"], while an empty string gives a single empty id.
    if (protocol == "vless") {
        val reality = JSONObject().put("dest", "$sni:443").put("serverNames", JSONArray().put(sni)).put("privateKey", privateKey).put("shortIds", JSONArray(shortIds.split(",")))
        share.put("streamSettings", JSONObject().put("network", "tcp").put("security", "reality").put("realitySettings", reality))
    }
    // The tun inbound is listed before the share inbound, and every inbound leaves through the one
    // freedom outbound tagged direct.
    val tun = JSONObject().put("tag", "socks-in").put("listen", "127.0.0.1").put("port", 65535).put("protocol", "socks").put("settings", JSONObject().put("udp", true))
    return JSONObject().put("inbounds", JSONArray().put(tun).put(share)).put("outbounds", JSONArray().put(JSONObject().put("tag", "direct").put("protocol", "freedom"))).toString()
}

@Composable
fun ScreenDashboard(navController: NavController, view: viewMain) {
    val context = LocalContext.current
    // The cast assumes the screen is hosted straight in an Activity, which the ad calls need.
    val activity = context as Activity
    val trigger = LocalDialogTrigger.current
    val background = remember {
        // Darkened to 60% so the texts above it stay readable.
        BackgroundData(LayerData(R.drawable.background_layer, floatArrayOf(0.6f, 0f, 0f, 0f, 0f, 0f, 0.6f, 0f, 0f, 0f, 0f, 0f, 0.6f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)))
    }
    // startVpn is handed to showInterA as the follow-up rather than called here.
    val connect = { server: ServerData -> Ads.showInterA(activity) { startVpn(context, server) } }
    // Result of the system consent screen: on OK it connects whatever server is selected at that
    // moment; any other result does nothing.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) view.server?.let(connect)
    }
    // Keyed on Unit, so these requests start on entering composition, not on each recomposition.
    LaunchedEffect(Unit) {
        Ads.loadBannerA(activity)
        Ads.loadBannerB(activity)
        Ads.loadNativeA(activity)
        Ads.loadNativeB(activity)
        Ads.loadRewardedInter(activity)
        Ads.loadInterB(activity)
        Ads.loadAppOpen(activity)
        Ads.loadRewarded(activity)
    }
    // Opens the share dialog prefilled with port 10808, aes-256-gcm and a new random UUID on each
    // opening.
    val share = { protocol: String ->
        trigger(LocalDialogData(type = LocalDialogType.SHARE, title = "Share over $protocol", shareProtocol = protocol, sharePort = "10808", shareMethod = "aes-256-gcm", shareUUID = UUID.randomUUID().toString(), positiveText = "Share", negativeText = "Cancel",
            onPositiveShareClick = { port, user, pass, method, privateKey, _, uuid, shortIds, sni ->
                val server = view.server
                val portNumber = port.toIntOrNull()
                if (portNumber == null) {
                    // A port that does not parse as an integer, e.g. "80a", ends here with a
                    // toast; with no selected server the click does nothing at all.
                    trigger(LocalDialogData(type = LocalDialogType.TOAST, message = "Invalid port"))
                } else if (server != null) {
                    val start = { startVpn(context, server, mapOf("EXTRA-SHARE" to shareConfig(protocol, portNumber, user, pass, method, privateKey, uuid, shortIds, sni), "EXTRA-REPLACEMENT" to "$protocol://0.0.0.0:$port")) }
                    // When showRewarded returns false the start runs at once; otherwise it is left
                    // to that call.
                    if (!Ads.showRewarded(activity, start)) start()
                }
            }))
    }
    Box(Modifier.fillMaxSize()) {
        backgroundLayer(background)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("VN VPN", style = MaterialTheme.typography.headlineMedium)
            VSpacer()
            // Tapping the server row opens the server list; with no selection a prompt stands in
            // for flag and name.
            Row(Modifier.clickable { navController.navigate("servers") }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                view.server?.let {
                    Image(Utils.getFlagBitmap(context, it.cc).asImageBitmap(), null, Modifier.size(36.dp, 24.dp))
                    HSpacer(12.dp)
                    Text(it.hostname)
                } ?: Text("Choose a server")
            }
            // Only "SUCCESS" and "CONNECTING" have their own labels; every other status, "STOP"
            // included, reads as Disconnected.
            Text(when (view.status) { "SUCCESS" -> "Connected"; "CONNECTING" -> "Connecting..."; else -> "Disconnected" })
            AnimatedVisibility(visible = view.status == "CONNECTING", content = progressIndicator)
            VSpacer()
            Button(onClick = {
                val server = view.server
                if (view.status != "STOP") {
                    // On confirm, interstitial B is shown with the disconnect broadcast as its
                    // follow-up.
                    trigger(LocalDialogData(type = LocalDialogType.CONFIRM, title = "Disconnect", message = "Stop the VPN connection?", positiveText = "Disconnect", negativeText = "Cancel", isShowBannerAds = true, isShowNativeAds = true, onPositiveClick = {
                        Ads.showInterB(activity) { context.sendBroadcast(Intent(context, DisconnectReceiver::class.java).setAction("DISCONNECT")) }
                    }))
                } else if (server == null) {
                    navController.navigate("servers")
                } else {
                    // prepare returns an intent only while consent is still needed; null means it
                    // is held, so connect goes straight on.
                    VpnService.prepare(context)?.let { consent.launch(it) } ?: connect(server)
                }
            }) { Text(if (view.status == "STOP") "Connect" else "Disconnect") }
            VSpacer()
            FlowRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center) {
                TextButton(onClick = { navController.navigate("servers") }) { Text("Servers") }
                TextButton(onClick = { navController.navigate("custom") }) { Text("Custom") }
                TextButton(onClick = { navController.navigate("appfilter") }) { Text("App filter") }
                TextButton(onClick = { navController.navigate("history") }) { Text("History") }
                TextButton(onClick = { navController.navigate("about") }) { Text("About") }
                // Each item's value is the lowercase protocol name that share and shareConfig
                // expect; the label is only its uppercase form.
                TextButton(onClick = {
                    trigger(LocalDialogData(type = LocalDialogType.SELECT, title = "Share the connection", negativeText = "Cancel", items = listOf("socks", "http", "shadowsocks", "vless").map { DialogSelectData(it, it.uppercase()) }, onItemClick = { share(it.value) }))
                }) { Text("Share") }
            }
            VSpacer()
            // Banner A is shown when loaded, else the other network's banner slot, whose value may
            // be null.
            Ads._bannerA.value?.let { BannerAd(it, Modifier.fillMaxWidth()) } ?: BannerAdIs(Ads._bannerIsA.value, Modifier.fillMaxWidth())
            // The same fallback for native ads: native A in the "full" layout, else the _nativeIs
            // value.
            Ads._nativeA.value?.let { NativeAd(Modifier.fillMaxWidth(), it, "full") } ?: NativeAdIs(Modifier.fillMaxWidth(), Ads._nativeIs.value)
        }
    }
}
