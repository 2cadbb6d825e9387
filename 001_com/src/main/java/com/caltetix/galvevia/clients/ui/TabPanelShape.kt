/*
 * Outlines a panel whose tab sticks out at the top-left: a strip of tab height spans the full
 * width, and a body below it fills everything to the right of the tab width. Dp values become
 * pixels through the density, and a single radius rounds both left corners of the tab and the
 * body's bottom-left corner.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import com.caltetix.galvevia.clients.app

class TabPanelShape(
    val tabWidth: Dp,
    val tabHeight: Dp = tabWidth,
    val cornerRadius: CornerSize,
): Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline = with(density) {
        val (tabWpx, tabHpx, rpx) = (tabWidth.toPx() to tabHeight.toPx()) app cornerRadius.toPx(size, this)
        val radius = CornerRadius(rpx, rpx)
        val main = Path().apply {
            // For a 300×200 px size and a 40 px tab, this body covers x 40–300 over the full
            // height, while the strip below covers y 0–40 across all 300 px.
            addRoundRect(RoundRect(Rect(Offset(tabWpx, 0f), Size(size.width - tabWpx, size.height)), topLeft = CornerRadius.Zero, topRight = CornerRadius.Zero, bottomRight = CornerRadius.Zero, bottomLeft = radius))
            addRoundRect(RoundRect(Rect(Offset(0f, 0f), Size(size.width, tabHpx)), topLeft = radius, topRight = CornerRadius.Zero, bottomRight = CornerRadius.Zero, bottomLeft = radius))
        }

        Outline.Generic(main)
    }
}
