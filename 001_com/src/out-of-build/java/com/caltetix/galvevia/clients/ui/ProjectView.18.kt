package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Dialog for editing a project's name and visibility.
@Composable
fun ProjectEditDialog(
    name: String,
    `public`: Boolean,
    onCancel: () -> Unit,
    onSave: (String, Boolean) -> Unit
) = Dialog(onDismissRequest = onCancel) {
    // remember has no keys, so these fields take the initial name and visibility once; later
    // changes to the parameters do not reset them while the dialog stays open.
    var updName by remember { mutableStateOf(name) }
    var isPublic by remember { mutableStateOf(`public`) }

    // IntrinsicSize.Min sizes the column to its children's minimum intrinsic width, so the
    // fillMaxWidth text field spans that width instead of the whole dialog.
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


        // Save is disabled while the name is empty or only whitespace.
        CancelConfirmXRow(onCancel, {
            // Only report a save when something actually changed
            if (updName != name || isPublic != `public`)
                onSave(updName.trim(), isPublic)
        }, "Save", enabled = updName.trim().isNotBlank())
    }
}
