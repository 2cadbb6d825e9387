/*
 * STAND-IN: the colour picker library the version dialogs import (com.kborowy.colorpicker) is not
 * served by Maven Central. This is a plain picker with the one composable and parameters the
 * dialogs call: a preview and one slider per red, green and blue channel.
 */
package com.kborowy.colorpicker

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun KolorPicker(
    color: Color,
    onColorChange: (Color) -> Unit,
    modifier: Modifier = Modifier,
    showColorPreview: Boolean = true,
) {
    Column(modifier) {
        if (showColorPreview) Box(Modifier.fillMaxWidth().height(40.dp).background(color))
        Slider(color.red, { onColorChange(color.copy(red = it)) }, colors = SliderDefaults.colors(thumbColor = Color.Red))
        Slider(color.green, { onColorChange(color.copy(green = it)) }, colors = SliderDefaults.colors(thumbColor = Color.Green))
        Slider(color.blue, { onColorChange(color.copy(blue = it)) }, colors = SliderDefaults.colors(thumbColor = Color.Blue))
        if (!showColorPreview) Box(Modifier.fillMaxWidth().height(20.dp).background(color))
    }
}
