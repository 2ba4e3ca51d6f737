/*
 * Lists the JSON objects stored under HISTORY, each drawn as a server with the time it was saved.
 * Tapping a row writes that server into the shared view and goes back; Clear empties the
 * preference after confirmation. The list is read once into state, so entries written elsewhere
 * while the screen stays open do not appear.
 */
package com.sydetia.vnvpn

import android.text.format.DateFormat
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sydetia.vnvpn.ui.ext.HSpacer
import com.sydetia.vnvpn.ui.ext.LocalDialogData
import com.sydetia.vnvpn.ui.ext.LocalDialogTrigger
import com.sydetia.vnvpn.ui.ext.LocalDialogType

/**
 * Past successful connections, newest first; tapping one selects its server.
 */
@Composable
fun ScreenHistory(navController: NavController, view: viewMain) {
    val context = LocalContext.current
    val trigger = LocalDialogTrigger.current
    // Each entry is a JSON object holding the server fields plus a "time" in epoch milliseconds,
    // which the rows read back.
    var entries by remember { mutableStateOf(ServerData.objects(Utils.loadPrefs(context, "HISTORY"))) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("History", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Clearing writes an empty string and resets the state together, so the list empties
            // without a reload.
            TextButton(onClick = {
                trigger(LocalDialogData(type = LocalDialogType.CONFIRM, title = "Clear history", message = "Remove every entry?", positiveText = "Clear", negativeText = "Cancel", onPositiveClick = {
                    Utils.savePrefs(context, "HISTORY", "")
                    entries = emptyList()
                }))
            }) { Text("Clear") }
            TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
        }
        LazyColumn {
            // The server is rebuilt from its entry whenever the row is composed.
            items(entries) { entry ->
                val server = ServerData.fromJson(entry)
                Row(Modifier.fillMaxWidth().clickable {
                    // The dashboard reads this shared selection once popBackStack returns to it.
                    view.server = server
                    navController.popBackStack()
                }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(Utils.getFlagBitmap(context, server.cc).asImageBitmap(), null, Modifier.size(36.dp, 24.dp))
                    HSpacer(12.dp)
                    Column {
                        Text(server.hostname)
                        // getLong throws when an entry has no "time" key; HH gives a 24-hour clock
                        // in the device's time zone.
                        Text(DateFormat.format("yyyy-MM-dd HH:mm:ss", entry.getLong("time")).toString(), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
