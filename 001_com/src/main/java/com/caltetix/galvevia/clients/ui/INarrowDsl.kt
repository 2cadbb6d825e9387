/*
 * Builder contract where callers register a main and a side composable, each taking an onSurface
 * flag and an action callback.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.Composable

@NarrowDslMarker
interface INarrowDsl {
    fun mainContent(content: @Composable (onSurface: Boolean, action: () -> Unit) -> Unit)
    fun sideContent(onSurface: Boolean = true, content: @Composable (onSurface: Boolean, action: () -> Unit) -> Unit)
}
