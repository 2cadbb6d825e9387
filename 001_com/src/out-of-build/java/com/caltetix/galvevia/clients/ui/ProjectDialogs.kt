/*
 * Each function opens a Compose Dialog and fills it with the matching Content composable, passing
 * its arguments on unchanged. A dismiss request from outside the content, such as a back press or
 * a tap beyond the dialog, calls onCancel, the same callback the content receives.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import com.caltetix.galvevia.clients.data.ProjectVM

/**
 * The name and public arguments are the starting values; onSave's String and Boolean mirror them.
 */
@Composable
fun ProjectEditDialog(name: String, public: Boolean, onCancel: () -> Unit, onSave: (String, Boolean) -> Unit) = Dialog(onDismissRequest = onCancel) {
	ProjectEditDialogContent(name, public, onCancel, onSave)
}

@Composable
fun ConfirmDeleteProjectDialog(name: String, onCancel: () -> Unit, onDelete: () -> Unit) = Dialog(onDismissRequest = onCancel) {
	ConfirmDeleteProjectDialogContent(name, onCancel, onDelete)
}

@Composable
fun ConfirmDeleteBenchmarkDialog(benchmark: ProjectVM.Benchmark, onCancel: () -> Unit, onDelete: () -> Unit) = Dialog(onDismissRequest = onCancel) {
	ConfirmDeleteBenchmarkDialogContent(benchmark, onCancel, onDelete)
}

/**
 * Takes no starting value, unlike EditBenchmarkDialog, which receives the benchmark being changed.
 */
@Composable
fun AddBenchmarkDialog(onCancel: () -> Unit, onAdd: (String) -> Unit) = Dialog(onDismissRequest = onCancel) {
	AddBenchmarkDialogContent(onCancel, onAdd)
}

@Composable
fun EditBenchmarkDialog(benchmark: ProjectVM.Benchmark, onCancel: () -> Unit, onUpdate: (String) -> Unit) = Dialog(onDismissRequest = onCancel) {
	EditBenchmarkDialogContent(benchmark, onCancel, onUpdate)
}

/**
 * onAdd takes a Color between two Strings.
 */
@Composable
fun AddVersionDialog(onCancel: () -> Unit, onAdd: (String, Color, String) -> Unit) = Dialog(onDismissRequest = onCancel) {
	AddVersionDialogContent(onCancel, onAdd)
}
