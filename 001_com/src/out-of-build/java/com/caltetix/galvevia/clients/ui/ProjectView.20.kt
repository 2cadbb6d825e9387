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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caltetix.galvevia.clients.data.ProjectVM

@Composable
fun ConfirmDeleteBenchmarkDialog(
    benchmark: ProjectVM.Benchmark, onCancel: () -> Unit, onDelete: () -> Unit
) {
    // Tapping outside or pressing back runs onCancel, the same as the Cancel button.
    Dialog(onDismissRequest = onCancel) {
        Surface(modifier = Modifier.padding(15.dp), shape = MaterialTheme.shapes.medium) {
            // The column is at least 250dp wide. Beyond that it takes the children's minimum
            // intrinsic width, so a long benchmark name wraps instead of widening the dialog.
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

                // onDelete only reports the confirmation, and the caller does the deletion.
                CancelConfirmXRow(
                    onCancel, onDelete, "Delete"
                )
            }
        }
    }
}

@Composable
fun AddBenchmarkDialog(onCancel: () -> Unit, onAdd: (String) -> Unit) {
    Dialog(onDismissRequest = onCancel) {
        // This state lives inside the dialog content, so the name starts empty each time the
        // dialog enters composition.
        var name by remember { mutableStateOf("") }

        Surface(modifier = Modifier.padding(15.dp), shape = MaterialTheme.shapes.medium) {
            // The text field fills the column, and the column takes the minimum intrinsic width of
            // its children.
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

                // Only allow creating when the trimmed name is non-blank
                CancelConfirmXRow(
                    onCancel, { onAdd(name.trim()) }, "Create",
                    isEnabled = name.trim().isNotBlank()
                )
            }
        }
    }
}
