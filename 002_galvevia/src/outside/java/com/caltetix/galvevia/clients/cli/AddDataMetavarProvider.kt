/*
 * Supplies the Clikt context's localized default metavar, the placeholder shown in help.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.Context

object AddDataMetavarProvider : (Context) -> String {
    override fun invoke(context: Context): String {
        return context.localization.defaultMetavar()
    }
}
