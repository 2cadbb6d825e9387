/*
 * Renders one row of a lazy versions list, using the version from the pair at the given index.
 * Whether that version is in the shared versionFilter set drives three things: the flag passed to
 * QuickVersion, a line drawn across the label when it is absent, and whether the baseline button
 * is enabled. Clicks on the row and on each button go to the onPlotVersion functions along with
 * the shared state they need, so this class changes no state itself.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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

// Item content of the versions list in ProjectPlotArea: a clickable row per version that toggles
// the filter, with a strike-through when filtered out and edit/baseline/delete buttons.
class ProjectPlotAreaItem(
    private val items: List<Pair<*, ProjectVM.Version>>,
    private val versionFilter: MutableStateSet<ProjectVM.Version>,
    private val versions: State<*>,
    private val baseline: MutableState<*>,
    private val editable: State<Boolean>,
    private val editingVersion: MutableState<*>,
    private val deletingVersion: MutableState<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, it: Int) {
        // The index picks a pair from items, and only its second element, the version, is used for
        // the rest of the row.
        val lbl = items[it].second
        // The click lambda is remembered with versionFilter, versions and lbl as keys, so it is
        // rebuilt only when one of them changes rather than on every recomposition.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(versionFilter, versions, lbl) { { onPlotVersionClick(versionFilter, lbl, baseline, versions) } }),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // A weight of 1 gives the label all the width the icon buttons leave, which pushes
                // the buttons to the row's end.
                Box(modifier = Modifier.weight(1.0f)) {
                    QuickVersion(lbl, !versionFilter.contains(lbl))
                    // matchParentSize makes the overlay box the same size as the label, so the 3dp
                    // line sits across the label's vertical centre in the current content colour.
                    if (!versionFilter.contains(lbl))
                        Box(modifier = Modifier.matchParentSize()) {
                            HorizontalDivider(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .align(Alignment.Center),
                                thickness = 3.dp,
                                color = LocalContentColor.current
                            )
                        }
                }
                // Reading editable.value here recomposes the row when it changes; edit and
                // delete appear only while it is true.
                if (editable.value)
                    IconButton(
                        onClick = remember(lbl) { { onPlotVersionEdit(lbl, editingVersion) } },
                        modifier = Modifier.align(Alignment.CenterVertically)
                    ) {
                        Icon(Icons.Default.Edit, "Edit")
                    }

                // The baseline button is shown whatever editable says, but it is enabled only
                // while the version is in versionFilter, so a struck-through version cannot be
                // made the baseline here.
                IconButton(
                    onClick = remember(lbl) { { onPlotVersionBaseline(lbl, baseline) } },
                    modifier = Modifier.align(Alignment.CenterVertically),
                    enabled = versionFilter.contains(lbl)
                ) {
                    // The icon is built from this version and the baseline state rather than being
                    // fixed here.
                    baselineIcon(lbl, baseline)
                }

                if (editable.value)
                    // The delete button only passes the version and deletingVersion on to
                    // onPlotVersionDelete; the row removes nothing itself.
                    IconButton(
                        onClick = remember(lbl) { { onPlotVersionDelete(lbl, deletingVersion) } },
                        modifier = Modifier.align(Alignment.CenterVertically)
                    ) {
                        Icon(Icons.Default.Delete, "Delete")
                    }
            }
        }
    }
}
