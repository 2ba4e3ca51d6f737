/*
 * Composables for blank gaps and for solid or dashed divider lines, horizontal or vertical. `size`
 * is always the empty margin on each side of the line, and `height` or `width` is its thickness.
 * Every line is drawn in the theme's outlineVariant color.
 */
package com.sydetia.vnvpn.ui.ext

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Empty horizontal gap of width size, with no line drawn.
 */
@Composable
fun HSpacer(size: Dp = 16.dp) {
    Spacer(Modifier.width(size))
}

/**
 * Full-width solid line; with defaults it takes 16 + 1 + 16 = 33dp of vertical space.
 */
@Composable
fun HLSpacer(
    size: Dp = 16.dp,
    height: Dp = 1.dp,
) {
    // Padding comes before background, so only the inner thickness is filled and the margins stay
    // clear.
    Spacer(
        modifier = Modifier
            .padding(
                horizontal = 0.dp, vertical = size
            )
            .fillMaxWidth()
            .height(height)
            .background(MaterialTheme.colorScheme.outlineVariant)
    )
}

@Composable
fun HLDSpacer(
    size: Dp = 16.dp,
    height: Dp = 1.dp,
    dash: Dp = 4.dp,
    gap: Dp = 4.dp,
) {
    // The theme color is read here because the drawBehind lambda is not composable.
    val color = MaterialTheme.colorScheme.outlineVariant
    Spacer(
        modifier = Modifier
            .padding(
                horizontal = 0.dp, vertical = size
            )
            .fillMaxWidth()
            .height(height)
            .drawBehind {
                // Inside drawBehind, this.size is the drawing area in pixels and shadows the size
                // parameter; dash and gap repeat as 4dp on, 4dp off by default.
                val pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(dash.toPx(), gap.toPx()),
                    phase = 0f
                )
                // Dashed line across the vertical middle of the spacer
                drawLine(
                    color = color,
                    start = Offset(x = 0f, y = this.size.height / 2),
                    end = Offset(x = this.size.width, y = this.size.height / 2),
                    strokeWidth = height.toPx(),
                    pathEffect = pathEffect
                )
            }
    )
}

/**
 * Empty vertical gap of height size.
 */
@Composable
fun VSpacer(size: Dp = 16.dp) {
    Spacer(Modifier.height(size))
}

/**
 * Vertical line whose length is fixed at 24dp, with size of clear space on its left and right.
 */
@Composable
fun VLSpacer(
    size: Dp = 16.dp,
    width: Dp = 1.dp,
) {
    Spacer(
        modifier = Modifier
            .padding(
                horizontal = size, vertical = 0.dp
            )
            .width(width)
            .height(24.dp)
            .background(MaterialTheme.colorScheme.outlineVariant)
    )
}

/**
 * Unlike VLSpacer, this takes the line's length as the height parameter.
 */
@Composable
fun VLDSpacer(
    dash: Dp = 4.dp,
    gap: Dp = 4.dp,
    height: Dp = 24.dp,
    size: Dp = 16.dp,
    width: Dp = 1.dp,
) {
    // The color is read outside the draw lambda, as in HLDSpacer.
    val color = MaterialTheme.colorScheme.outlineVariant
    Spacer(
        modifier = Modifier
            .padding(
                horizontal = size, vertical = 0.dp
            )
            .width(width)
            .height(height)
            .drawBehind {
                val pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(dash.toPx(), gap.toPx()),
                    phase = 0f
                )
                // Dashed line down the horizontal middle of the spacer
                drawLine(
                    color = color,
                    start = Offset(x = this.size.width / 2, y = 0f),
                    end = Offset(x = this.size.width / 2, y = this.size.height),
                    strokeWidth = width.toPx(),
                    pathEffect = pathEffect
                )
            },
    )
}
