/*
 * Puts a list of old projects back onto the projects-to-do state and then replaces the remapped
 * state with the result of removeAt(idx). The append comes first, keeps existing entries ahead and
 * does not filter duplicates.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import com.caltetix.galvevia.clients.removeAt
import com.caltetix.galvevia.common.HomeResponse
import kotlin.Triple

class MoveOldProjects(private val old: List<HomeResponse.NeededMigration.Migrate0To1.OldProject>, private val idx: Int, private val projectsToDo: MutableState<List<HomeResponse.NeededMigration.Migrate0To1.OldProject>>, private val remapped: MutableState<List<Triple<String, Boolean, List<HomeResponse.NeededMigration.Migrate0To1.OldProject>>>>): () -> Unit {
    override fun invoke() {
        projectsToDo.value = projectsToDo.value + old
        remapped.value = remapped.value.removeAt(idx)
    }
}
