/*
 * Returns null as the content type for each index of items.
 */
package com.caltetix.galvevia.clients.ui

class ItemContentTypeFunction<T>(private val items: List<T>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
