/*
 * Centers the app label and this package's version name on the screen, with a Back button that
 * pops the navigation stack; the view argument is not used.
 */
package com.sydetia.vnvpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController

@Composable
fun ScreenAbout(navController: NavController, view: viewMain) {
    val context = LocalContext.current
    val packageManager = context.packageManager
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(packageManager.getApplicationLabel(context.applicationInfo).toString(), style = MaterialTheme.typography.headlineMedium)
        // Flags of 0 ask for the plain package record of this app itself; a null versionName would
        // be concatenated as the text "null".
        Text("Version " + packageManager.getPackageInfo(context.packageName, 0).versionName)
        TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
    }
}
