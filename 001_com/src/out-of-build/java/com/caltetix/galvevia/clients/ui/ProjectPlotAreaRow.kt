/*
 * Builds the project plot area's UI from three private pieces. The row function hands its many
 * shared state holders, without reading them, to projectPlotAreaContent through mainContent. The
 * baseline graph draws one coloured bar per point and annotates it. The confirm dialog body lets
 * the user cancel or delete a version, with both outcomes left to the caller's callbacks.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.Tuple4
import com.caltetix.galvevia.clients.data.MutableStateSet
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.clients.format
import com.caltetix.galvevia.common.TimeUnit
import io.github.koalaplot.core.bar.DefaultBar
import io.github.koalaplot.core.bar.VerticalBarPlot
import io.github.koalaplot.core.bar.VerticalBarPlotEntry
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.AxisStyle
import io.github.koalaplot.core.xygraph.GridStyle
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraphScope

/**
 * The MutableState and MutableStateSet arguments are handed on as holders, not values, so the
 * content can both read and change the same state the caller owns.
 */
private fun INarrowDsl.projectPlotAreaRow(entries: List<VerticalBarPlotEntry<String, Float>>, style: AxisStyle, gridStyle: GridStyle, showOptions: MutableState<Boolean>, currentUnit: MutableState<TimeUnit>, displayWarmups: MutableState<Boolean>, timeFilter: MutableState<TimeFilter>, timeFilterString: MutableState<String>, baselineComparison: MutableState<BaselineComparison?>, xMax: MutableState<Float?>, yMin: MutableState<Float?>, yMax: MutableState<Float?>, renderableEntries: MutableState<List<VerticalBarPlotEntry<String, Float>>?>, baseline: MutableState<ProjectVM.Version?>, baselineMax: MutableState<Float?>, visibleInputs: MutableState<List<String>?>, inputFilter: MutableStateSet<String>, allInputs: State<List<String>>, enabledInputs: MutableStateSet<String>, allHardware: State<List<String>>, enabledHardware: MutableStateSet<String>, versions: State<List<ProjectVM.Version>>, versionFilter: MutableStateSet<String>, editable: State<Boolean?>, editingVersion: MutableState<ProjectVM.Version?>, deletingVersion: MutableState<ProjectVM.Version?>, filterHardware: MutableState<Boolean>) {
    // Every parameter is passed on unchanged and in the same order, followed by the isOpen and
    // onDismiss values that mainContent gives the lambda, so a new parameter must be added in both
    // places.
    mainContent { isOpen, onDismiss -> projectPlotAreaContent(this, entries, style, gridStyle, showOptions, currentUnit, displayWarmups, timeFilter, timeFilterString, baselineComparison, xMax, yMin, yMax, renderableEntries, baseline, baselineMax, visibleInputs, inputFilter, allInputs, enabledInputs, allHardware, enabledHardware, versions, versionFilter, editable, editingVersion, deletingVersion, filterHardware, isOpen, onDismiss) }
}

/**
 * xs and ys are passed straight to VerticalBarPlot as x and y data. Each label comes from blc,
 * whose first two components place it at a bar's x and y and whose fourth is the time shown with
 * currentUnit.
 */
@Composable
private fun baselineGraphContent(xs: List<String>, ys: List<Float>, blc: List<Tuple4<String, Float, ProjectVM.Version, Float>>, colors: List<Color>, currentUnit: TimeUnit, xyGraph: XYGraphScope<String, Float>) {
    // The bar's index, the second bar-lambda argument, indexes colors, so colors needs an entry for
    // every bar or the lookup throws.
    xyGraph.VerticalBarPlot(xs, ys, bar = { x, i, _ -> DefaultBar(brush = SolidColor(colors[i]), modifier = Modifier.fillMaxWidth()) })

    // Label each bar with its ratio to the baseline and its absolute time
    for ((x, y, _, time) in blc) {
        // TopCenter anchors the label's top centre at the bar's top point, so the text hangs down
        // over the bar.
        xyGraph.XYAnnotation(Point(x, y), AnchorPoint.TopCenter) {
            // The label has two lines: the value followed by "x", then the time and the unit's
            // disp text; the top padding moves it below the bar's edge.
            Text("${format(y)}x\n${format(time)} ${currentUnit.disp}", modifier = Modifier.padding(top = 5.dp))
        }
    }
}

@Composable
private fun confirmDeleteVersionDialogContent(version: ProjectVM.Version, onCancel: () -> Unit, onDelete: () -> Unit) {
    // widthIn runs first and sets a 250 dp floor; width(IntrinsicSize.Min) then sizes the column
    // to its children's minimum intrinsic width within that floor.
    Column(modifier = Modifier
        .padding(8.dp)
        .widthIn(min = 250.dp)
        .width(IntrinsicSize.Min), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // This align overrides the column's Start alignment for the title only.
        Text("Confirm deletion", modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(10.dp))
        Text("Are you sure you want to delete ${version.name}?")
        Text("This will also remove all data associated with this version.")

        Spacer(Modifier.height(10.dp))
        // The dialog does no deletion itself; it only calls onCancel or onDelete, passing "Delete"
        // as the third argument.
        CancelConfirmXRow(onCancel, onDelete, "Delete")
    }
}
