/*
 * Looks up items[index], passes it to contentType; an out-of-range index throws.
 */
package com.caltetix.galvevia.clients.ui

class ProjectPlotAreaItemContentTypeA(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
