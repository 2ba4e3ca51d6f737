/*
 * Asks the backend once per attempt, using the advertising ID, and copies the answer's top-level
 * keys into preferences. It then picks a first server if none is selected and replaces itself with
 * the dashboard. Retry works only by bumping attempt, which restarts the keyed effect, and the
 * spinner shows while a request is running.
 */
package com.sydetia.vnvpn

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.sydetia.vnvpn.ui.ext.LocalDialogData
import com.sydetia.vnvpn.ui.ext.LocalDialogTrigger
import com.sydetia.vnvpn.ui.ext.LocalDialogType
import com.sydetia.vnvpn.ui.ext.VSpacer
import org.json.JSONObject

/**
 * Asks the backend for the configuration, saves each of its keys as a preference and goes on to
 * the dashboard. An empty answer offers Retry.
 */
@Composable
fun ScreenLoading(navController: NavController, view: viewMain) {
    val context = LocalContext.current
    val trigger = LocalDialogTrigger.current
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed on attempt, so each Retry increment launches a fresh request.
    LaunchedEffect(attempt) {
        val answer = Utils.requestUrlX(Utils.getAdvertisingId(context))
        if (answer.isEmpty()) {
            // Retry is the only action offered, so the flow can only go forward by trying again.
            trigger(LocalDialogData(type = LocalDialogType.CONFIRM, title = "No connection", message = "The server list could not be loaded.", positiveText = "Retry", isForceDialog = true, onPositiveClick = { attempt++ }))
            return@LaunchedEffect
        }
        val json = JSONObject(answer)
        // Each key overwrites any preference of the same name.
        json.keys().forEach { Utils.savePrefs(context, it, json.getString(it)) }
        // An existing selection is kept; otherwise the first of view.servers is taken, or null
        // when that list is empty.
        if (view.server == null) view.server = view.servers(context).firstOrNull()
        // popUpTo with inclusive drops loading from the back stack, so Back from the dashboard
        // does not return here.
        navController.navigate("dashboard") { popUpTo("loading") { inclusive = true } }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("VN VPN", style = MaterialTheme.typography.headlineMedium)
        VSpacer()
        AnimatedVisibility(visible = true, content = progressIndicator)
        VSpacer()
        Text("Loading...")
    }
}
