/*
 * Renders the project plot area by choosing a wrapper from the layout width and composing the plot
 * body inside it. All state holders come from the caller and are handed to the body as they are,
 * so any changes to them reach the caller directly.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caltetix.galvevia.clients.data.MutableStateSet
import io.github.koalaplot.core.xygraph.AxisStyle
import io.github.koalaplot.core.xygraph.GridStyle

// Shows the plot area body; on narrow layouts it is wrapped in the header that toggles the side panel.
@Composable
private fun projectPlotAreaPanel(
    visibleInputs: MutableState<VisibleInputs>,
    inputFilter: MutableStateSet<Int>,
    allInputs: State<List<Input>>,
    enabledInputs: MutableStateSet<Int>,
    allHardware: State<List<Hardware>>,
    enabledHardware: MutableStateSet<Int>,
    versions: State<List<Version>>,
    versionFilter: MutableStateSet<Int>,
    editable: State<Boolean>,
    baseline: MutableState<Int?>,
    editingVersion: MutableState<Version?>,
    deletingVersion: MutableState<Version?>,
    filterHardware: MutableState<Hardware?>,
    baselineComparison: MutableState<Boolean>,
    style: AxisStyle,
    gridStyle: GridStyle,
    baselineMax: MutableState<Double>,
    currentUnit: MutableState<String?>,
    isNarrow: Boolean,
    toggleSide: () -> Unit
) {
    // When narrow, the content goes into projectPlotAreaToggle together with toggleSide; otherwise
    // it is called as is, with no extra wrapper.
    val wrap: @Composable (@Composable () -> Unit) -> Unit =
        if (isNarrow) { { projectPlotAreaToggle(toggleSide, it) } }
        else { { it() } }

    wrap {
        // isNarrow comes first here, unlike in this function's parameters. The arguments are
        // positional and several share a type (three MutableStateSet<Int>), so reordering them
        // would compile but swap the states.
        projectPlotAreaBody(
            isNarrow,
            visibleInputs,
            inputFilter,
            allInputs,
            enabledInputs,
            allHardware,
            enabledHardware,
            versions,
            versionFilter,
            editable,
            baseline,
            editingVersion,
            deletingVersion,
            filterHardware,
            baselineComparison,
            style,
            gridStyle,
            baselineMax,
            currentUnit
        )
    }
}
