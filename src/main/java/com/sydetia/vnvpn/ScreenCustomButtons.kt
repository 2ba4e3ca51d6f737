/*
 * Underlined button labels for a row scope: "Cancel" in the negative color and "Add server" in the
 * positive color.
 */
package com.sydetia.vnvpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextDecoration
import com.sydetia.vnvpn.ui.theme.negativeColor
import com.sydetia.vnvpn.ui.theme.positiveColor

/**
 * The RowScope receiver matches the content slot of Material buttons.
 */
val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel", color = negativeColor, textDecoration = TextDecoration.Underline) }
val addServerButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Add server", color = positiveColor, textDecoration = TextDecoration.Underline)
}
