/*
 * Lets the user tick launcher apps into a stored package set and pick how that set is applied,
 * writing preferences on every change rather than when the screen is left. The app list is queried
 * once and kept by remember. The ticked set and the mode live in Compose state seeded from
 * preferences, so toggling recomposes the rows and the dialog label at once.
 */
package com.sydetia.vnvpn

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sydetia.vnvpn.ui.ext.DialogSelectData
import com.sydetia.vnvpn.ui.ext.LocalDialogData
import com.sydetia.vnvpn.ui.ext.LocalDialogTrigger
import com.sydetia.vnvpn.ui.ext.LocalDialogType

/**
 * The launchable apps. Checked ones go into DATA-BLAPPFILTER, joined by "\u2022" as the service
 * splits it; DATA-APPFILTER "false" keeps them out of the tunnel, "true" routes only
 * DATA-DFAPPFILTER less them.
 */
@Composable
fun ScreenAppFilter(navController: NavController, view: viewMain) {
    val context = LocalContext.current
    val trigger = LocalDialogTrigger.current
    val packageManager = context.packageManager
    // Queries every activity that answers MAIN with LAUNCHER, so an app with two launcher entries
    // shows up twice until distinctBy keeps the first per package; labels are lowercased only for
    // sorting, so "apple" comes before "Zoom".
    val apps = remember {
        packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.loadLabel(packageManager).toString() to it.activityInfo.packageName }.distinctBy { it.second }.sortedBy { it.first.lowercase() }
    }
    // Splitting an unset preference yields one empty string, which the blank filter drops, so
    // nothing stored gives an empty set.
    var checked by remember { mutableStateOf(Utils.loadPrefs(context, "DATA-BLAPPFILTER").split("\u2022").filter { it.isNotBlank() }.toSet()) }
    // An unset mode reads as "false", the first option and the same default the dashboard sends to
    // the service.
    var mode by remember { mutableStateOf(Utils.loadPrefs(context, "DATA-APPFILTER").ifEmpty { "false" }) }
    val modes = listOf(DialogSelectData("false", "Keep checked apps out of the VPN"), DialogSelectData("true", "Only default apps, less checked ones"))
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("App filter", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
        }
        // The label picks the first option only for exactly "false"; any other stored value shows
        // the second.
        TextButton(onClick = {
            trigger(LocalDialogData(type = LocalDialogType.SELECT, title = "Filter mode", items = modes, negativeText = "Cancel", onItemClick = {
                mode = it.value
                Utils.savePrefs(context, "DATA-APPFILTER", it.value)
            }))
        }) { Text("Mode: " + (if (mode == "false") modes[0] else modes[1]).text) }
        LazyColumn {
            items(apps) { (label, packageName) ->
                Row(Modifier.fillMaxWidth().clickable {
                    // Builds a new set instead of mutating, so the state change is seen and the
                    // rows recompose; the whole set is then rewritten with the same separator,
                    // e.g. {a.b, c.d} is saved as a.b, the separator, then c.d.
                    checked = if (packageName in checked) checked - packageName else checked + packageName
                    Utils.savePrefs(context, "DATA-BLAPPFILTER", checked.joinToString("\u2022"))
                }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null onCheckedChange leaves the box display-only, so taps fall through to
                    // the row's clickable, which owns the toggle.
                    Checkbox(checked = packageName in checked, onCheckedChange = null)
                    Column {
                        Text(label)
                        Text(packageName, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
