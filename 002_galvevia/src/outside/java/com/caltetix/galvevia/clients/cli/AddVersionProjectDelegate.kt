/*
 * Property delegate that searches the current context and then its ancestors, nearest first, and
 * returns the first CLI.Commands.Project found under key via AddVersionProjectLookup.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.BaseCliktCommand
import com.github.ajalt.clikt.core.selfAndAncestors
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

@PublishedApi internal class AddVersionProjectDelegate<T : Any, V>(
    private val key: String,
): ReadOnlyProperty<BaseCliktCommand<*>, T> {
    override fun getValue(thisRef: BaseCliktCommand<*>, property: KProperty<*>): T {
        // If no context in the chain has a matching project, !! throws. The cast to T is
        // unchecked.
        @Suppress("UNCHECKED_CAST")
        return thisRef.currentContext.selfAndAncestors().mapNotNull(AddVersionProjectLookup(key)).firstOrNull()!! as T
    }
}
