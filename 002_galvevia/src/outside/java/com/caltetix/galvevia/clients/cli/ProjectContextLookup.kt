package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.Context

internal class ProjectContextLookup(private val key: String) : (Context) -> CLI.Commands.Project? {
    /**
     * Returns null when the key is absent or holds another type.
     */
    override fun invoke(it: Context): CLI.Commands.Project? = it.data[key] as? CLI.Commands.Project
}
