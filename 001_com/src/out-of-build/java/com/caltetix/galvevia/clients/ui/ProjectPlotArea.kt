/*
 * Shows one benchmark's runs as filterable line plots, plus a speedup comparison against a chosen
 * baseline version. Data flows in one direction through effects. The benchmark entries are
 * filtered by version, input, time window and hardware into activeRuns, which then feeds both the
 * plotted point series and the per-input baseline comparison. Each effect is keyed on the state it
 * reads, so changing a filter recomputes everything downstream of it. The delete and edit dialogs
 * appear whenever their version state is non-null.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import com.caltetix.galvevia.clients.Tuple4
import com.caltetix.galvevia.clients.app
import com.caltetix.galvevia.clients.data.mutableStateSetFrom
import com.caltetix.galvevia.clients.data.mutableStateSetOf
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.clients.dualLerp
import com.caltetix.galvevia.clients.fmtRange
import com.caltetix.galvevia.clients.geomean
import com.caltetix.galvevia.clients.inRange
import com.caltetix.galvevia.clients.theme.globalUiMode
import com.caltetix.galvevia.clients.theme.UiMode
import com.caltetix.galvevia.common.TimeUnit
import io.github.koalaplot.core.style.KoalaPlotTheme
import io.github.koalaplot.core.xygraph.DefaultPoint
import io.github.koalaplot.core.xygraph.rememberAxisStyle
import io.github.koalaplot.core.xygraph.rememberGridStyle
import kotlin.math.max
import kotlin.math.min
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
@Composable
fun ProjectPlotArea(vm: ProjectVM, benchmark: ProjectVM.Benchmark) {
    val runs = benchmark.entries
    val versions by vm.versions
    val editable by vm.editable

    val allInputs by vm.inputs
    val allHardware by vm.hardware
    // Holds only the inputs that both the view model knows and at least one run uses; it is
    // recomputed when either list changes.
    var visibleInputs by remember(runs, allInputs) { mutableStateOf(allInputs.intersect(runs.map { it.input }.toSet())) }

    var activeRuns by remember { mutableStateOf(runs) }
    var minTime by remember { mutableStateOf(Instant.DISTANT_PAST) }
    var maxTime by remember { mutableStateOf(Instant.DISTANT_FUTURE) }
    // The start and end of this range are passed with minTime and maxTime to dualLerp, and its
    // result is the window that run timestamps must fall in.
    var timeBounds by remember { mutableStateOf(0f..1f) }
    var timeRange by remember { mutableStateOf("") }

    // Both filter sets start out holding every version or input, so every run passes until
    // something is removed.
    val versionFilter = remember(versions) { mutableStateSetFrom(versions.values) }
    val inputFilter   = remember(allInputs) { mutableStateSetFrom(allInputs) }
    var selectedHW: String? by remember { mutableStateOf(null) }

    // The sets are remembered objects whose identity does not change, so their revision counters
    // are what key the filter effect to their contents.
    val versionRev by versionFilter.revision
    val inputRev by inputFilter.revision

    val hw = remember(allHardware) { mutableStateSetOf<String>() }
    val inp = remember(allInputs) { mutableStateSetOf<String>() }

    // Apply the filters and collect the hardware/inputs of the remaining runs
    LaunchedEffect(
        runs, allInputs, allHardware,
        timeBounds, minTime, maxTime,
        versionRev, inputRev, selectedHW
    ) {
        val time = dualLerp(minTime, maxTime, timeBounds.start, timeBounds.endInclusive)
        // Cleared first so that hw and inp end up listing only hardware and inputs of runs that
        // pass every filter.
        hw.clear()
        inp.clear()
        activeRuns = runs.filter { r ->
            r.label in versionFilter &&
                    r.timeStamp.inRange(time) &&
                    r.input in inputFilter &&
                    (selectedHW == null || r.hardware == selectedHW).also {
                        // Because && short-circuits, this also-block runs only after the version,
                        // time and input checks have passed. It records a run only when the
                        // hardware check passes too.
                        if (it) { hw.add(r.hardware); inp.add(r.input) }
                    }
        }
    }

    var showWarmup by remember { mutableStateOf(false) }
    var dispUnit by remember { mutableStateOf(TimeUnit.SECONDS) }

    var renderableEntries by remember { mutableStateOf<List<Pair<List<DefaultPoint<Float, Float>>, Color>>>(listOf()) }
    var xMax by remember { mutableStateOf(1f) }
    var yMin by remember { mutableStateOf(0f) }
    var yMax by remember { mutableStateOf(1f) }

    LaunchedEffect(activeRuns, showWarmup, dispUnit) {
        // The bounds start at zero, so yMin never rises above 0 and the y range always includes
        // zero.
        var maxX = 0f
        var minY = 0f
        var maxY = 0f

        renderableEntries = activeRuns.map { run ->
            val entries = if (showWarmup) run.warmups else run.measurements
            // Points are indexed by position, so xMax is the length of the longest series.
            maxX = max(maxX, entries.size.toFloat())

            val points = entries.mapIndexed { i, v ->
                val v0 = run.nativeUnit.convertTo(dispUnit, v)
                minY = min(minY, v0); maxY = max(maxY, v0)
                DefaultPoint(i.toFloat(), v0)
            }
            // Runs of the same version label share a colour.
            points to run.label.uiColor
        }

        xMax = maxX
        yMin = minY
        yMax = maxY
    }

    var deletingVersion by remember { mutableStateOf<ProjectVM.Version?>(null) }
    var editingVersion by remember { mutableStateOf<ProjectVM.Version?>(null) }

    var baseline by remember { mutableStateOf<ProjectVM.Version?>(null) }
    var comparable by remember { mutableStateOf<List<Tuple4<String, Float, Color, Float>>?>(null) }
    var baseMax by remember { mutableStateOf(2f) }

    // Time constraints
    LaunchedEffect(runs) {
        // With no runs, the window falls back to the distant past and future.
        minTime = runs.minOfOrNull { it.timeStamp } ?: Instant.DISTANT_PAST
        maxTime = runs.maxOfOrNull { it.timeStamp } ?: Instant.DISTANT_FUTURE
    }
    LaunchedEffect(minTime, maxTime, timeBounds) {
        timeRange = fmtRange(dualLerp(minTime, maxTime, timeBounds.start, timeBounds.endInclusive))
    }

    // Baseline per-input mean comparison
    LaunchedEffect(activeRuns, baseline, dispUnit) {
        var maxSpeedup = 0f

        comparable = baseline?.let { bl ->
            class MeanAccumulator(var sum: Float = 0f, var count: Float = 0f) {
                fun add(value: Float, n: Int) {
                    sum += value
                    count += n
                }

                fun mean() = sum / count
            }

            val table = mutableMapOf<ProjectVM.Version, MutableMap<String, MeanAccumulator>>()

            for (run in activeRuns) {
                val t = run.measurements.map { run.nativeUnit.convertTo(dispUnit, it) }.sum()
                table.getOrPut(run.label) { mutableMapOf() }
                    .getOrPut(run.input) { MeanAccumulator() }
                    .add(t, run.measurements.size)
            }

            val means = table.mapValues { (_, ls) -> ls.mapValues { (_, acc) -> acc.mean() } }
            // If the baseline has no active runs, comparable becomes null.
            means[bl]?.let { base ->
                means.mapValues { (_, ls) ->
                    ls.mapNotNull { (i, t) -> (base[i] ?: return@mapNotNull null) / t to t }
                }.mapNotNull { (version, ls) ->
                    val avg = ls.map { it.first }.geomean()
                    // Without a baseline this stays 0, so baseMax becomes 0 rather than its
                    // initial 2.
                    maxSpeedup = max(maxSpeedup, avg)
                    ((version.name to avg) app version.uiColor) app ls.map { it.second }.geomean()
                }.sortedBy { it.second }
            }
        }

        baseMax = maxSpeedup
    }

    val axisStyle = rememberAxisStyle()
    // A light grey at 25% alpha is applied to both the major and minor gridlines.
    val lineColor = SolidColor(Color.LightGray.copy(alpha = 0.25f))
    val gridStyle = rememberGridStyle(
        KoalaPlotTheme.axis.majorGridlineStyle?.copy(brush = lineColor),
        KoalaPlotTheme.axis.minorGridlineStyle?.copy(brush = lineColor),
        KoalaPlotTheme.axis.majorGridlineStyle?.copy(brush = lineColor),
        KoalaPlotTheme.axis.minorGridlineStyle?.copy(brush = lineColor)
    )

    val mode = globalUiMode.current
    // Options are open by default only in wide mode, and this resets whenever the mode changes.
    var showOptions by remember(mode) { mutableStateOf(mode == UiMode.WIDE) }

    RowOrPanel(globalUiMode.current == UiMode.WIDE, Modifier.fillMaxSize()) {

        projectPlotOptions(this, activeRuns, axisStyle, gridStyle, showOptions)

    }

    // Cancelling, or deleting through the view model, clears the state and so closes the dialog.
    deletingVersion?.let { rmV ->
        ConfirmDeleteVersionDialog(
            rmV,
            onCancel = { deletingVersion = null },
            onDelete = { vm.deleteVersion(rmV.id); deletingVersion = null }
        )
    }

    // The label is updated through the view model before the state is cleared, which closes the
    // dialog.
    editingVersion?.let { edV ->
        EditVersionDialog(
            edV,
            onCancel = { editingVersion = null },
            onUpdate = { id, name, color, meta ->
                vm.updateLabel(id, name, color, meta)
                editingVersion = null
            }
        )
    }
}
