/*
 * Ignores the given item and returns null for every input.
 */
package com.caltetix.galvevia.clients.ui

object ProjectPlotAreaDefaultKeyA : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
