package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.common.ServerMonitorEvent
import androidx.compose.runtime.Composer
import kotlin.uuid.Uuid

// This file holds part of the ProjectView.kt top-level declarations: the empty-state
// and add-benchmark overlay composables, the view-model callbacks, the
// recomposition wrappers for the project view and monitor message, and the monitor log list items.
// Members used here but declared elsewhere in the file:
//   fun ProjectView(id: Uuid, forceBack: () -> Unit, composer: Composer?, changed: Int)
//   fun MonitorMessage(msg: ServerMonitorEvent.ITextEvent, composer: Composer?, changed: Int)
@Composable
private fun clickableScrim(addingBenchmark: MutableState<Boolean>) {
    Box(
        Modifier
            .clickable {
                // Tapping anywhere outside the button dismisses the add-benchmark overlay.
                addingBenchmark.value = false
            }
            .fillMaxSize()
    )
}

@Composable
private fun benchmarkEmptyState(addingBenchmark: MutableState<Boolean>) {
    Box(Modifier.fillMaxSize()) {
        Text("No benchmarks yet...", fontStyle = FontStyle.Italic, modifier = Modifier.align(Alignment.Center))

        if (addingBenchmark.value) {
            // Clicks on the scrim show no press feedback.
            CompositionLocalProvider(LocalIndication provides NoFeedbackIndication()) {
                clickableScrim(addingBenchmark)
            }
        }

        // Declared after the scrim so the button draws above it and still takes taps while the
        // overlay is open.
        Box(Modifier.align(Alignment.BottomEnd).padding(25.dp)) {
            IconButton(
                onClick = {
                    addingBenchmark.value = true
                }, modifier = Modifier.scale(1.5f), shape = MaterialTheme.shapes.medium, content = {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            )
        }
    }
}

private fun updateProjectField(vm: ProjectVM, name: String, b: Boolean?) = vm.update(name, b)
private fun submitNewBenchmark(vm: ProjectVM, addingBenchmark: MutableState<Boolean>, it: String) {
    vm.mkBenchmark(it)
    // The overlay closes once the benchmark request has been handed to the view model.
    addingBenchmark.value = false
}

// Re-runs ProjectView when its recompose scope is restarted.
private fun restartProjectView(id: Uuid, forceBack: () -> Unit, changed: Int, composer: Composer?, force: Int) {

    // Setting the lowest bit of the changed flags forces the restarted body to run even when no
    // argument differs.
    ProjectView(id, forceBack, composer, updateChangedFlags(changed or 1))
}

// Re-runs MonitorMessage when its recompose scope is restarted.
private fun restartMonitorMessage(msg: ServerMonitorEvent.ITextEvent, changed: Int, composer: Composer?, force: Int) {
    // Same forced restart as for ProjectView.
    MonitorMessage(msg, composer, updateChangedFlags(changed or 1))
}

private fun LazyListScope.monitorLogItems(logs: List<ServerMonitorEvent.ITextEvent>) {
    items(logs) {
        // Zero marks every argument as unknown, so MonitorMessage compares its message itself
        // rather than skipping.
        MonitorMessage(it, currentComposer, 0)
    }
}
