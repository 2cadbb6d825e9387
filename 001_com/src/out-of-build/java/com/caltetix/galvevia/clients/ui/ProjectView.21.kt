package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.ProjectVM

@Composable
private fun AddBenchmarkSurface(onCancel: () -> Unit, onAdd: (String) -> Unit) {
    // Starts empty and lives here rather than in the body, so typed text survives while the
    // surface stays composed.
    val name = remember { mutableStateOf("") }

    Surface(
        modifier = Modifier
            .padding(15.dp)
            .widthIn(min = 400.dp),
        shape = MaterialTheme.shapes.medium
    ) { AddBenchmarkDialogBody(onCancel, onAdd, name) }
}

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

        val nstr = name.value.trim()
        // Update is enabled only for a non-blank name that differs from the current one after
        // trimming. With current name "foo", the input "  foo  " trims to "foo" and stays
        // disabled.
        val ok = nstr.isNotBlank() && nstr != benchmark.name

        CancelConfirmXRow(
            onCancel = onCancel,
            onConfirm = { onUpdate(name.value.trim()) },
            confirmText = "Update",
            enableConfirm = ok
        )
    }
}

@Composable
private fun EditBenchmarkSurface(
    benchmark: ProjectVM.Benchmark,
    onCancel: () -> Unit,
    onUpdate: (String) -> Unit
) {
    // Seeded once from benchmark.name. Without a key, a later change to benchmark does not reset
    // the field while this stays in composition.
    val name = remember { mutableStateOf(benchmark.name) }

    Surface(
        modifier = Modifier
            .padding(15.dp)
            .widthIn(min = 400.dp),
        shape = MaterialTheme.shapes.medium
    ) { EditBenchmarkDialogBody(onCancel, onUpdate, benchmark, name) }
}

private fun addVersionNameChanged(name: MutableState<String>, text: String) { name.value = text }
private fun addVersionMetaChanged(meta: MutableState<String>, text: String) { meta.value = text }
