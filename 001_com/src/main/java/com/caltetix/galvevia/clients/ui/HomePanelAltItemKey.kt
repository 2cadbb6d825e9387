/*
 * Maps a list index to the key of the item there.
 */
package com.caltetix.galvevia.clients.ui

private class HomePanelAltItemKey(
    private val key: (Any?) -> Any, private val items: List<Any?>
): (Int) -> Any
{

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
