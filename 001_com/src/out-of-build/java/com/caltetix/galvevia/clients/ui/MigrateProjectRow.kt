/*
 * Renders one migration group as a row: the group name, a public/private segmented choice, the
 * names of the old projects it holds, and a forward button. The class is itself a composable
 * function, so callers invoke an instance to draw it. The visibility choice is handed straight to
 * the caller's onToggle, and the button hands the caller's projectsToDo and remapped states to a
 * MigrateProjectAction for its click.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caltetix.galvevia.common.HomeResponse

import kotlin.Triple

/**
 * All state lives with the caller: isPublic is read-only here, and the two MutableState lists are
 * only passed on, never read in this class.
 */
private class MigrateProjectRow(
    private val oldProjects: List<HomeResponse.NeededMigration.Migrate0To1.OldProject>,
    private val index: Int,
    private val name: String,
    private val isPublic: Boolean,
    private val onToggle: (Boolean) -> Unit,
    private val projectsToDo: MutableState<List<HomeResponse.NeededMigration.Migrate0To1.OldProject>>,
    private val remapped: MutableState<List<Triple<String, Boolean, List<HomeResponse.NeededMigration.Migrate0To1.OldProject>>>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(5.dp).width(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 lets this column take the width left over after the icon button.
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(name)
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    PublicChoiceButtons(isPublic, onToggle)
                }
                Column(
                    modifier = Modifier.padding(start = 5.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // An empty oldProjects list simply shows no names under the choice buttons.
                    for (proj in oldProjects) {
                        Text("${proj.name}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // Keyed only on oldProjects and index, so new projectsToDo or remapped state objects
            // with the same keys keep the action built first.
            val action = remember(
                oldProjects,
                index
            ) {
                MigrateProjectAction(
                    oldProjects,
                    index,
                    projectsToDo,
                    remapped
                )
            }
            // The action object serves directly as the click handler.
            IconButton(onClick = action) {
                Icon(Icons.Filled.ArrowForward, null)
            }
        }
    }
}
