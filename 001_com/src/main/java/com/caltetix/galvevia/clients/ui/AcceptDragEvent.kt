/*
 * A drag-and-drop filter that accepts every event without inspecting it.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.ui.draganddrop.DragAndDropEvent

object AcceptDragEvent: (DragAndDropEvent) -> Boolean {
    override fun invoke(event: DragAndDropEvent): Boolean {
        return true
    }
}
