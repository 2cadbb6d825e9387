package com.caltetix.galvevia.clients.ui

class ItemKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
): (Int) -> Any {
    /**
     * Index must lie within items, or indexing throws.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
