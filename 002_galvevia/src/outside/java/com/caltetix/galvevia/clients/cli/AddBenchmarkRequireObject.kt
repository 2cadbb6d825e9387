/*
 * Property delegate that walks a command's context, then its ancestors, and returns the nearest
 * CLI.Commands.Project stored under the key.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.BaseCliktCommand
import com.github.ajalt.clikt.core.selfAndAncestors
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AddBenchmarkRequireObject<T, V>(private val key: String) :
    ReadOnlyProperty<BaseCliktCommand<*>, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: BaseCliktCommand<*>, property: KProperty<*>): T {
        // Throws NullPointerException when no context in the chain holds a Project under key.
        return thisRef.currentContext.selfAndAncestors()
            .mapNotNull(AddBenchmarkProjectLookup(key))
            .firstOrNull()!! as T
    }
}
