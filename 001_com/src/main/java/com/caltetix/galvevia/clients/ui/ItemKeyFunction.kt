/*
 * Maps an index to key(index, items[index]) for item keys.
 */
package com.caltetix.galvevia.clients.ui

class ItemKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
): (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
