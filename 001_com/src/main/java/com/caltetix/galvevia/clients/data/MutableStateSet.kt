/*
 * Compose-observable set built on a snapshot state map whose keys are the elements, with Unit as a
 * placeholder value. A separate revision counter is incremented by every mutating call, even one
 * that changes nothing, such as removing an absent element or adding an empty collection.
 */
package com.caltetix.galvevia.clients.data

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.caltetix.galvevia.clients.immutable

class MutableStateSet<T> {
    private val _internal = mutableStateMapOf<T, Unit>()
    private val _revision = mutableStateOf(0)
    val revision: State<Int> = _revision.immutable()

    fun add(element: T) { _internal[element] = Unit; _revision.value++ }
    fun remove(element: T) { _internal.remove(element); _revision.value++ }
    /**
     * A toggle raises revision by 2, once inside add or remove and once here.
     */
    fun toggle(element: T) { if (contains(element)) remove(element) else add(element); _revision.value++ }

    fun addAll(elements: Collection<T>) { _internal.putAll(elements.map { Pair(it, Unit) }); _revision.value++ }
    fun removeAll(elements: Collection<T>) { elements.forEach { _internal.remove(it) }; _revision.value++ }
    fun clear() { _internal.clear(); _revision.value++ }

    val size: Int get() = _internal.size
    fun isEmpty(): Boolean = _internal.isEmpty()
    fun contains(element: T): Boolean = _internal.containsKey(element)
    fun toSet(): Set<T> = _internal.keys
}
