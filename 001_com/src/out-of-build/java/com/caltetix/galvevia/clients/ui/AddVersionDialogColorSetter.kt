/*
 * Adapts a (Color) -> Unit callback by forwarding each picked color to setAddVersionDialogColor
 * with the held state.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private class AddVersionDialogColorSetter(private val color: MutableState<Color>) : (Color) -> Unit {
    override fun invoke(picked: Color) = setAddVersionDialogColor(color, picked)
}
