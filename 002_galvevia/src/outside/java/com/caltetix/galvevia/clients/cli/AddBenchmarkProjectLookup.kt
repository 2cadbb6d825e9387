/*
 * Reads a key from a Clikt context's data map; non-Project values come back as null.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.Context

class AddBenchmarkProjectLookup(private val key: String) : (Context) -> CLI.Commands.Project? {
    override fun invoke(context: Context): CLI.Commands.Project? {
        return context.data[key] as? CLI.Commands.Project
    }

}
