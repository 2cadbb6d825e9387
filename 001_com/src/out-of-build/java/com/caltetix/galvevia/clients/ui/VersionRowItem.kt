/*
 * Draws one row of a lazy list of versions from shared filter, baseline, editable and deleting
 * state held in constructor fields. Clicking the row calls VersionFilterAction. A version outside
 * the filter gets a strike line and a disabled baseline button. A delete button appears only while
 * editable is true.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.MutableStateSet
import com.caltetix.galvevia.clients.data.ProjectVM

class VersionRowItem (
    private val items: List<Pair<*, ProjectVM.Version>>,
    private val versionFilter: MutableStateSet,
    private val versions: State<List<ProjectVM.Version>>,
    private val baseline: MutableState<ProjectVM.Version?>,
    private val editable: State<Boolean>,
    private val deletingVersion: MutableState<ProjectVM.Version?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Only the pair's second element is used, and i must be a valid index into items.
        val lbl = items[i].second
        // The click lambda is rebuilt only when the filter, the versions state or the label
        // changes.
        Box(modifier = Modifier.fillMaxWidth().clickable(onClick = remember(versionFilter, versions, lbl) { { VersionFilterAction (versionFilter, lbl, baseline, versions) } }), contentAlignment = Alignment.TopStart) {
            Row {
                // Weight 1f gives the label all the width the icon buttons leave.
                Box(modifier = Modifier.weight(1f)) {
                    QuickVersion(lbl, !versionFilter.contains(lbl))
                    // Strike through versions that are not in the filter
                    if (!versionFilter.contains(lbl)) {
                        // matchParentSize fits the overlay to the label box, so the centered
                        // divider spans the label.
                        Box(modifier = Modifier.matchParentSize()) {
                            HorizontalDivider(modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                                thickness = 3.dp, color = LocalContentColor.current)
                        }
                    }
                }

                // BaselineAction can only be reached for versions in the filter.
                IconButton(onClick = remember(lbl) { { BaselineAction(lbl, baseline) } }, modifier = Modifier.align(Alignment.CenterVertically),
                    enabled = versionFilter.contains(lbl)) {
                    BaselineIcon(lbl, baseline)
                }

                // Reading editable.value here adds or removes the delete button whenever that
                // state changes.
                if (editable.value) {
                    IconButton(onClick = remember(lbl) { { DeleteAction(lbl, deletingVersion) } },
                        modifier = Modifier.align(Alignment.CenterVertically)) {
                        DeleteIcon()
                    }
                }
            }
        }
    }
}
