/*
 * Supplies a read-only command property that returns the project found under a key in the current
 * Clikt context or its ancestors. If none is found, it stores the given project in the current
 * context.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.BaseCliktCommand
import com.github.ajalt.clikt.core.selfAndAncestors
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.sequences.firstOrNull
import kotlin.sequences.mapNotNull

internal class ProjectDelegate<T, V>(private val key: String, private val project: CLI.Commands.Project) : ReadOnlyProperty<BaseCliktCommand<*>, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: BaseCliktCommand<*>, property: KProperty<*>): T {
        val thisCtx = thisRef.currentContext
        // The nearest context that holds the key wins.
        return (thisCtx.selfAndAncestors().mapNotNull(ProjectContextLookup(key)).firstOrNull() ?: project.also {
            // Storing it here lets later reads from this command or its subcommands reuse this
            // same project.
            thisCtx.data[key] = it
        }) as T
    }
}
