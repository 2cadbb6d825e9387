/*
 * Draws a benchmark panel with a header row, the plot area below it and, in editable mode, a
 * floating form for adding benchmarks. The header has paging arrows, a field for renaming the
 * current benchmark, a selectable list of benchmarks and a snapshot button. Every data change goes
 * to the ProjectVM: the arrows write vm.page, clicking a row writes vm.selected, and the rename,
 * add and snapshot actions call its methods. Which form is open and which row is being edited is
 * kept in remembered local state, so it lasts across recompositions.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.ProjectVM

@Composable
fun ProjectPanel(vm: ProjectVM, currentIndex: Int, benchmarks: List<ProjectVM.Benchmark>, currentBenchmark: ProjectVM.Benchmark?, editable: Boolean) {
    var addOpen by remember { mutableStateOf(false) }
    // Holds the key of the one row being renamed, so only one inline editor can be open at a time.
    var editing by remember { mutableStateOf<String?>(null) }
    // Clicking Delete on a row stores that row's key here.
    var deleting by remember { mutableStateOf<String?>(null) }
    // The add form starts with "label" and "data" as prefilled text; after the first add, both
    // fields are empty.
    var addingLabel by remember { mutableStateOf("label") }
    var addingData by remember { mutableStateOf("data") }
    // Empty fields get names from vm.randomName(); a label "" with data "x" becomes
    // addBenchmark(random, ["x"]). The fields are cleared afterwards, so pressing Done again adds
    // a benchmark with random names.
    val onAddBenchmark: () -> Unit = {
        val safeLabel = addingLabel.ifEmpty { vm.randomName() }
        val safeData = addingData.ifEmpty { vm.randomName() }
        addingLabel = ""
        addingData = ""
        vm.addBenchmark(safeLabel, listOf(safeData))
    }

    Column(Modifier.fillMaxSize()) {
        Surface(Modifier.fillMaxWidth(), MaterialTheme.shapes.medium, tonalElevation = 10.dp) {
            Row(Modifier.padding(5.dp), verticalAlignment = Alignment.CenterVertically) {
                // Arrows appear only when there are more than three benchmarks; otherwise a 30dp
                // spacer holds the middle surface in the same place.
                if (benchmarks.size > 3) {
                    // Enabled based on currentIndex, but the click moves vm.page back by one.
                    IconButton({ vm.page -= 1 }, enabled = currentIndex > 0) {
                        Icon(Icons.Default.KeyboardArrowLeft, "Next page")
                    }
                } else {
                    Spacer(Modifier.width(30.dp))
                }

                Surface(Modifier.weight(1f, true).padding(horizontal = 10.dp), MaterialTheme.shapes.small, tonalElevation = 2.dp) {
                    Row(Modifier.padding(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f, true).padding(horizontal = 10.dp)) {
                            TextField(benchmarks.getOrNull(currentIndex)?.label ?: "", {
                                // Empty input is dropped, so the field can't be cleared; every
                                // other edit calls vm.rename at once, on each keystroke.
                                if (it.isEmpty()) return@TextField
                                vm.rename(it)
                            }, Modifier.fillMaxWidth(), textStyle = MaterialTheme.typography.bodySmall)
                            benchmarks.forEachIndexed { bchIdx, bch ->
                                val isSelected = currentIndex == bchIdx

                                // Wraps a row in a menu item whose click selects this benchmark,
                                // tinted with the secondary color when it is the current one.
                                @Composable fun Label(content: @Composable () -> Unit) {
                                    DropdownMenuItem(text = content, { vm.selected = bch }, if (isSelected) Modifier.background(MaterialTheme.colorScheme.secondary) else Modifier)
                                }

                                if (editing == bch.key) {
                                    // The draft starts as the benchmark's label when the editor
                                    // opens, and edits stay local until Done is pressed.
                                    var label by remember { mutableStateOf(bch.label) }
                                    Label {
                                        TextField(label, { label = it }, Modifier.fillMaxWidth(), trailingIcon = { DoneButton(){
                                            // Only this commits the new name; clearing editing
                                            // switches the row back to its display form.
                                            vm.renameBenchmark(bch, label)
                                            editing = null
                                        } }, singleLine = true, textStyle = MaterialTheme.typography.bodySmall)
                                    }
                                } else {
                                    // Rename opens this row's editor and replaces any other open
                                    // editor, because editing holds a single key.
                                    Label { TooltipIconLabel(bch.label, Icons.Default.Edit, "Rename", { editing = bch.key }, Icons.Default.Delete, "Delete", { deleting = bch.key }, true, "Check out different points in time for this benchmark") }
                                }
                            }
                        }

                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Enabled whenever vm.selected is set, but the snapshot is taken for
                            // the currentBenchmark parameter.
                            IconButton({ vm.addBenchmarkSnapshot(currentBenchmark) }, enabled = vm.selected != null) { Icon(Icons.Default.Add, "Commit") }
                            Text("Snapshot", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                if (benchmarks.size > 3) {
                    // Enabled while currentIndex is before the last benchmark; the click moves
                    // vm.page forward by one.
                    IconButton({ vm.page += 1 }, enabled = currentIndex < benchmarks.size - 1) {
                        Icon(Icons.Default.KeyboardArrowRight, "Next page")
                    }
                } else {
                    Spacer(Modifier.width(30.dp))
                }
            }
        }

        Box(Modifier.fillMaxSize()) {
            ProjectPlotArea(vm, currentBenchmark)
            // Without edit rights, only the plot area is shown.
            if (editable) {
                if (addOpen) {
                    // Clicking anywhere outside the add controls closes them, without visual feedback
                    CompositionLocalProvider(LocalIndication provides NoFeedbackIndication()) {
                        // The scrim is composed before the form column, so the form sits on top
                        // and gets its own clicks, while clicks elsewhere fall through to this
                        // scrim.
                        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background.copy(alpha = 0.5f)).clickable { addOpen = false })
                    }
                }
                Column(Modifier.align(Alignment.BottomEnd).padding(40.dp), horizontalAlignment = Alignment.End) {
                    if (addOpen) {
                        // Measured widths of the three fields; the column takes the widest
                        var lblWidth by remember { mutableStateOf(1000.dp) }
                        // The 1000dp start only affects the first frame. After layout, each
                        // callback stores that field's real width, and the column shrinks to the
                        // widest one. For example, widths of 260, 280 and 300dp make a 300dp
                        // column with the narrower fields aligned right.
                        var dataWidth by remember { mutableStateOf(1000.dp) }
                        var benchWidth by remember { mutableStateOf(1000.dp) }
                        // Needed to turn the pixel sizes from onGloballyPositioned into dp.
                        val density: Density = LocalDensity.current
                        Column(Modifier.width(maxOf(lblWidth, dataWidth, benchWidth)), horizontalAlignment = Alignment.End) {
                            Surface(Modifier.onGloballyPositioned { with(density) { benchWidth = it.size.width.toDp() } }, MaterialTheme.shapes.small, shadowElevation = 10.dp) {
                                // A disabled, empty TextField serves as a "Benchmark" heading that
                                // carries the Done button. The disabled colors are overridden so
                                // it keeps the normal text look, and Done leaves the form open.
                                TextField("", {}, enabled = false, leadingIcon = { Text("Benchmark") }, trailingIcon = { DoneButton(onAddBenchmark) }, colors = TextFieldDefaults.colors(disabledTextColor = MaterialTheme.colorScheme.onSurface, disabledContainerColor = Color.Unspecified, disabledIndicatorColor = Color.Unspecified, disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant))
                            }
                            Spacer(Modifier.height(15.dp))
                            Surface(Modifier.onGloballyPositioned { with(density) { lblWidth = it.size.width.toDp() } }, MaterialTheme.shapes.small, shadowElevation = 10.dp) {
                                TextField(addingLabel, { addingLabel = it }, leadingIcon = { Text("Label") }, singleLine = true, textStyle = MaterialTheme.typography.bodySmall)
                            }
                            Spacer(Modifier.height(10.dp))
                            Surface(Modifier.onGloballyPositioned { with(density) { dataWidth = it.size.width.toDp() } }, MaterialTheme.shapes.small, shadowElevation = 10.dp) {
                                TextField(addingData, { addingData = it }, leadingIcon = { Text("Data") }, singleLine = true, textStyle = MaterialTheme.typography.bodySmall)
                            }
                            Spacer(Modifier.height(15.dp))
                        }
                    }
                    // Toggles the form and the scrim together; the icon and its description switch
                    // between Close and Add.
                    IconButton(onClick = { addOpen = !addOpen }, Modifier.scale(1.5f), shape = MaterialTheme.shapes.medium) {
                        Icon(if (addOpen) Icons.Default.Close else Icons.Default.AddCircle, if (addOpen) "Close" else "Add")
                    }
                }
            }
        }
    }
}
