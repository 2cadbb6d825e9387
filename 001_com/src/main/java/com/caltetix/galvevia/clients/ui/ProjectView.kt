/*
 * Shows one benchmarking project and lets an editor change it. ProjectView gets a ProjectVM keyed
 * by the project id and shows the header, the current benchmark and the dialogs that local flags
 * switch on. ProjectPanel adds benchmark navigation and a floating add menu. ProjectPlotArea
 * filters the benchmark's entries by version, input, hardware and a slider-chosen time window,
 * draws them as lines, and can also draw a bar chart of speedups against a chosen baseline
 * version. Derived data is recomputed in LaunchedEffect blocks keyed on what they read: the filter
 * effect writes activeRuns, and the line and baseline effects read it. Every data change goes
 * through ProjectVM calls in button and dialog callbacks, and dialogs keep their own edit buffers
 * until confirmed.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltetix.galvevia.clients.Tuple4
import com.caltetix.galvevia.clients.app
import com.caltetix.galvevia.clients.data.MutableStateSet
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.clients.data.mutableStateSetFrom
import com.caltetix.galvevia.clients.dualLerp
import com.caltetix.galvevia.clients.fmt
import com.caltetix.galvevia.clients.fmtRange
import com.caltetix.galvevia.clients.geomean
import com.caltetix.galvevia.clients.inRange
import com.caltetix.galvevia.clients.randomColor
import com.caltetix.galvevia.clients.theme.GlobalUiMode
import com.caltetix.galvevia.clients.theme.UiMode
import com.caltetix.galvevia.clients.theme.linkColor
import com.caltetix.galvevia.clients.unzip
import com.caltetix.galvevia.common.ANSI
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.common.Stream
import com.caltetix.galvevia.common.TimeUnit
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value
import com.composables.icons.lucide.CaseSensitive
import com.composables.icons.lucide.ChartLine
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.Ruler
import com.composables.icons.lucide.TestTubeDiagonal
import com.composables.icons.lucide.X
import com.kborowy.colorpicker.KolorPicker
import galvevia.clients.compose.generated.resources.Res
import galvevia.clients.compose.generated.resources.rounded_body_system_24
import galvevia.clients.compose.generated.resources.table_export_24px
import io.github.koalaplot.core.bar.DefaultVerticalBar
import io.github.koalaplot.core.bar.VerticalBarPlot
import io.github.koalaplot.core.line.LinePlot
import io.github.koalaplot.core.style.KoalaPlotTheme
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.AxisContent
import io.github.koalaplot.core.xygraph.AxisStyle
import io.github.koalaplot.core.xygraph.CategoryAxisModel
import io.github.koalaplot.core.xygraph.DefaultPoint
import io.github.koalaplot.core.xygraph.GridStyle
import io.github.koalaplot.core.xygraph.HorizontalLineAnnotation
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.XYGraphScope
import io.github.koalaplot.core.xygraph.autoScaleRange
import io.github.koalaplot.core.xygraph.rememberAxisStyle
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import io.github.koalaplot.core.xygraph.rememberGridStyle
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.painterResource



/**
 * Shared Json configuration. With explicitNulls off, kotlinx.serialization leaves null-valued
 * properties out when encoding and reads missing nullable properties as null when decoding.
 */
@OptIn(ExperimentalUuidApi::class, ExperimentalSerializationApi::class, ExperimentalLayoutApi::class)
val json = Json { explicitNulls = false }

/**
 * Entry screen for one project. Every piece of project data is read from the view model as Compose
 * state, so any change the view model publishes recomposes the matching part of this screen.
 */
@OptIn(ExperimentalUuidApi::class, ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class
)
@Composable
fun ProjectView(id: Uuid, forceBack: () -> Unit) {
    // One view model per project, keyed by the project id
    val vm = viewModel<ProjectVM>(key = id.toString()) {
        // The factory only runs when no ProjectVM exists yet for this key. A later recomposition
        // with a different forceBack lambda does not reach an existing view model.
        ProjectVM(id, _forceBack = forceBack)
    }

    // The system back gesture is handed to the view model instead of leaving the screen directly.
    BackHandler { vm.back() }

    val name by vm.name
    val owner by vm.owner
    val public by vm.public
    val editable by vm.editable
    val versions by vm.versions
    val benchmarks by vm.benchmarks
    val currentBenchmark by vm.currentBenchmark
    val monitor by vm.monitorMessages
    // These flags are local UI state, so they are lost when ProjectView leaves composition. They
    // only choose which dialog is composed at the end of this function.
    var editing by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var addingBenchmark by remember { mutableStateOf(false) }

    Column(modifier = Modifier.padding(15.dp)) {
        Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically) {
            Text("Project ${name ?: "Unnamed Project"}", style = MaterialTheme.typography.headlineMedium)
            // Read-only viewers get only the title. Editing, deleting, the monitor and the CSV
            // export are offered only when the view model reports the project as editable.
            if(editable) {
                Spacer(Modifier.width(25.dp))
                IconButton(onClick = { editing = true }) { Icon(Icons.Outlined.Edit, "Edit project") }
                IconButton(onClick = { deleting = true }) { Icon(Icons.Outlined.Delete, "Delete project") }
                IconButton(onClick = { vm.openMonitor() }) {
                    Icon(painterResource(Res.drawable.rounded_body_system_24), "Monitor messages")
                }
                IconButton(onClick = { vm.triggerCsvDownload() }) {
                    Icon(painterResource(Res.drawable.table_export_24px), "Download CSV")
                }
            }
        }

        // The delegated property is copied into a local value so that the null check below can
        // smart-cast it.
        val owner = owner
        if(owner != null) {
            Text("${if (public) "Public" else "Private"} project by user $owner")
        }
        Spacer(Modifier.height(15.dp))

        // getOrNull turns an empty benchmark list or an index out of range, such as -1, into null.
        // That case shows the add-benchmark button instead of a panel.
        val bench = benchmarks.getOrNull(currentBenchmark)
        if(bench == null) {
            Surface(
                modifier = Modifier.padding(15.dp),
                shape = MaterialTheme.shapes.medium
            ) {
                Button(
                    onClick = { addingBenchmark = true },
                    contentPadding = PaddingValues(horizontal = 25.dp, vertical = 15.dp),
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Add benchmark")
                    Spacer(Modifier.width(10.dp))
                    Text("Add new benchmark to edit")
                }
            }
        } else {
            // The panel gets the full benchmark list and the current index for navigation, plus
            // the resolved benchmark for display. The add callback only raises this screen's flag,
            // so the benchmark dialog is owned here, not by the panel.
            ProjectPanel(
                vm = vm,
                editable = editable,
                versions = versions,
                benchmarks = benchmarks,
                currentIndex = currentBenchmark,
                currentBenchmark = bench,
                onAddBenchmark = { addingBenchmark = true }
            )
        }
    }

    if(editing) {
        // The dialog gets the current name and visibility as starting values. Saving forwards the
        // trimmed name and the flag to vm.update and then closes the dialog.
        ProjectEditDialog(
            name = name ?: "Unnamed Project",
            public = public,
            onCancel = { editing = false },
            onSave = { n, p -> vm.update(n, p); editing = false }
        )
    }

    // Cancelling clears the flag. Confirming hands the deletion to vm.delete().
    if(deleting) {
        ConfirmDeleteProjectDialog(
            name = name ?: "Unnamed Project",
            onCancel = { deleting = false },
            onDelete = { vm.delete() }
        )
    }

    // The name arrives already trimmed and non-blank because the dialog's Create button is
    // disabled otherwise.
    if(addingBenchmark) {
        AddBenchmarkDialog(
            onCancel = { addingBenchmark = false },
            onAdd = { name ->
                vm.mkBenchmark(name)
                addingBenchmark = false
            }
        )
    }

    // The monitor dialog is driven by view-model state, not a local flag. It stays open while
    // monitorMessages is non-null, and closing goes through vm.closeMonitor.
    monitor?.let {
        MonitorDialog(
            name = name ?: "Unnamed Project",
            logs = it,
            onClose = vm::closeMonitor,
            onClear = { vm.clearMonitor() },
        )
    }
}

/**
 * The current benchmark: its selector with rename and delete, the plot area, and (when editable)
 * the add menu for benchmarks, versions and data entries.
 */
@Composable
fun ProjectPanel(
    vm: ProjectVM,
    editable: Boolean,
    versions: Map<Uuid, ProjectVM.Version>,
    // used for selection
    benchmarks: List<ProjectVM.Benchmark>,
    currentIndex: Int,

    // current evaluation
    currentBenchmark: ProjectVM.Benchmark,
    onAddBenchmark: () -> Unit,
) {
    // Whether the add menu is expanded. Dismissing either add dialog also resets it.
    val addOpen = remember { mutableStateOf(false) }
    // Flags for the two add dialogs and for the rename and delete dialogs of the current
    // benchmark. Each is set by a button and cleared by its dialog's callbacks.
    val addingLabel = remember { mutableStateOf(false) }
    val addingData = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }

    // Inputs and hardware names already used in the project. The entry dialog offers them as
    // suggestions.
    val usedInputs by vm.inputs
    val usedHardware by vm.hardware

    Surface(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 10.dp,
    ) {
        Column(Modifier.fillMaxSize()) {
            BenchmarkNavRow(vm, currentIndex, benchmarks, currentBenchmark, editable, editing, deleting)

            // Children of this Box are drawn in order: the plot, then the half-transparent overlay
            // while the menu is open, then the menu column at the bottom end. The overlay covers
            // the plot but not the menu.
            Box(Modifier.fillMaxSize()) {
                ProjectPlotArea(vm, currentBenchmark)
                if (editable) {
                    if (addOpen.value) {
                        // Clicking anywhere outside the add controls closes them, without visual feedback
                        CompositionLocalProvider(LocalIndication provides NoFeedbackIndication()) {
                            AddOverlay(addOpen)
                        }
                    }
                    Column(Modifier.align(Alignment.BottomEnd).padding(40.dp), horizontalAlignment = Alignment.End) {
                        if (addOpen.value) {
                            // Measured widths of the three entries; the column takes the widest
                            val lblWidth = remember { mutableStateOf(1000.dp) }
                            val dataWidth = remember { mutableStateOf(1000.dp) }
                            val benchWidth = remember { mutableStateOf(1000.dp) }
                            val density: Density = LocalDensity.current
                            Column(Modifier.width(maxOf(lblWidth.value, dataWidth.value, benchWidth.value)), horizontalAlignment = Alignment.End) {
                                Surface(Modifier.onGloballyPositioned { benchWidthChanged(density, benchWidth, it) }, MaterialTheme.shapes.small, shadowElevation = 10.dp) {
                                    // The menu closes first, then ProjectView's callback opens its
                                    // benchmark dialog.
                                    addBenchmarkButton { addOpen.value = false; onAddBenchmark() }
                                }
                                Spacer(Modifier.height(10.dp))
                                Surface(Modifier.onGloballyPositioned { measureLabelWidth(density, lblWidth, it) }, MaterialTheme.shapes.small, shadowElevation = 10.dp) {
                                    addLabelButton(addingLabel)
                                }
                                Spacer(Modifier.height(10.dp))
                                Surface(Modifier.onGloballyPositioned { measureDataWidth(density, dataWidth, it) }, MaterialTheme.shapes.small, shadowElevation = 10.dp) {
                                    AddDataEntry(addingData)
                                }
                                Spacer(Modifier.height(15.dp))
                            }
                        }
                        // Toggles the menu. While it is open, the icon switches to a close cross.
                        IconButton(onClick = { addOpen.value = !addOpen.value }, Modifier.scale(1.5f), shape = MaterialTheme.shapes.medium) {
                            AddMenuIcon(addOpen)
                        }
                    }
                }
            }
        }
    }

    // Both cancelling and creating close the add menu together with the dialog.
    if (addingLabel.value) {
        AddVersionDialog(
            { addingLabel.value = false; addOpen.value = false },
            remember(vm) {
                { name, color, meta ->
                    vm.mkLabel(name, color, meta)
                    // Creating a version collapses the add menu as well.
                    addingLabel.value = false
                    addOpen.value = false
                }
            }
        )
    }

    if (addingData.value) {
        // The dialog gets all versions of the project plus the used inputs and hardware as
        // suggestions.
        AddEntryDialog(
            labels = versions,
            usedInputs = usedInputs,
            usedHardware = usedHardware,
            onCancel = { addingData.value = false; addOpen.value = false },
            onAddLbl = remember(vm) { { name, color, meta -> vm.mkLabel(name, color, meta) } },
            onAdd = remember(vm) { { version, warmups, measurements, unit, input, hardware ->
                vm.mkEntry(version, warmups, measurements, unit, input, hardware)
                addingData.value = false
                addOpen.value = false
            } }
        )
    }

    // Rename and delete are keyed on the current benchmark. Their remembered callbacks are rebuilt
    // when the selection changes, so they never act on a previously shown benchmark.
    if (editing.value) {
        EditBenchmarkDialog(
            benchmark = currentBenchmark,
            onCancel = { editing.value = false },
            onUpdate = remember(vm, currentBenchmark) { { new -> renameBenchmark(vm, currentBenchmark, new); editing.value = false } }
        )
    }

    if (deleting.value) {
        ConfirmDeleteBenchmarkDialog(
            benchmark = currentBenchmark,
            onCancel = { deleting.value = false },
            onDelete = remember(vm, currentBenchmark) { { vm.deleteBenchmark(currentBenchmark.id); deleting.value = false } }
        )
    }
}

/**
 * Header row of the benchmark panel: previous and next arrows around a selector that opens a
 * dropdown of all benchmarks.
 */
@Composable
private fun BenchmarkNavRow(
    vm: ProjectVM,
    currentIndex: Int,
    benchmarks: List<ProjectVM.Benchmark>,
    currentBenchmark: ProjectVM.Benchmark,
    editable: Boolean,
    editing: MutableState<Boolean>,
    deleting: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.padding(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Moving back is disabled on the first benchmark.
        IconButton(onClick = remember(vm) {{ vm.previousBenchmark() }}, enabled = currentIndex > 0) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Previous")
        }

        Box(modifier = Modifier.weight(1f)) {
            // Open state of the dropdown. The selector row toggles it, and picking an item or
            // dismissing closes it.
            val isOpen = remember { mutableStateOf(false) }

            Surface(shape = MaterialTheme.shapes.medium) {
                benchmarkSelectorRow(isOpen, currentBenchmark, editable, editing, deleting)
            }

            val onDismiss = remember { { isOpen.value = false } }
            DropdownMenu(expanded = isOpen.value, onDismissRequest = onDismiss) {
                benchmarkMenuItems(benchmarks, vm, isOpen)
            }
        }

        // Moving forward is disabled on the last index. With a single benchmark, both arrows are
        // disabled.
        IconButton(onClick = remember(vm) {{ vm.nextBenchmark() }}, enabled = currentIndex < benchmarks.size - 1) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, "Next")
        }
    }
}

/**
 * The selector row only raises the edit and delete flags. The dialogs themselves are composed by
 * ProjectPanel.
 */
@Composable
private fun benchmarkSelectorRow(
    isOpen: MutableState<Boolean>,
    currentBenchmark: ProjectVM.Benchmark,
    editable: Boolean,
    editing: MutableState<Boolean>,
    deleting: MutableState<Boolean>
) {
    // Clicking the row toggles the benchmark dropdown
    val onToggle = remember { { isOpen.value = !isOpen.value } }
    Row(modifier=Modifier.clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Text(currentBenchmark.name, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.width(10.dp))
        if (editable) {
            val onEdit = remember { { editing.value = true } }
            IconButton(onClick = onEdit) { Icon(Icons.Outlined.Edit, "Rename benchmark") }
            val onDelete = remember { { deleting.value = true } }
            IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, "Delete benchmark") }
        }
        Icon(Lucide.ChevronDown, "Select benchmark...")
    }
}

@Composable
private fun benchmarkItemText(b: ProjectVM.Benchmark) {
    Text(b.name, style = MaterialTheme.typography.headlineSmall)
}

/**
 * Adds one menu item per benchmark, in list order. Each click callback is remembered per view
 * model and benchmark; it selects the benchmark by id and closes the menu.
 */
@Composable
private fun ColumnScope.benchmarkMenuItems(
    benchmarks: List<ProjectVM.Benchmark>,
    vm: ProjectVM,
    isOpen: MutableState<Boolean>
) = benchmarks.forEach { b ->
    val onClick = remember(vm, b) { {
        vm.selectBenchmark(b.id)
        isOpen.value = false
    } }

    DropdownMenuItem(text = { benchmarkItemText(b) }, onClick = onClick)
}

/**
 * Half-transparent layer that fills the plot area while the add menu is open. Any click on it
 * closes the menu.
 */
@Composable
private fun AddOverlay(addOpen: MutableState<Boolean>) {
    val onClick = remember { { addOpen.value = false } }
    Box(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.5f))
    )
}

// Stores the measured width of the benchmark column.
private fun benchWidthChanged(
    density: Density,
    benchWidth: MutableState<Dp>,
    coordinates: LayoutCoordinates
) {
    // Converts the pixel width to dp using the current density. For example, 300 px at density 2.0
    // is stored as 150.dp.
    benchWidth.value = with(density) { coordinates.size.width.toDp() }
}

/**
 * Menu entry that calls the given callback when clicked. The caller closes the menu and opens the
 * benchmark dialog.
 */
@Composable
private fun addBenchmarkButton(onAddBenchmark: () -> Unit) {
    Row(
        modifier = Modifier
            .clickable(onClick = onAddBenchmark)
            .padding(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Icon(Lucide.TestTubeDiagonal, contentDescription = "Add benchmark")
        Spacer(modifier = Modifier.width(5.dp))
        Text("Benchmark")
    }
}

/**
 * Only raises the flag. ProjectPanel composes AddVersionDialog while the flag is set.
 */
@Composable
private fun addLabelButton(addingLabel: MutableState<Boolean>) {
    Row(
        modifier = Modifier
            .clickable(onClick = remember { { addingLabel.value = true } })
            .padding(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Icon(Lucide.CaseSensitive, contentDescription = "Add version")
        Spacer(modifier = Modifier.width(5.dp))
        Text("Version")
    }
}

// Stores the measured width of the label column in dp.
private fun measureLabelWidth(density: Density, lblWidth: MutableState<Dp>, cd: LayoutCoordinates) {
    // Same conversion as benchWidthChanged, applied to the label entry.
    with(density) {
        lblWidth.value = cd.size.width.toDp()
    }
}

// Stores the measured width of the data column in dp.
private fun measureDataWidth(density: Density, dataWidth: MutableState<Dp>, cd: LayoutCoordinates) {
    with(density) {
        dataWidth.value = cd.size.width.toDp()
    }
}

// Entry of the add menu: clicking it switches the panel into data-adding mode.
@Composable
private fun AddDataEntry(addingData: MutableState<Boolean>) {
    Row(modifier = Modifier.clickable { addingData.value = true }.padding(15.dp)) {
        Icon(Lucide.ChartLine, "Add data")
        Spacer(Modifier.width(5.dp))
        Text("Data")
    }
}

// Toggle icon of the add menu: a close cross while the menu is open, a plus otherwise.
@Composable
private fun AddMenuIcon(addOpen: MutableState<Boolean>) {
    Icon(
        if (addOpen.value) Lucide.X else Lucide.Plus,
        if (addOpen.value) "Close menu" else "Add data"
    )
}

/**
 * Passes the benchmark id and the new name to the view model. The name arrives trimmed from the
 * edit dialog.
 */
private fun renameBenchmark(vm: ProjectVM, currentBenchmark: ProjectVM.Benchmark, it: String) {
    vm.updateBenchmark(currentBenchmark.id, it)
}

/**
 * The entries of one benchmark as one line per entry, coloured by version, with the filters
 * (versions, inputs, hardware, time range, warmups), the unit and the baseline comparison in a
 * side panel.
 */
@Composable
fun ProjectPlotArea(vm: ProjectVM, benchmark: ProjectVM.Benchmark) {
    // runs is the benchmark's full entry list. The filtered subset in activeRuns and all plotted
    // data are derived from it.
    val runs = benchmark.entries
    val versions by vm.versions
    val editable by vm.editable

    val allInputs by vm.inputs
    val allHardware by vm.hardware

    // Starts as all runs. After that, only the filter effect below replaces it.
    var activeRuns by remember { mutableStateOf(runs) }
    // Earliest and latest timestamps of the runs. They stay at the distant past and future until
    // the time effect sets them, and keep those values when there are no runs.
    var minTime by remember { mutableStateOf(Instant.DISTANT_PAST) }
    var maxTime by remember { mutableStateOf(Instant.DISTANT_FUTURE) }
    // Slider selection as fractions of the time span. 0f..1f keeps the whole span.
    val timeBounds = remember { mutableStateOf(0f..1f) }
    val timeRange = remember { mutableStateOf("") }

    // Both filter sets are rebuilt with every member whenever the set of versions or inputs
    // changes, so earlier hiding is lost at that point.
    val versionFilter = remember(versions) { mutableStateSetFrom(versions.values) }
    val inputFilter   = remember(allInputs) { mutableStateSetFrom(allInputs) }
    // null means every hardware passes. Otherwise only entries whose hardware equals this name
    // pass.
    val selectedHW = remember { mutableStateOf<String?>(null) }

    // The revisions are read so that the filter effect below restarts when a set changes in place.
    val versionRev by versionFilter.revision
    val inputRev by inputFilter.revision

    // Apply the filters
    LaunchedEffect(
        runs, allInputs, allHardware,
        timeBounds.value, minTime, maxTime,
        versionRev, inputRev, selectedHW.value
    ) {
        // The slider fractions and the span's ends go to dualLerp. Each run's timestamp is tested
        // against the result with inRange.
        val time = dualLerp(minTime, maxTime, timeBounds.value.start, timeBounds.value.endInclusive)
        // A run stays only if all four tests pass: its version and input are in the sets, its
        // timestamp is in the window, and its hardware matches when one is chosen.
        activeRuns = runs.filter { r ->
            versionFilter.contains(r.label) &&
                    r.timeStamp.inRange(time) &&
                    inputFilter.contains(r.input) &&
                    (selectedHW.value == null || r.hardware == selectedHW.value)
        }
    }

    val showWarmup = remember { mutableStateOf(false) }
    val dispUnit = remember { mutableStateOf(TimeUnit.SECONDS) }

    // One line per active run, as points paired with its version's colour. xMax, yMin and yMax are
    // the extents the graph axes are scaled from.
    val renderableEntries = remember { mutableStateOf<List<Pair<List<DefaultPoint<Float, Float>>, Color>>>(listOf()) }
    var xMax by remember { mutableStateOf(1f) }
    var yMin by remember { mutableStateOf(0f) }
    var yMax by remember { mutableStateOf(1f) }

    // Recomputes the lines when the filtered runs, the warmup toggle or the display unit change.
    LaunchedEffect(activeRuns, showWarmup.value, dispUnit.value) {
        // The y extents start at 0, so the range always includes 0. For example, values 2..5 give
        // yMin 0 and yMax 5.
        var maxX = 0f
        var minY = 0f
        var maxY = 0f

        renderableEntries.value = activeRuns.map { run ->
            val entries = if (showWarmup.value) run.warmups else run.measurements
            // The x extent is the longest series. Runs with 5 and 8 values give xMax 8.
            maxX = max(maxX, entries.size.toFloat())

            val points = entries.mapIndexed { i, v ->
                val v0 = run.nativeUnit.convertTo(dispUnit.value, v)
                minY = min(minY, v0); maxY = max(maxY, v0)
                DefaultPoint(i.toFloat(), v0)
            }
            // Lines take their version's colour, so every run of one version is drawn in the same
            // colour.
            points to run.label.uiColor
        }

        xMax = maxX
        yMin = minY
        yMax = maxY
    }

    val deletingVersion = remember { mutableStateOf<ProjectVM.Version?>(null) }
    val editingVersion = remember { mutableStateOf<ProjectVM.Version?>(null) }

    val baseline = remember { mutableStateOf<ProjectVM.Version?>(null) }
    // Rows of the comparison: version name, speedup, colour and geomean of that version's
    // per-input mean times. null means no baseline is chosen.
    var comparable by remember { mutableStateOf<List<Tuple4<String, Float, Color, Float>>?>(null) }
    // Upper end of the speedup axis. Each baseline recomputation replaces it with the largest
    // speedup, or 0f when there is no baseline.
    var baseMax by remember { mutableStateOf(2f) }

    // Time constraints
    LaunchedEffect(runs) {
        // Empty runs fall back to the distant past and future, the same as the initial values.
        minTime = runs.minOfOrNull { it.timeStamp } ?: Instant.DISTANT_PAST
        maxTime = runs.maxOfOrNull { it.timeStamp } ?: Instant.DISTANT_FUTURE
    }
    LaunchedEffect(minTime, maxTime, timeBounds.value) {
        // Text under the slider showing the currently selected time window.
        timeRange.value = dualLerp(minTime, maxTime, timeBounds.value.start, timeBounds.value.endInclusive).fmtRange()
    }

    // Baseline per-input mean comparison
    LaunchedEffect(activeRuns, baseline.value, dispUnit.value) {
        // Computes per version and per input the mean time of the filtered runs. Each version's
        // mean is divided into the baseline's mean for the same input, and the ratios are combined
        // per version with geomean.
        var maxSpeedup = 0f

        comparable = baseline.value?.let { bl ->
            class MeanAccumulator(var sum: Float = 0f, var count: Float = 0f) {
                fun add(value: Float, n: Int) {
                    sum += value
                    count += n
                }

                fun mean() = sum / count
            }

            // Nesting: version, then input, then accumulator. A run adds its converted sum and its
            // measurement count. Warmups never enter the comparison.
            val table = mutableMapOf<ProjectVM.Version, MutableMap<String, MeanAccumulator>>()

            for (run in activeRuns) {
                val t = run.measurements.map { run.nativeUnit.convertTo(dispUnit.value, it) }.sum()
                table.getOrPut(run.label) { mutableMapOf() }
                    .getOrPut(run.input) { MeanAccumulator() }
                    .add(t, run.measurements.size)
            }

            // Turns every accumulator into its mean, keeping the version and input keys.
            val means = table.mapValues { (_, ls) -> ls.mapValues { (_, acc) -> acc.mean() } }
            // If the baseline has no filtered runs, its entry is missing and the comparison
            // becomes null, so no bar chart is shown.
            means[bl]?.let { base ->
                means.mapValues { (_, ls) ->
                    ls.mapNotNull { (i, t) -> (base[i] ?: return@mapNotNull null) / t to t }
                }.mapNotNull { (version, ls) ->
                    val avg = ls.map { it.first }.geomean()
                    // Example: the baseline takes 2.0 on input A and version B takes 1.0, so B's
                    // ratio is 2.0 / 1.0 = 2, a 2x speedup. Inputs the baseline lacks are dropped.
                    // The baseline itself scores 1.
                    maxSpeedup = max(maxSpeedup, avg)
                    ((version.name to avg) app version.uiColor) app ls.map { it.second }.geomean()
                }.sortedBy { it.second }
            }
        }

        // Rows are sorted by speedup, ascending. baseMax is the largest speedup for the bar
        // chart's axis.
        baseMax = maxSpeedup
    }

    val axisStyle = rememberAxisStyle()
    // One faint grey brush is used for all four gridline styles, major and minor on both axes.
    // Each style keeps the theme's other line settings.
    val lineColor = SolidColor(Color.LightGray.copy(alpha = 0.25f))
    val gridStyle = rememberGridStyle(
        KoalaPlotTheme.axis.majorGridlineStyle?.copy(brush = lineColor),
        KoalaPlotTheme.axis.minorGridlineStyle?.copy(brush = lineColor),
        KoalaPlotTheme.axis.majorGridlineStyle?.copy(brush = lineColor),
        KoalaPlotTheme.axis.minorGridlineStyle?.copy(brush = lineColor)
    )

    val mode = GlobalUiMode.current
    // Remembered per layout mode: a change of mode reopens the options when wide and hides them
    // otherwise.
    var showOptions by remember(mode) { mutableStateOf(mode == UiMode.WIDE) }
    val isNarrow = mode != UiMode.WIDE

    // RowOrPanel gets the wide flag and a default weight of 0.66 for the main content. The narrow
    // flag also decides where the comparison and the side-panel handle appear.
    RowOrPanel(!isNarrow, Modifier.fillMaxSize(), defaultWeight = 0.66f) {
        mainContent { _, toggleSide ->
            Box(contentAlignment = Alignment.TopStart) {
                // When narrow, the side panel handle is drawn over the end of this row, so the
                // end padding keeps the graph from sitting fully under it.
                Row(modifier = Modifier.padding(end = if (isNarrow) 45.dp else 0.dp)) {
                    if (runs.isEmpty()) {
                        // A benchmark with no entries at all shows this text instead of the
                        // options and graph. An empty result of the filters still shows the graph.
                        Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.25f).padding(35.dp)) {
                            Text("No data yet.", modifier = Modifier.align(Alignment.Center), fontStyle = FontStyle.Italic)
                        }
                    }
                    else Column(modifier = Modifier.padding(35.dp)) {
                        Row {
                            Text("Measurements", style = MaterialTheme.typography.headlineSmall)
                            Spacer(Modifier.width(10.dp))
                            Text(
                                if (showOptions) "(hide options)" else "(show options)",
                                modifier = Modifier.clickable { showOptions = !showOptions }.align(Alignment.Bottom),
                                color = linkColor,
                                textDecoration = TextDecoration.Underline,
                            )
                        }

                        // The option controls are only composed while the flag is set.
                        if (showOptions) Column(modifier = Modifier) {
                            //  Unit selection
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("View as: ", fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.width(5.dp))
                                SingleChoiceSegmentedButtonRow(modifier = Modifier.weight(1f)) {
                                    timeUnitSegments(dispUnit)
                                }
                            }
                            Spacer(modifier = Modifier.height(5.dp))

                            //  Warmup selection
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Display: ", fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.width(5.dp))
                                SingleChoiceSegmentedButtonRow(modifier = Modifier.weight(1f)) {
                                    warmupSegments(showWarmup)
                                }
                            }
                            Spacer(modifier = Modifier.height(5.dp))

                            //  Time filtering
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("Filter by timestamp: ", fontWeight = FontWeight.Bold)
                                    Spacer(modifier = Modifier.width(5.dp))
                                    // The slider works on a 0..1 range, so the time filter is a
                                    // fraction of the span rather than a raw timestamp.
                                    RangeSlider(
                                        timeBounds.value, { timeBounds.value = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        valueRange = 0f..1f
                                    )
                                }
                                Text(timeRange.value, modifier = Modifier.align(Alignment.End))
                            }
                        }

                        Spacer(Modifier.height(15.dp))

                        // The baseline comparison replaces the measurement graph only in narrow
                        // layouts. When wide, the comparison is shown in the side panel.
                        val blc = comparable
                        // blc is copied from the delegated comparable so that the null check can
                        // smart-cast it.
                        if (isNarrow && blc != null)
                            baselineGraph(baseline.value, baseMax, axisStyle, gridStyle, blc, dispUnit.value)
                        else
                            XYGraph(
                                rememberFloatLinearAxisModel(listOf(0f, xMax).autoScaleRange()),
                                rememberFloatLinearAxisModel(listOf(yMin, yMax).autoScaleRange()),
                                AxisContent(
                                    { Text(it.toString(), style = MaterialTheme.typography.labelMedium) },
                                    { },
                                    axisStyle
                                ),
                                AxisContent(
                                    { Text(it.toString(), style = MaterialTheme.typography.labelMedium) },
                                    { },
                                    axisStyle
                                ),
                                modifier = Modifier.weight(1f),
                                gridStyle = gridStyle
                            ) {
                                // The x axis always starts at 0 and the y axis spans yMin..yMax.
                                renderableLines(renderableEntries)
                            }
                    }
                }

                // The handle only exists in narrow layouts. It is drawn on top at the centre end.
                if (isNarrow) {
                    // toggleSide comes from RowOrPanel's mainContent and is passed on unchanged to
                    // the handle.
                    ExpandableSidePanel(
                        modifier = Modifier.width(45.dp).align(Alignment.CenterEnd),
                        toggleSide = toggleSide
                    )
                }
            }
        }

        // The side content gets the filter sets, the selection states and the comparison. Its
        // edits write back into the states held here, which restarts the effects above.
        sideContent(onSurface = true) { _, _ ->
            projectPlotAreaPanels(
                isNarrow, inputFilter, allInputs, allHardware, selectedHW, versions, versionFilter, editable,
                baseline, editingVersion, deletingVersion, comparable, axisStyle, gridStyle, baseMax, dispUnit.value,
                runs, vm::deleteEntry
            )
        }
    }

    // A set deletingVersion opens the confirmation. Confirming deletes by id through the view
    // model, and both choices clear the state.
    deletingVersion.value?.let { rmV ->
        ConfirmDeleteVersionDialog(
            rmV,
            onCancel = { deletingVersion.value = null },
            onDelete = { vm.deleteVersion(rmV.id); deletingVersion.value = null }
        )
    }

    // Editing works the same way: the dialog gets the version, and confirming passes its id with
    // the new name, colour and metadata to vm.updateLabel.
    editingVersion.value?.let { edV ->
        EditVersionDialog(
            edV,
            onCancel = { editingVersion.value = null },
            onUpdate = { id, name, color, meta ->
                vm.updateLabel(id, name, color, meta)
                editingVersion.value = null
            }
        )
    }
}

/**
 * One segment per TimeUnit entry, in declaration order. itemShape uses the index and count to
 * shape the ends of the row.
 */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.timeUnitSegments(currentUnit: MutableState<TimeUnit>) {
    TimeUnit.entries.forEachIndexed { idx, unit ->
        SegmentedButton(
            selected = (currentUnit.value == unit),
            onClick = remember(unit) { { currentUnit.value = unit } },
            shape = SegmentedButtonDefaults.itemShape(idx, TimeUnit.entries.size)
        ) {
            Text(unit.disp)
        }
    }
}

@Composable
private fun SingleChoiceSegmentedButtonRowScope.warmupSegments(displayWarmups: MutableState<Boolean>) {
    // The two segments share one Boolean, so exactly one of them is selected at any time.
    SegmentedButton(
        selected = !displayWarmups.value,
        onClick =  remember { { displayWarmups.value = false } },
        shape = SegmentedButtonDefaults.itemShape(0, 2),
        label = { Text("no warmups") }
    )
    SegmentedButton(
        selected = displayWarmups.value,
        onClick = remember { { displayWarmups.value = true } },
        shape = SegmentedButtonDefaults.itemShape(1, 2),
        label = { Text("show warmups") }
    )
}

/**
 * Draws one 3.dp line per prepared series, in the order of the active runs, so later runs are
 * drawn over earlier ones.
 */
@Composable
private fun XYGraphScope<Float, Float>.renderableLines(renderableEntries: MutableState<List<Pair<List<DefaultPoint<Float, Float>>, Color>>>) {
    renderableEntries.value.forEach { (data, color) ->
        LinePlot(
            lineStyle = LineStyle(
                brush = SolidColor(color),
                strokeWidth = 3.dp,
            ),
            data = data,
        )
    }
}

/**
 * Plot area panels: the version list and the input/hardware filter list side by side,
 * followed by the baseline comparison graph when the layout is not narrow.
 */
@Composable
private fun projectPlotAreaPanels(
    isNarrow: Boolean,
    inputFilter: MutableStateSet<String>,
    allInputs: Set<String>,
    allHardware: Set<String>,
    selectedHW: MutableState<String?>,
    versions: Map<Uuid, ProjectVM.Version>,
    versionFilter: MutableStateSet<ProjectVM.Version>,
    editable: Boolean,
    baseline: MutableState<ProjectVM.Version?>,
    editingVersion: MutableState<ProjectVM.Version?>,
    deletingVersion: MutableState<ProjectVM.Version?>,
    baselineComparison: List<Tuple4<String, Float, Color, Float>>?,
    style: AxisStyle,
    gridStyle: GridStyle,
    baselineMax: Float,
    currentUnit: TimeUnit,
    entries: List<ProjectVM.Entry>,
    onDeleteEntry: (Uuid) -> Unit,
) {
    // Reading the revision recomposes the lists when a filter changes.
    versionFilter.revision.value
    inputFilter.revision.value
    // The top row takes 0.33 of the height. The comparison chart below takes its own weight inside
    // baselineGraph.
    Column(Modifier.fillMaxHeight()) {
        Row(Modifier.weight(0.33f)) {
            Column(Modifier.weight(0.5f)) {
                Text("Versions", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Click a version to toggle its visibility.",
                    color = LocalContentColor.current.copy(alpha = 0.5f),
                    fontStyle = FontStyle.Italic,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(10.dp))
                if (versions.isEmpty()) {
                    Box(Modifier.fillMaxWidth().fillMaxHeight(0.25f)) {
                        Text(
                            "No versions yet.",
                            Modifier.align(Alignment.Center),
                            fontStyle = FontStyle.Italic
                        )
                    }
                } else {
                    LazyColumn(Modifier.padding(start = 5.dp)) {
                        // Versions are listed by name, not by id order, so the list order stays
                        // stable across reloads.
                        items(versions.values.sortedBy { it.name }) { lbl ->
                            VersionRow(lbl, versionFilter, versions, baseline, editable, editingVersion, deletingVersion)
                        }
                    }
                }
            }
            Spacer(Modifier.width(15.dp))
            LazyColumn(Modifier.weight(0.5f)) {
                item { Text("Inputs", style = MaterialTheme.typography.titleMedium) }
                item { HorizontalDivider() }
                // Every input of the project is listed, sorted, with a checkbox bound to the input
                // filter. Unchecking removes that input's runs from the plot and the comparison.
                items(allInputs.sorted()) { input ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = inputFilter.contains(input),
                            onCheckedChange = { if (it) inputFilter.add(input) else inputFilter.remove(input) }
                        )
                        Text(input, Modifier.weight(1f))
                    }
                }
                item { Spacer(Modifier.height(8.dp)) }
                item { Text("Hardware", style = MaterialTheme.typography.titleMedium) }
                item { HorizontalDivider() }
                // No hardware chosen shows every hardware; choosing one shows only its entries.
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The All hardware option selects the null state.
                        RadioButton(selected = selectedHW.value == null, onClick = { selectedHW.value = null })
                        Text("All hardware", fontStyle = FontStyle.Italic)
                    }
                }
                items(allHardware.sorted()) { hardware ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Radio buttons, so at most one hardware can be chosen at a time.
                        RadioButton(selected = selectedHW.value == hardware, onClick = { selectedHW.value = hardware })
                        Text(hardware)
                    }
                }
                item { Spacer(Modifier.height(8.dp)) }
                item { Text("Entries", style = MaterialTheme.typography.titleMedium) }
                item { HorizontalDivider() }
                // The benchmark's entries, newest first, each with its version, input and hardware.
                items(entries.reversed()) { entry ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The colour swatch matches the version colour used for the plotted lines.
                        Box(Modifier.size(12.dp).background(entry.label.uiColor))
                        Spacer(Modifier.width(5.dp))
                        Text("${entry.timeStamp.fmt()} ${entry.label.name} ${entry.input} ${entry.hardware}",
                            Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        if (editable)
                            // Deletion passes only the entry id to the callback, which is
                            // vm::deleteEntry.
                            IconButton(onClick = { onDeleteEntry(entry.id) }) { Icon(Icons.Default.Delete, "Delete entry") }
                    }
                }
            }
        }
        // In narrow layouts the chart is drawn in the main column instead of here, so it appears
        // in only one place.
        if (!isNarrow) {
            baselineComparison?.let { blc ->
                baselineGraph(baseline.value, baselineMax, style, gridStyle, blc, currentUnit)
            }
        }
    }
}

// One version of the side panel: clicking it toggles its visibility; the buttons edit it, make it
// the baseline and delete it.
@Composable
private fun VersionRow(
    lbl: ProjectVM.Version,
    versionFilter: MutableStateSet<ProjectVM.Version>,
    versions: Map<Uuid, ProjectVM.Version>,
    baseline: MutableState<ProjectVM.Version?>,
    editable: Boolean,
    editingVersion: MutableState<ProjectVM.Version?>,
    deletingVersion: MutableState<ProjectVM.Version?>,
) {
    // Example with versions A, B, C all shown: clicking B leaves only B. Clicking A then adds it,
    // giving A and B. Clicking B when only B is shown empties the set, which refills with all
    // three. Any click also clears the baseline.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Picking a version while all are shown isolates it; otherwise it is toggled, and
                // an emptied filter falls back to all versions.
                baseline.value = null
                if (versionFilter.size == versions.size) {
                    versionFilter.clear(); versionFilter.add(lbl)
                } else {
                    versionFilter.toggle(lbl)
                    if (versionFilter.isEmpty())
                        versionFilter.addAll(versions.values)
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(modifier = Modifier.weight(1.0f)) {
                // Hidden versions get the hollow swatch and a strike-through line drawn over the
                // row.
                QuickVersion(lbl, !versionFilter.contains(lbl))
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
            if (editable)
                IconButton(
                    onClick = { editingVersion.value = lbl },
                    modifier = Modifier.align(Alignment.CenterVertically)
                ) {
                    Icon(Icons.Default.Edit, "Edit")
                }

            // A second click on the baseline clears it.
            IconButton(
                onClick = { baseline.value = if (baseline.value == lbl) null else lbl },
                modifier = Modifier.align(Alignment.CenterVertically),
                enabled = versionFilter.contains(lbl)
            ) {
                // The baseline button is disabled while the version is hidden, so the baseline is
                // always a version that is shown.
                ProjectPlotAreaBaselineChip(lbl, baseline)
            }

            if (editable)
                IconButton(
                    onClick = { deletingVersion.value = lbl },
                    modifier = Modifier.align(Alignment.CenterVertically)
                ) {
                    Icon(Icons.Default.Delete, "Delete")
                }
        }
    }
}

/**
 * Shows a baseline marker if [lbl] is the current baseline, otherwise an icon to make it one.
 */
@Composable
private fun ProjectPlotAreaBaselineChip(lbl: ProjectVM.Version, baseline: MutableState<ProjectVM.Version?>) {
    // Equality on versions decides the marker, the same test the toggle uses.
    if (baseline.value == lbl) {
        Surface(modifier = Modifier.padding(5.dp), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.inverseSurface) {
            Text("baseline", Modifier.padding(horizontal = 10.dp))
        }
    } else Icon(Lucide.Ruler, "Use as baseline")
}

/**
 * Bar chart of the comparison rows. Each bar is one version's speedup over the baseline, in that
 * version's colour, and a line marks 1x.
 */
@Composable
fun ColumnScope.baselineGraph(
    baseline: ProjectVM.Version?,
    baselineMax: Float,
    style: AxisStyle,
    gridStyle: GridStyle,
    blc: List<Tuple4<String, Float, Color, Float>>,
    currentUnit: TimeUnit
) {
    Column(Modifier.weight(0.66f)) {
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(Modifier.height(1.dp))
        Spacer(Modifier.height(10.dp))

        Text("Speedup compared to ${baseline?.name ?: "<unknown version>"}",
            style = MaterialTheme.typography.headlineSmall
        )

        Spacer(Modifier.height(10.dp))

        // Splits the rows into names, speedups and colours. The fourth column is not used here.
        val (xs, ys, colors) = blc.unzip()

        // The category axis is rebuilt only when the rows change.
        val xmodel = remember(blc) { CategoryAxisModel(xs) }
        // The y axis runs from 0 to at least 1. With a largest speedup of 0.8, the range is 0..1,
        // so the 1x line stays visible.
        XYGraph(
            xAxisModel = xmodel,
            yAxisModel = rememberFloatLinearAxisModel(0f..max(baselineMax, 1f)),
            xAxisContent = AxisContent(
                {v -> AxisLabel(v, Modifier.padding(top=5.dp))},
                {},
                style
            ),
            yAxisContent = AxisContent(
                {AxisLabel("${it}x", Modifier.padding(end = 5.dp))},
                { AxisLabel("Speedup (${currentUnit.disp})") },
                style
            ),
            modifier = Modifier.weight(1f), gridStyle = gridStyle
        ) {
            // Bars are coloured by index, in the same order as the names.
            VerticalBarPlot(xs, ys, bar = { index ->
                DefaultVerticalBar(SolidColor(colors[index]))
            })

            // The line at 1.0 is the baseline's own level. Bars above it are faster than the
            // baseline, bars below are slower.
            HorizontalLineAnnotation(1.0f, LineStyle(SolidColor(LocalContentColor.current)))
        }
    }
}

/**
 * Single-line axis text. Long labels are cut with an ellipsis, not wrapped.
 */
@Composable
fun AxisLabel(label: String, modifier: Modifier = Modifier) {
    Text(label, modifier = modifier,
        color = MaterialTheme.colorScheme.onBackground,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The edit buffers start from the given values each time the dialog opens, because it leaves
 * composition when closed.
 */
@Composable
fun ProjectEditDialog(
    name: String,
    `public`: Boolean,
    onCancel: () -> Unit,
    onSave: (String, Boolean) -> Unit
) = Dialog(onDismissRequest = onCancel) {
    var updName by remember { mutableStateOf(name) }
    var isPublic by remember { mutableStateOf(`public`) }

    Surface(modifier = Modifier.padding(15.dp), shape = MaterialTheme.shapes.medium) {
    Column(Modifier.padding(8.dp).width(IntrinsicSize.Min), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Modify project", Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(updName, { updName = it }, Modifier.fillMaxWidth(), label = { Text("Name") })

        Spacer(Modifier.height(10.dp))
        Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(isPublic, { isPublic = it })
                Text("Public project")
            }
        }
        Spacer(Modifier.height(10.dp))

        // Only report a save when something actually changed
        CancelConfirmXRow(onCancel, {
            // The comparison uses the untrimmed text, so adding only spaces counts as a change
            // even though the trimmed name saved is unchanged.
            if (updName != name || isPublic != `public`)
                onSave(updName.trim(), isPublic)
        }, "Save", enabled = updName.trim().isNotBlank())
    }
    }
}

/**
 * The dialog itself only forwards the choice: dismissing calls onCancel and confirming calls
 * onDelete.
 */
@Composable
fun ConfirmDeleteProjectDialog(name: String, onCancel: () -> Unit, onDelete: () -> Unit) = Dialog(onDismissRequest = onCancel) {
    Surface(modifier = Modifier.padding(15.dp), shape = MaterialTheme.shapes.medium) {
        Column(modifier = Modifier.padding(8.dp).widthIn(min=250.dp).width(IntrinsicSize.Min),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Confirm deletion", modifier=Modifier.align(Alignment.CenterHorizontally), style=MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(10.dp))
            Text("Are you sure you want to delete $name?")
            Spacer(Modifier.height(10.dp))
            CancelConfirmXRow(onCancel, onDelete, "Delete")
        }
    }
}

/**
 * Same layout as the project confirmation, naming the benchmark.
 */
@Composable
fun ConfirmDeleteBenchmarkDialog(
    benchmark: ProjectVM.Benchmark, onCancel: () -> Unit, onDelete: () -> Unit
) {
    Dialog(onDismissRequest = onCancel) {
        Surface(modifier = Modifier.padding(15.dp), shape = MaterialTheme.shapes.medium) {
            Column(
                modifier = Modifier.padding(8.dp).widthIn(min = 250.dp).width(IntrinsicSize.Min)
            ) {
                Text(
                    "Confirm deletion",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.headlineMedium
                )

                Spacer(Modifier.height(10.dp))

                Text("Are you sure you want to delete ${benchmark.name}?")

                Spacer(Modifier.height(10.dp))

                CancelConfirmXRow(
                    onCancel, onDelete, "Delete"
                )
            }
        }
    }
}

/**
 * The name buffer lives inside the Dialog, so every opening starts empty.
 */
@Composable
fun AddBenchmarkDialog(onCancel: () -> Unit, onAdd: (String) -> Unit) {
    Dialog(onDismissRequest = onCancel) {
        var name by remember { mutableStateOf("") }

        Surface(modifier = Modifier.padding(15.dp), shape = MaterialTheme.shapes.medium) {
            Column(modifier = Modifier.padding(8.dp).width(IntrinsicSize.Min)) {
                Text(
                    "Create benchmark",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.headlineMedium
                )

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") }
                )

                Spacer(Modifier.height(10.dp))

                // Only the trimmed name is passed on. Blank input keeps Create disabled.
                CancelConfirmXRow(
                    onCancel, { onAdd(name.trim()) }, "Create",
                    enabled = name.trim().isNotBlank()
                )
            }
        }
    }
}

/**
 * The name buffer is held by EditBenchmarkSurface and passed down to the body.
 */
@Composable
fun EditBenchmarkDialog(benchmark: ProjectVM.Benchmark, onCancel: () -> Unit, onUpdate: (String) -> Unit) = Dialog(onDismissRequest = onCancel) {
	EditBenchmarkSurface(benchmark, onCancel, onUpdate)
}

/**
 * Stateless body: it shows the buffer it is given and checks the entered name against the
 * benchmark's current one.
 */
@Composable
private fun EditBenchmarkDialogBody(onCancel: () -> Unit, onUpdate: (String) -> Unit, benchmark: ProjectVM.Benchmark, name: MutableState<String>) {
    Column(
        Modifier
            .padding(8.dp)
            .width(IntrinsicSize.Min)
    ) {
            Text("Modify benchmark",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = MaterialTheme.typography.headlineMedium
            )
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it},
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Benchmark name") }
            )
            Spacer(Modifier.height(10.dp))

        // Update stays disabled until the trimmed name is non-blank and differs from the current
        // one.
        val nstr = name.value.trim()
        // With a current name of "sort", the input " sort " trims to the same text and stays
        // disabled, while "sort2" enables Update.
        val ok = nstr.isNotBlank() && nstr != benchmark.name

        CancelConfirmXRow(
            onCancel = onCancel,
            onConfirm = { onUpdate(name.value.trim()) },
            confirmText = "Update",
            enabled = ok
        )
    }
}

@Composable
private fun EditBenchmarkSurface(
    benchmark: ProjectVM.Benchmark,
    onCancel: () -> Unit,
    onUpdate: (String) -> Unit
) {
    // Remembered without a key, so the buffer starts from the name the benchmark had when the
    // dialog opened.
    val name = remember { mutableStateOf(benchmark.name) }

    Surface(
        modifier = Modifier
            .padding(15.dp)
            .widthIn(min = 400.dp),
        shape = MaterialTheme.shapes.medium
    ) { EditBenchmarkDialogBody(onCancel, onUpdate, benchmark, name) }
}

@Composable
fun AddVersionDialog(onCancel: () -> Unit, onAdd: (String, Color, String) -> Unit) = Dialog(onDismissRequest = onCancel) {
    var name by remember { mutableStateOf("") }
    // A new random colour is picked once per opening. Recompositions keep the user's choice.
    var color by remember { mutableStateOf(randomColor()) }
    var meta by remember { mutableStateOf("") }

    Surface(Modifier.padding(15.dp).widthIn(min = 400.dp), shape = MaterialTheme.shapes.medium) {
        Column(Modifier.padding(8.dp).width(IntrinsicSize.Min)) {
            Text("Create version", Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.headlineMedium)

            OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Name") })
            Spacer(Modifier.height(10.dp))
            KolorPicker(color, { color = it }, modifier = Modifier.aspectRatio(1f), showColorPreview = false)
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(meta, { meta = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Metadata") })
            Spacer(Modifier.height(10.dp))

            // Remembered per onAdd. It reads the delegated buffers when invoked, so the values at
            // click time are sent.
            val onConfirm = remember(onAdd) { { onAdd(name.trim(), color, meta.trim()) } }
            CancelConfirmXRow(onCancel = onCancel, onConfirm = onConfirm, confirmText = "Create", enabled = !name.trim().isBlank())
        }
    }
}

@Composable
fun EditVersionDialog(
  current: ProjectVM.Version,
  onCancel: () -> Unit,
  onUpdate: (Uuid, String, Color, String) -> Unit
) {
    Dialog(onDismissRequest = onCancel) {
        // Buffers start from the version being edited.
        var name by remember { mutableStateOf(current.name) }
        var color by remember { mutableStateOf(current.uiColor) }
        var meta by remember { mutableStateOf(current.meta) }

        Surface(
            modifier = Modifier.padding(15.dp).widthIn(min = 400.dp), shape = MaterialTheme.shapes.medium,
        ) {
            Column(modifier = Modifier.padding(8.dp).width(IntrinsicSize.Min)) {
                Text("Modify version", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.align(Alignment.CenterHorizontally))
                OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Version name") })
                Spacer(Modifier.height(10.dp))
                KolorPicker(color, { color = it }, modifier = Modifier.aspectRatio(1f))
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(meta, { meta = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Metadata description") })
                Spacer(Modifier.height(10.dp))
                // The name is trimmed, but the metadata is passed as typed.
                CancelConfirmXRow(onCancel, { onUpdate(current.id, name.trim(), color, meta) }, "Update", enabled = !name.trim().isBlank())
            }
        }
    }
}

/**
 * Unlike the other confirmations, this one uses its own button row, with the delete button in the
 * theme's error colours.
 */
@Composable
fun ConfirmDeleteVersionDialog(version: ProjectVM.Version, onCancel: () -> Unit, onDelete: () -> Unit) {
    Dialog(onDismissRequest = onCancel) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("Confirm Deletion", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(10.dp))
                Text("Are you sure you want to delete version ${version.name}?")
                Spacer(Modifier.height(15.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    TextButton(onCancel) { Text("Cancel") }
                    Button(onDelete, colors = ButtonDefaults.buttonColors(
                        contentColor = MaterialTheme.colorScheme.onError,
                        containerColor = MaterialTheme.colorScheme.error
                    )) {
                        Text("Delete")
                    }
                }
            }
        }
    }
}

/**
 * Collects one data entry: a version, the time unit, input and hardware names, and two
 * comma-separated number lists. onAdd receives them parsed.
 */
@Composable
fun AddEntryDialog(
  labels: Map<Uuid, ProjectVM.Version>,
  usedInputs: Set<String>,
  usedHardware: Set<String>,
  onCancel: () -> Unit,
  onAddLbl: (String, Color, String) -> Unit,
  onAdd: (ProjectVM.Version, List<Float>, List<Float>, TimeUnit, String, String) -> Unit
) {
  Dialog(onDismissRequest = onCancel) {
    // No version is preselected. Create stays disabled until one is chosen.
    val label = remember { mutableStateOf<ProjectVM.Version?>(null) }
    val addingLabel = remember { mutableStateOf(false) }
    val unit = remember { mutableStateOf(TimeUnit.SECONDS) }
    val input = remember { mutableStateOf("") }
    val hardware = remember { mutableStateOf("") }
    val warmups = remember { mutableStateOf("") }
    val measurements = remember { mutableStateOf("") }
    // Both parse results start from the empty text, which parses as an empty list without error.
    val warmupParsed = remember { mutableStateOf(addEntryParse("")) }
    val measureParsed = remember { mutableStateOf(addEntryParse("")) }
    // The whole text is parsed again on every edit, so a malformed number shows at once and keeps
    // Create disabled.
    LaunchedEffect(warmups.value) { warmupParsed.value = addEntryParse(warmups.value) }
    LaunchedEffect(measurements.value) { measureParsed.value = addEntryParse(measurements.value) }

    Surface(Modifier.padding(15.dp).widthIn(min = 500.dp), shape = MaterialTheme.shapes.medium) {
      AddEntryDialogContent(onCancel, onAdd, label, labels, addingLabel, unit, input, usedInputs, hardware, usedHardware,
        warmups, warmupParsed, measurements, measureParsed)
    }

    // The version dialog opens over the entry dialog. A version created here is not selected
    // automatically and has to be picked from the list.
    if (addingLabel.value) {
      AddVersionDialog({ addingLabel.value = false }) { name, color, meta ->
        onAddLbl(name, color, meta)
        addingLabel.value = false
      }
    }
  }
}

/**
 * Stateless content of the entry dialog. All values live in the states AddEntryDialog creates, so
 * they survive recompositions of this function.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun AddEntryDialogContent(
    onCancel: () -> Unit, onAdd: (ProjectVM.Version, List<Float>, List<Float>, TimeUnit, String, String) -> Unit,
    label: MutableState<ProjectVM.Version?>, labels: Map<Uuid, ProjectVM.Version>,
    addingLabel: MutableState<Boolean>, unit: MutableState<TimeUnit>, input: MutableState<String>,
    usedInputs: Set<String>, hardware: MutableState<String>, usedHardware: Set<String>,
    warmups: MutableState<String>, warmupParsed: MutableState<Either<String, List<Float>>>, measurements: MutableState<String>,
    measureParsed: MutableState<Either<String, List<Float>>>
) {
    Column(
        Modifier.padding(8.dp).width(IntrinsicSize.Min), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Create data entry", Modifier.align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.headlineMedium
        )
        Spacer(Modifier.height(5.dp))

        // The version dropdown opens from the select box and closes on a pick, on dismissal, or
        // when New version is chosen.
        val dropDownOpen = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            Surface(
                Modifier.fillMaxWidth().padding(8.dp), shape = MaterialTheme.shapes.small,
                tonalElevation = 2.dp,
            ) {
                VersionSelectBox(dropDownOpen, label)
            }
            DropdownMenu(dropDownOpen.value, { dropDownOpen.value = false }) {
                LabelMenuItems(labels, label, dropDownOpen, addingLabel)
            }
        }

        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            UnitSegmentedButtons(unit)
        }

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            val inputFocused = remember { mutableStateOf(false) }
            val hardwareFocused = remember { mutableStateOf(false) }
            Box(Modifier.weight(0.5f)) {
                // The suggestion box's expansion follows the field's focus alone, and its expand
                // requests are ignored.
                ExposedDropdownMenuBox(
                    inputFocused.value, {},
                ) {
                    InputField(usedInputs, input, inputFocused)
                }
            }
            Spacer(Modifier.width(5.dp))
            Box(Modifier.weight(0.5f)) {
                ExposedDropdownMenuBox(
                    hardwareFocused.value,
                    { inputFocused.value = false },
                ) {
                    HardwareDropdown(hardware, hardwareFocused, usedHardware)
                }
            }
        }

        Spacer(Modifier.height(7.dp))
        Text("Data (separate data points by commas)")
        Spacer(Modifier.height(5.dp))
        OutlinedTextField(
            warmups.value, { warmups.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Warmups") }, singleLine = false, minLines = 3,
        )
        ((warmupParsed.value as? Either.Error)?.errorData)?.let {
            Text(
                it, color = MaterialTheme.colorScheme.error, fontStyle = FontStyle.Italic
            )
        }

        Spacer(Modifier.height(5.dp))
        OutlinedTextField(
            measurements.value, { measurements.value = it },
            Modifier.fillMaxWidth(), label = { Text("Measurements") }, singleLine = false, minLines = 3,
        )
        ((measureParsed.value as? Either.Error)?.errorData)?.let {
            Text(
                it, color = MaterialTheme.colorScheme.error, fontStyle = FontStyle.Italic
            )
        }

        Spacer(Modifier.height(5.dp))
        // The non-null assertion and both casts depend on the enable condition below, which allows
        // a click only when all three hold.
        val confirmUp = remember(onAdd) {
            {
                onAdd(
                    label.value!!,
                    (warmupParsed.value as Either.Value).value,
                    (measureParsed.value as Either.Value).value,
                    unit.value, input.value, hardware.value
                )
            }
        }
        // Create needs a version, two lists that parsed without error and non-blank input and
        // hardware. An empty warmup text still counts as a valid empty list.
        val confirmEnable = label.value != null
                && warmupParsed.value is Either.Value
                && measureParsed.value is Either.Value
                && input.value.isNotBlank() && hardware.value.isNotBlank()
        CancelConfirmXRow(onCancel, confirmUp, "Create", enabled = confirmEnable)
    }
}

/**
 * Clicking anywhere in the box opens the version dropdown. It shows the chosen version or a
 * prompt.
 */
@Composable
fun VersionSelectBox(dropDownOpen: MutableState<Boolean>, label: MutableState<ProjectVM.Version?>) {
    Box(Modifier.fillMaxWidth().clickable { dropDownOpen.value = true }.padding(8.dp)) {
        when(val lbl = label.value) {
            null -> Text("Select version...", fontStyle = FontStyle.Italic)
            else -> QuickVersion(lbl)
        }
    }
}

/**
 * One item per version, in the map's iteration order, then a divider and an item that opens the
 * new-version dialog.
 */
@Composable
fun ColumnScope.LabelMenuItems(labels: Map<Uuid, ProjectVM.Version>, label: MutableState<ProjectVM.Version?>, dropDownOpen: MutableState<Boolean>, addingLabel: MutableState<Boolean>) {
    labels.values.forEach { lbl ->
        DropdownMenuItem(
            text = { QuickVersion(lbl) },
            onClick = { label.value = lbl; dropDownOpen.value = false }
        )
    }

    HorizontalDivider(Modifier.height(1.dp))

    DropdownMenuItem(
        text = { newLabelText() },
        onClick = { addingLabel.value = true; dropDownOpen.value = false }
    )
}

@Composable
fun newLabelText() = Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(Icons.Default.Add, contentDescription = "New version", modifier = Modifier.size(12.dp))
    Spacer(Modifier.width(6.dp))
    Text("New version...", fontStyle = FontStyle.Italic)
}

/**
 * Same one-segment-per-unit row as timeUnitSegments, but with the click handler built inline.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SingleChoiceSegmentedButtonRowScope.UnitSegmentedButtons(unit: MutableState<TimeUnit>) {
    TimeUnit.entries.forEachIndexed { idx, entry ->
        val selected = unit.value == entry

        SegmentedButton(
            selected = selected,
            onClick = { unit.value = entry },
            shape = SegmentedButtonDefaults.itemShape(idx, TimeUnit.entries.size),
            label = { Text(entry.disp) }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.InputField(usedInputs: Set<String>, inputState: MutableState<String>, inputFocusedState: MutableState<Boolean>) {
    OutlinedTextField(
        value = inputState.value,
        onValueChange = { inputState.value = it },
        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable).onFocusChanged { inputFocusedState.value = it.isFocused },
        label = { Text("Input") },
    )
    // The popup is not focusable, so the text field keeps focus and typing continues while
    // suggestions are shown. It only opens when focused and when earlier inputs exist.
    DropdownMenu(expanded = inputFocusedState.value && usedInputs.isNotEmpty(), onDismissRequest = {}, properties = PopupProperties(focusable = false)) {
        // Earlier inputs that contain the typed text, ignoring case, are offered as suggestions.
        usedInputs.filter { it.lowercase().contains(inputState.value.lowercase()) }
            .sorted()
            .forEach { inp ->
                DropdownMenuItem(
                    text = { Text(inp) },
                    onClick = { inputState.value = inp }
                )
            }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.HardwareDropdown(
    hardware: MutableState<String>,
    hardwareFocused: MutableState<Boolean>,
    usedHardware: Set<String>
) {
    OutlinedTextField(
        value = hardware.value,
        onValueChange = { hardware.value = it },
        modifier = Modifier
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable)
            .onFocusChanged { hardwareFocused.value = it.isFocused },
        label = { Text("Hardware") }
    )
    // Unlike the input field, dismissing this menu clears the focus flag, which closes it until
    // focus changes again.
    DropdownMenu(
        expanded = hardwareFocused.value && usedHardware.isNotEmpty(),
        onDismissRequest = { hardwareFocused.value = false },
        properties = PopupProperties(focusable = false)
    ) {
        // Case-insensitive substring match. An empty field matches every entry, and picking one
        // replaces the typed text.
        usedHardware.filter { it.lowercase().contains(hardware.value.lowercase()) }
            .sorted()
            .forEach { hw ->
                DropdownMenuItem(
                    text = { Text(hw) },
                    onClick = { hardware.value = hw }
                )
            }
    }
}

/**
 * Splits on commas, trims each part and skips empty parts. Every non-empty part must parse as a
 * Float. For example, "1, 2.5, , x" gives no list but the error "Invalid elements: x".
 */
fun addEntryParse(text: String): Either<String, List<Float>> {
    val parts = text.split(',')
    val parsed = ArrayList<Float>(parts.size)
    val invalids = mutableListOf<String>()
    parts.forEach {
        val trim = it.trim()
        // Empty pieces, such as trailing commas or blank text, are skipped instead of being
        // reported, so "" parses to an empty list.
        if(trim.isNotEmpty()) {
            val f = trim.toFloatOrNull()
            if(f != null) parsed.add(f)
            else invalids.add(trim)
        }
    }
    // Bad parts made only of letters or digits are listed bare, and others are quoted: "a b" is
    // shown as 'a b'.
    return if(invalids.isEmpty()) value(parsed)
           else error("Invalid elements: ${invalids.joinToString(", ") { 
                if(it.trim().all { c -> c.isLetterOrDigit() }) it.trim() 
                else "'${it.trim()}'" }}")
}

/**
 * Renders one monitor event as a line. Start and end events are italic. Messages carry timestamp,
 * stream and styling taken from their ANSI options.
 */
@Composable
fun MonitorMessage(msg: ServerMonitorEvent.ITextEvent) {
    when (msg) {
        is ServerMonitorEvent.ApplicationEnd -> Text(
            "[" + msg.time.fmt() + "] Application finished " +
                    "with exit code ${msg.exitCode}.",
            fontStyle = FontStyle.Italic
        )

        is ServerMonitorEvent.ApplicationStart -> Text(
            "[" + msg.time.fmt() + "] Application started.",
            fontStyle = FontStyle.Italic
        )

        is ServerMonitorEvent.Message -> {
            // The options are unpacked into a set of flags. Bold and underline are independent of
            // the colours.
            val opts = ANSI.unpack(msg.options).toSet()
            val bold = if (opts.contains(ANSI.BOLD)) FontWeight.Bold else null
            val underline = if (opts.contains(ANSI.UNDERLINE)) TextDecoration.Underline else null
            // The first matching colour in this order wins, so a message flagged both red and
            // green is shown red.
            val fgColor = when {
                opts.contains(ANSI.FG_RED) -> Color.Red
                opts.contains(ANSI.FG_GREEN) -> Color.Green
                opts.contains(ANSI.FG_YELLOW) -> Color.Yellow
                opts.contains(ANSI.FG_BLUE) -> Color.Blue
                opts.contains(ANSI.FG_GRAY) -> Color.Gray
                else -> LocalContentColor.current
            }
            val bgColor = when {
                opts.contains(ANSI.BG_RED) -> Color.Red
                opts.contains(ANSI.BG_GREEN) -> Color.Green
                opts.contains(ANSI.BG_YELLOW) -> Color.Yellow
                opts.contains(ANSI.BG_BLUE) -> Color.Blue
                opts.contains(ANSI.BG_GRAY) -> Color.Gray
                else -> null
            }
            // Without a background flag, the row keeps the list's black background.
            Box((if (bgColor != null) Modifier.background(bgColor) else Modifier).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Standard output is tagged O. Any other stream is tagged E.
                Text(
                    "[${msg.timeStamp.fmt()}] " +
                            "[${if (msg.stream == Stream.STDOUT) 'O' else 'E'}] " + msg.message,
                    color = fgColor, fontWeight = bold, textDecoration = underline
                )
            }
        }
    }
}

/**
 * Full-screen log dialog. Autoscroll is on by default and follows new messages to the last line.
 */
@Composable
fun MonitorDialog(name: String, logs: List<ServerMonitorEvent.ITextEvent>, onClose: () -> Unit, onClear: () -> Unit) {
    val scroll = remember { mutableStateOf(true) }
    val listState = rememberLazyListState()

    // Restarts when the log list or the checkbox changes. It scrolls to the last index only while
    // autoscroll is on and there are messages.
    LaunchedEffect(scroll.value, logs) {
        if (scroll.value && logs.isNotEmpty())
            listState.animateScrollToItem(logs.size - 1)
    }

    // Platform default width is turned off so the dialog can fill the screen apart from its
    // padding.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(tonalElevation = AlertDialogDefaults.TonalElevation, shape = AlertDialogDefaults.shape, modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("Monitoring \"$name\"", fontWeight = FontWeight.Bold)

                // The list takes the remaining height and shares its state with the autoscroll
                // effect.
                LazyColumn(Modifier.weight(1f).fillMaxWidth().background(Color.Black), state = listState) {
                    items(logs) { msg ->
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                            MonitorMessage(msg)
                        }
                    }
                }

                Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Checkbox(scroll.value, onCheckedChange = { scroll.value = it })
                    Text("Autoscroll", Modifier.alignByBaseline().wrapContentHeight())
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = onClear) { Text("Clear") }
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = onClose, colors = ButtonDefaults.buttonColors(containerColor = Color.Red, contentColor = Color.Black)) {
                        Text(
                            "Close"
                        )
                    }
                }
            }
        }
    }
}

/**
 * Compact version display: a colour swatch as tall as the text, the name, and the metadata or a
 * placeholder.
 */
@Composable
fun QuickVersion(lbl: ProjectVM.Version, hollow: Boolean = false){
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
        modifier = Modifier.height(IntrinsicSize.Min).padding(vertical = 3.dp)
    ) {
        // fillMaxHeight with a 1:1 aspect ratio, inside a row measured at IntrinsicSize.Min, makes
        // the swatch a square as tall as the text column.
        Box(modifier = Modifier.fillMaxHeight().aspectRatio(1f).background(lbl.uiColor)){
            // Hollow versions get a half-transparent grey square at 75% of the swatch, drawn over
            // its centre.
            if(hollow)
                Box(
                    modifier = Modifier.fillMaxHeight(.75f).aspectRatio(1f).align(Alignment.Center).background(Color.Gray.copy(alpha = .5f))
                )
        }

        Spacer(modifier = Modifier.width(15.dp))

        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = lbl.name, overflow = TextOverflow.Ellipsis, maxLines = 1)

            // Blank metadata is replaced by a fainter placeholder, so every version shows two
            // lines.
            if(lbl.meta.isNotBlank())
                Text(
                    text = lbl.meta,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    color = LocalContentColor.current.copy(alpha = .75f),
                    style = MaterialTheme.typography.bodySmall
                )
            else
                Text(
                    text = "(no meta-data for version)",
                    color = LocalContentColor.current.copy(alpha = .5f),
                    style = MaterialTheme.typography.bodySmall
                )
        }
    }
}
