/*
 * Reads the value under key in a context's data and gives null unless it is a
 * CLI.Commands.Project.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.Context

internal class AddVersionProjectLookup(private val key: String): (Context) -> CLI.Commands.Project? {
    override fun invoke(context: Context): CLI.Commands.Project? {
        return context.data[key] as? CLI.Commands.Project
    }
}
