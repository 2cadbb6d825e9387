/*
 * Compose drag-and-drop target that takes a dropped project out of the to-do list and adds it as a
 * new remapped entry of its own. showTargets is set true when a drag session starts and false when
 * it ends, so drop zones can show only during a drag. The other callbacks keep the default
 * behaviour.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import com.caltetix.galvevia.clients.app
import com.caltetix.galvevia.clients.drop
import com.caltetix.galvevia.common.HomeResponse

class GlobalDropTarget(
    private val showTargets: MutableState<Boolean>,
    private val projectsToDo: MutableState<List<HomeResponse.NeededMigration.Migrate0To1.OldProject>>,
    private val remapped: MutableState<List<Triple<String, Boolean, List<HomeResponse.NeededMigration.Migrate0To1.OldProject>>>>,
): DragAndDropTarget {
    override fun onStarted(event: DragAndDropEvent) {
        showTargets.value = true
        super.onStarted(event)
    }

    override fun onEnded(event: DragAndDropEvent) {
        showTargets.value = false
        super.onEnded(event)
    }

    override fun onDrop(event: DragAndDropEvent): Boolean {
        // When drop yields null, the drop is refused by returning false and neither list changes.
        val got = drop(event, HomeResponse.NeededMigration.Migrate0To1.OldProject.serializer()) ?: return false
        println("DROP ONTO global")
        // Filtering by id removes every copy of the project, and changes nothing if it was not in
        // the to-do list.
        projectsToDo.value = projectsToDo.value.filter { it.id != got.id }
        // The appended entry is named after the project, has its flag set to false and holds only
        // this project.
        remapped.value = remapped.value + (got.name to false).app(listOf(got))
        return true
    }

    override fun onEntered(event: DragAndDropEvent) {
        super.onEntered(event)
    }

    override fun onMoved(event: DragAndDropEvent) {
        super.onMoved(event)
    }

    override fun onExited(event: DragAndDropEvent) {
        super.onExited(event)
    }

    override fun onChanged(event: DragAndDropEvent) {
        super.onChanged(event)
    }
}
