/*
 * Property delegate that returns the nearest CLI.Commands.Project stored under key, checking the
 * current context before each ancestor via DetailsProjectLookup.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.BaseCliktCommand
import com.github.ajalt.clikt.core.selfAndAncestors
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

@PublishedApi internal class DetailsProjectDelegate<T : Any, V>(
    private val key: String,
): ReadOnlyProperty<BaseCliktCommand<*>, T> {
    override fun getValue(thisRef: BaseCliktCommand<*>, property: KProperty<*>): T {
        // When no context holds a project under key, !! throws. The cast to T is unchecked.
        @Suppress("UNCHECKED_CAST")
        return thisRef.currentContext.selfAndAncestors().mapNotNull(DetailsProjectLookup(key)).firstOrNull()!! as T
    }
}
