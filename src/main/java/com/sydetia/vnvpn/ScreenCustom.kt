/*
 * Collects four text fields for a user-defined server, checks only that endpoint and UUID are
 * non-blank, and appends the server as JSON to the array under CUSTOM-SERVERS before going back.
 * Field values sit in remember state, not saved state.
 */
package com.sydetia.vnvpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sydetia.vnvpn.ui.ext.LocalDialogData
import com.sydetia.vnvpn.ui.ext.LocalDialogTrigger
import com.sydetia.vnvpn.ui.ext.LocalDialogType
import org.json.JSONArray

/**
 * A server of the user's own, kept in the custom list beside the backend's.
 */
@Composable
fun ScreenCustom(navController: NavController, view: viewMain) {
    val context = LocalContext.current
    val trigger = LocalDialogTrigger.current
    val hostname = remember { mutableStateOf("") }
    val endpoint = remember { mutableStateOf("") }
    val uuid = remember { mutableStateOf("") }
    val cc = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Custom server", style = MaterialTheme.typography.titleLarge)
        // Pairs each label with its state holder so one loop draws all four fields, in this
        // on-screen order.
        listOf("Hostname" to hostname, "Endpoint (host:port)" to endpoint, "UUID" to uuid, "Country code" to cc).forEach { (label, state) ->
            OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        }
        Row {
            TextButton(onClick = { navController.popBackStack() }, content = cancelButtonText)
            TextButton(onClick = {
                if (endpoint.value.isBlank() || uuid.value.isBlank()) {
                    trigger(LocalDialogData(type = LocalDialogType.TOAST, message = "Endpoint and UUID are required"))
                } else {
                    // Every value is trimmed; a blank hostname falls back to the endpoint, and the
                    // country code is lowercased, e.g. " US " becomes "us".
                    val server = ServerData(hostname.value.trim().ifEmpty { endpoint.value.trim() }, endpoint.value.trim(), uuid.value.trim(), cc.value.trim().lowercase())
                    // Parses the stored array, appends the new object and rewrites the whole
                    // preference; no duplicate check is made, so adding the same server twice
                    // stores two entries.
                    Utils.savePrefs(context, "CUSTOM-SERVERS", JSONArray(ServerData.objects(Utils.loadPrefs(context, "CUSTOM-SERVERS")) + server.toJson()).toString())
                    navController.popBackStack()
                }
            }, content = addServerButtonText)
        }
    }
}
