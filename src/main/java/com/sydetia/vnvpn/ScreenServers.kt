/*
 * Builds the server list once from view.servers, limits it by a set of country codes kept as a
 * comma-joined preference, and measures a ping for each row in its own coroutine. The filter
 * dialog offers each distinct code found in the list; applying it updates the state and the
 * preference together, and the list recomposes from the new set.
 */
package com.sydetia.vnvpn

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sydetia.vnvpn.ui.ext.DialogFilterByCcData
import com.sydetia.vnvpn.ui.ext.HSpacer
import com.sydetia.vnvpn.ui.ext.LocalDialogData
import com.sydetia.vnvpn.ui.ext.LocalDialogTrigger
import com.sydetia.vnvpn.ui.ext.LocalDialogType

/**
 * The backend's and the custom servers, limited to the countries of the remembered filter (none
 * chosen shows all); tapping one selects it for the dashboard.
 */
@Composable
fun ScreenServers(navController: NavController, view: viewMain) {
    val context = LocalContext.current
    val trigger = LocalDialogTrigger.current
    val servers = remember { view.servers(context) }
    // An unset preference splits into one empty string, which the filter drops, giving an empty
    // set that shows every server.
    var filter by remember { mutableStateOf(Utils.loadPrefs(context, "FILTER-CC").split(",").filter { it.isNotEmpty() }.toSet()) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Servers", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Options come only from codes present in the list, uppercased for display, e.g.
            // servers in "de", "de" and "us" offer DE and US.
            TextButton(onClick = {
                val options = servers.map { it.cc }.distinct().map { DialogFilterByCcData(cc = it, flag = Utils.getFlagId(context, it), text = it.uppercase()) }
                trigger(LocalDialogData(type = LocalDialogType.FILTER, title = "Countries", options = options, selected = filter, positiveText = "Apply", negativeText = "Cancel", onPositiveFilterClick = { chosen ->
                    filter = chosen
                    Utils.savePrefs(context, "FILTER-CC", chosen.joinToString(","))
                }))
            }) { Text("Filter") }
            // Opens the add-server form; servers saved there join the list only when it is built
            // again.
            TextButton(onClick = { navController.navigate("custom") }) { Text("Custom") }
        }
        LazyColumn {
            // An empty filter passes everything; otherwise cc must equal a chosen code exactly, in
            // the case it is stored in.
            items(servers.filter { filter.isEmpty() || it.cc in filter }) { server ->
                ServerRow(server) {
                    // Sets the shared selection, then returns to whichever screen opened the list.
                    view.server = server
                    navController.popBackStack()
                }
            }
        }
    }
}

/**
 * Flag, hostname and the TCP ping of the endpoint ("999" is unreachable).
 */
@Composable
private fun ServerRow(server: ServerData, onClick: () -> Unit) {
    val context = LocalContext.current
    // Starts as null, shown as "...", and the ping runs again if the row is given a different
    // server.
    val ping by produceState<String?>(null, server) {
        value = Utils.ping(server.endpoint.substringBeforeLast(':'), server.endpoint.substringAfterLast(':').toIntOrNull() ?: 443, "TCP")
    }
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(Utils.getFlagBitmap(context, server.cc).asImageBitmap(), null, Modifier.size(36.dp, 24.dp))
        HSpacer(12.dp)
        Text(server.hostname, Modifier.weight(1f))
        Text(when (ping) { null -> "..."; "999" -> "Unreachable"; else -> "$ping ms" })
    }
}
