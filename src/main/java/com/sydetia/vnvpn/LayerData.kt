package com.sydetia.vnvpn

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/**
 * One image layer: a drawable, the 4x5 color matrix it is drawn through, and its scale.
 */
data class LayerData(
    val imageId: Int,
    val matrix: FloatArray,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f
)

/**
 * A triangle of the shuffled layer and its centroid.
 */
data class GlassShardData(
    val center: Offset,
    val path: Path
)

data class BackgroundData(
    val layerBot: LayerData
)
