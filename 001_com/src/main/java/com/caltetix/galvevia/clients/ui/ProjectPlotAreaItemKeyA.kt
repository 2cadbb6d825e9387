/*
 * Turns an index into a non-null key by calling key on items[index].
 */
package com.caltetix.galvevia.clients.ui

class ProjectPlotAreaItemKeyA(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
