/*
 * Lays out a project's plot area as a full-height column: a top row splits its width between a
 * list of versions and a list of inputs, and below it a baseline comparison graph appears only on
 * wide layouts that have comparison data. The state holders passed in are handed down unchanged to
 * the item builders and the graph. Reads of their values happen during composition, so updates to
 * them recompose the affected part.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.benasher44.uuid.Uuid
import com.caltetix.galvevia.clients.data.MutableStateSet
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.clients.data.Tuple4
import io.github.koalaplot.core.xygraph.AxisStyle
import io.github.koalaplot.core.xygraph.GridStyle
import java.util.concurrent.TimeUnit

/**
 * Plot area panels: the version list and the input/hardware filter list side by side,
 * followed by the baseline comparison graph when the layout is not narrow.
 *
 * versionItems, inputItems and baselineGraph are declared elsewhere in this file.
 */
@Composable
private fun projectPlotAreaPanels(
    isNarrow: Boolean,
    visibleInputs: MutableState<Set<String>>,
    inputFilter: MutableStateSet<String>,
    allInputs: State<Set<String>>,
    enabledInputs: MutableStateSet<String>,
    allHardware: State<Set<String>>,
    enabledHardware: MutableStateSet<String>,
    versions: State<Map<Uuid, ProjectVM.Version>>,
    versionFilter: MutableStateSet<Uuid>,
    editable: State<Boolean>,
    baseline: MutableState<ProjectVM.Version>,
    editingVersion: MutableState<ProjectVM.Version>,
    deletingVersion: MutableState<ProjectVM.Version>,
    filterHardware: MutableState<Boolean>,
    baselineComparison: MutableState<List<Tuple4<String, Float, Color, Float>>?>,
    style: AxisStyle,
    gridStyle: GridStyle,
    baselineMax: MutableState<Float>,
    currentUnit: MutableState<TimeUnit>
) {
    Column(Modifier.fillMaxHeight()) {
        // Weights in a Column are shared only among weighted children, so this row's 0.33 sets its
        // height relative to those, not as a fixed third.
        Row(Modifier.weight(0.33f)) {
            // Together with the input list's matching 0.5 weight, this splits the width left after
            // the 15 dp spacer evenly between the two panes.
            Column(Modifier.weight(0.5f)) {
                Text("Versions", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Click a version to toggle its visibility.",
                    color = LocalContentColor.current.copy(alpha = 0.5f),
                    fontStyle = FontStyle.Italic,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(10.dp))
                // Reading versions.value here means that adding the first version, or removing the
                // last, swaps the empty message and the list on recomposition.
                if (versions.value.isEmpty()) {
                    // The empty message sits centred in a box a quarter of the available height
                    // tall, so the pane keeps some body when no versions exist.
                    Box(Modifier.fillMaxWidth().fillMaxHeight(0.25f)) {
                        Text(
                            "No versions yet.",
                            Modifier.align(Alignment.Center),
                            fontStyle = FontStyle.Italic
                        )
                    }
                } else {
                    LazyColumn(Modifier.padding(start = 5.dp)) {
                        // The mutable holders are passed rather than their values, so rows can
                        // read and change the baseline, filter, editing and deleting state.
                        versionItems(versions, versionFilter, baseline, editable, editingVersion, deletingVersion)
                    }
                }
            }
            Spacer(Modifier.width(15.dp))
            LazyColumn(Modifier.weight(0.5f)) {
                inputItems(
                    inputFilter,
                    enabledHardware,
                    visibleInputs,
                    allInputs,
                    enabledInputs,
                    allHardware,
                    filterHardware
                )
            }
        }
        // On narrow layouts the graph is left out whatever data is present.
        if (!isNarrow) {
            // A null comparison list means nothing is drawn; the graph gets the current baseline,
            // its maximum and the selected time unit.
            baselineComparison.value?.let { blc ->
                baselineGraph(baseline.value, baselineMax.value, style, gridStyle, blc, currentUnit.value)
            }
        }
    }
}
