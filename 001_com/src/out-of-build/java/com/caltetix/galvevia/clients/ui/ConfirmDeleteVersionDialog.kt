/*
 * Provides Compose UI pieces: a modal dialog confirming deletion of a project version, and a label
 * that appends a colon. The dialog holds no state and leaves the deletion to the caller through
 * its two callbacks.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caltetix.galvevia.clients.data.ProjectVM

/**
 * The opt-in is needed because FlowRow is an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ConfirmDeleteVersionDialog(version: ProjectVM.Version, onCancel: () -> Unit, onDelete: () -> Unit) {
    // Back or an outside tap runs the same callback as Cancel, so dismissing never deletes.
    Dialog(onDismissRequest = onCancel) {
        Surface(Modifier.padding(15.dp), MaterialTheme.shapes.medium) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Are you sure?", style = MaterialTheme.typography.headlineMedium)
                Text("Are you sure you want to delete version ${version.id.shortHash} (${""}) and ALL benchmarks associated with this version?")
                // FlowRow lets the buttons wrap onto a second line when the dialog is narrow.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Button(onClick = onCancel) { Text("Cancel") }
                    Button(onClick = onDelete) { Text("Delete") }
                }
            }
        }
    }
}

@Composable
fun AxisLabel(label: String, modifier: Modifier = Modifier) {
    Column(verticalArrangement = Arrangement.Center, modifier = modifier) {
        // A label "Time" renders as "Time:", centred vertically within the modifier's bounds.
        Text("${label}:", textAlign = TextAlign.End)
    }
}

// Wraps an entry in single quotes.
private fun formatQuotedEntry(it: String): CharSequence {
    // For example "v1" yields "'v1'"; quotes inside the entry are not escaped.
    return "'${it}'"
}
