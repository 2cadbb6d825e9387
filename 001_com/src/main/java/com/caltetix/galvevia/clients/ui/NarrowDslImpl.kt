/*
 * Stores the composables and the side surface flag passed through INarrowDsl, so a caller can read
 * them back after running a builder block.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.Composable

class NarrowDslImpl: INarrowDsl {
    /**
     * Each slot starts as an empty composable, and a later call replaces whatever was set before.
     */
    var main: @Composable (Boolean, () -> Unit) -> Unit = { _, _ -> }
        private set
    var side: @Composable (Boolean, () -> Unit) -> Unit = { _, _ -> }
        private set
    /**
     * Stays true until sideContent is called, matching the interface's default argument.
     */
    var sideSurface = true
        private set

    override fun mainContent(content: @Composable (onSurface: Boolean, action: () -> Unit) -> Unit) {
        main = content
    }

    override fun sideContent(
        onSurface: Boolean,
        content: @Composable (onSurface: Boolean, action: () -> Unit) -> Unit
    ) {
        sideSurface = onSurface
        side = content
    }
}
