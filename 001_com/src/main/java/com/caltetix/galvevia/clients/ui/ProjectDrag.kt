/*
 * Drag-start callback that ignores the touch offset and turns its single project into drag
 * transfer data through drag, using the OldProject serializer.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.geometry.Offset
import com.caltetix.galvevia.clients.drag
import com.caltetix.galvevia.common.HomeResponse

class ProjectDrag(
    private val project: HomeResponse.NeededMigration.Migrate0To1.OldProject
): (Offset) -> DragAndDropTransferData {
    override fun invoke(offset: Offset): DragAndDropTransferData = drag(project, HomeResponse.NeededMigration.Migrate0To1.OldProject.serializer())
}
