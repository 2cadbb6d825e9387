/*
 * Fetches the project stored under a key in a Clikt context's data, else null.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.Context

internal class ProjectContextLookup(private val key: String) : (Context) -> CLI.Commands.Project? {
    override fun invoke(context: Context): CLI.Commands.Project? = context.data[key] as? CLI.Commands.Project
}
