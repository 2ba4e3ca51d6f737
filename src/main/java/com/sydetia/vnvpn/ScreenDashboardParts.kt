/*
 * Shared dashboard visuals: a full-screen background drawn from one layer of a BackgroundData, and
 * a large circular progress spinner.
 */
package com.sydetia.vnvpn

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.unit.dp
import com.sydetia.vnvpn.ui.theme.positiveColor

val backgroundLayer: @Composable (BackgroundData) -> Unit = { config: BackgroundData ->
    Box(modifier = Modifier.fillMaxSize()) {
        // Only layerBot is drawn, and SrcOver blending composites it normally over what lies
        // beneath.
        ShuffledImageLayer(layerData = config.layerBot, blendMode = BlendMode.SrcOver)
    }
}
/**
 * The AnimatedVisibilityScope receiver lets this be passed as AnimatedVisibility content. The
 * track uses the theme's primary color at 95% opacity.
 */
val progressIndicator: @Composable (AnimatedVisibilityScope.() -> Unit) = { CircularProgressIndicator(modifier = Modifier.size(64.dp), color = positiveColor, strokeWidth = 8.dp, trackColor =  MaterialTheme.colorScheme.primary.copy(alpha = 0.95f)) }
