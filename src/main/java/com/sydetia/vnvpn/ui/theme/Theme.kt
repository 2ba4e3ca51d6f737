package com.sydetia.vnvpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val backgroundColor1 = Color(0xFF0E1A2B)
val positiveColor = Color(0xFF4CAF50)
val negativeColor = Color(0xFFE57373)
val neutralColor = Color(0xFF90A4AE)

/**
 * Dark scheme, matching the light status and navigation bar icons that mainContent sets.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF64B5F6), background = backgroundColor1, surface = Color(0xFF1B2A3D)), content = content)
}
