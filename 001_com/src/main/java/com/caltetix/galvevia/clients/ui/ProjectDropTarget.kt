/*
 * Compose drag-and-drop target for one named remapped entry: a dropped project leaves the to-do
 * list and joins that entry's project list. Like the global target, it sets showTargets at drag
 * start and clears it at drag end. It shares the projectsToDo and remapped states with that
 * target. Each list is replaced with a new one rather than changed in place.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import com.caltetix.galvevia.clients.app
import com.caltetix.galvevia.clients.drop
import com.caltetix.galvevia.common.HomeResponse

class ProjectDropTarget(
    private val showTargets: MutableState<Boolean>,
    private val name: String, // the name of the project being remapped into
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
        // Returns false and changes no state when drop yields no project.
        val got = drop(event, HomeResponse.NeededMigration.Migrate0To1.OldProject.serializer()) ?: return false
        println("DROP ONTO $name")
        projectsToDo.value = projectsToDo.value.filter { it.id != got.id }
        // add the dropped project to the first entry with this name; the list is left as is if there is none
        val current = remapped.value
        val idx = current.indexOfFirst { it.first == name }
        // Copying into a new ArrayList leaves the old list untouched; e.g. entries [A, B] with
        // name B become [A, B'], where B' keeps B's flag and has the dropped project appended.
        remapped.value = if(idx == -1) current else ArrayList(current).also {
            val p = it[idx]
            it[idx] = (p.first to p.second).app(p.third + got)
        }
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
