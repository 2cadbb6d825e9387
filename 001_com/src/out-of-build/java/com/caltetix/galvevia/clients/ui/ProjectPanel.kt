/*
 * Draws the current benchmark's panel on a padded, elevated surface and holds the open flags for
 * its dialogs. SpineLayout gets callbacks that only set those flags; while a flag is true, its
 * dialog is composed after the surface. Each dialog's confirm callback passes the user's input to
 * the view model.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.ProjectVM
import kotlin.uuid.Uuid

// Shows the panel for the current benchmark and, when opened, the add-label,
// add-entry, edit-benchmark and delete-benchmark dialogs.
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
    // The add menu's state lives here; SpineLayout reads it and changes it through
    // onAddOpenChange.
    var addOpen by remember { mutableStateOf(false) }

    // Each dialog has one flag, and remember keeps it across recompositions.
    var addVersionsOpen by remember { mutableStateOf(false) }
    var addDataOpen by remember { mutableStateOf(false) }
    var editOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 10.dp,
    ) { SpineLayout(
        proj = vm,
        editable = editable,
        benchmarkInd = currentIndex,
        benchmarks = benchmarks,
        showEdit = { editOpen = true },
        onDeleteRequest = { deleteOpen = true },
        onAddBenchmark = onAddBenchmark,
        addOpen = addOpen,
        onAddOpenChange = { addOpen = it },
        onAddLabel = { addVersionsOpen = true },
        onAddEntry = { addDataOpen = true },
        evaluation = currentBenchmark,
    ) }

    // The confirm lambda is remembered with vm as its key, so a new one is made only when the view
    // model changes. It clears addOpen, and addVersionsOpen is cleared by the dismiss callback.
    if(addVersionsOpen){
        AddVersionDialog(
            { addVersionsOpen = false; addOpen = false },
            remember(vm){
                { name, color, meta ->
                    vm.mkLabel(name, color, meta)
                    addOpen = false
                }
            }
        )
    }

    // These are read through getValue delegation, so the entry dialog gets the view model's
    // current lists.
    val inputs by vm.inputs
    val hw by vm.hardware

    if(addDataOpen){
        AddEntryDialog(
            versions = versions,
            inputs = inputs,
            hardware = hw,
            onDismiss = { addDataOpen = false; addOpen = false },
            onCreateLabel = remember(vm){ { name, color, meta -> vm.mkLabel(name, color, meta) } },
            onConfirm = remember(vm) { { version, inputs, hardware, unit, label, data ->
                vm.addEntry(version, inputs, hardware, unit, label, data)
                // onCreateLabel closes nothing, so the entry form stays open after a new label is
                // made.
                addOpen = false
            }}
        )
    }

    // currentBenchmark is a remember key, so the rename callback uses the id of the benchmark now
    // shown.
    if(editOpen){
        EditBenchmarkDialog(
            benchmark = currentBenchmark,
            onDismiss = { editOpen = false },
            onConfirm = remember(vm, currentBenchmark){ { new -> vm.renameBenchmark(currentBenchmark.id, new) } }
        )
    }

    // On confirm, the current benchmark is deleted by id and then the dialog is closed.
    if(deleteOpen){
        ConfirmDeleteBenchmarkDialog(
            benchmark = currentBenchmark,
            onDismiss = { deleteOpen = false },
            onConfirm = remember(vm, currentBenchmark) { { vm.deleteBenchmark(currentBenchmark.id); deleteOpen = false } }
        )
    }
}
