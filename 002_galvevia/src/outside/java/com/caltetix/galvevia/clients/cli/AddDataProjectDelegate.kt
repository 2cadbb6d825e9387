/*
 * Property delegate that walks the command's current context, then each ancestor, and returns the
 * first CLI.Commands.Project stored under key.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.BaseCliktCommand
import com.github.ajalt.clikt.core.selfAndAncestors
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

@PublishedApi internal class AddDataProjectDelegate<T : Any, V>(
    private val key: String,
): ReadOnlyProperty<BaseCliktCommand<*>, T> {
    override fun getValue(thisRef: BaseCliktCommand<*>, property: KProperty<*>): T {
        // When no context in the chain holds a project under key, !! throws. The cast to T is
        // unchecked.
        @Suppress("UNCHECKED_CAST")
        return thisRef.currentContext.selfAndAncestors().mapNotNull(AddDataProjectLookup(key)).firstOrNull()!! as T
    }
}
