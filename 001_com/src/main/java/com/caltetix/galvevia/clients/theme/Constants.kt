/*
 * Shared theme values: a link color and a composition local for the current UiMode, defaulting to
 * MOBILE.
 */
package com.caltetix.galvevia.clients.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

val linkColor = Color(0xFF64B5F6)

val GlobalUiMode = compositionLocalOf { UiMode.MOBILE }
