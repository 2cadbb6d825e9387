/*
 * Fetches the value stored under key in a context's data, giving null when it is absent or not a
 * CLI.Commands.Project.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.Context

internal class AddDataProjectLookup(private val key: String): (Context) -> CLI.Commands.Project? {
    override fun invoke(context: Context): CLI.Commands.Project? {
        return context.data[key] as? CLI.Commands.Project
    }
}
