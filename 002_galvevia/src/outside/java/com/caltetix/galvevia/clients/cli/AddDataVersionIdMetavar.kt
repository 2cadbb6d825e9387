/*
 * Returns the asking context's localized default metavar as the placeholder string for help text.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.Context

internal object AddDataVersionIdMetavar: (Context) -> String {
    override fun invoke(context: Context): String {
        return context.localization.defaultMetavar()
    }
}
