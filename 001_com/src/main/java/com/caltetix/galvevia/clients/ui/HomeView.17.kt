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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the create-project dialog: the name field, the public checkbox and the
// cancel and confirm row.
@Composable
private fun createProjectDialogContent(
    onCancel: () -> Unit,
    onCreate: (String, Boolean) -> Unit,
    name: MutableState<String>,
    isPublic: MutableState<Boolean>,
) {
    // IntrinsicSize.Min sizes the column to the largest minimum width of its children, so the
    // fillMaxWidth text field stretches only to that width.
    Column(modifier = Modifier.padding(8.dp).width(IntrinsicSize.Min)) {
        Text("Create project", modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.headlineMedium)

        // Name and visibility live in caller-owned state, so each keystroke or checkbox toggle is
        // written back to the caller.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Project name") }
        )
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.align(Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(checked = isPublic.value, onCheckedChange = { isPublic.value = it })
                Text("Public project")
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
        // Create stays disabled while the name is empty or only whitespace, and onCreate gets the
        // trimmed name, so "  Demo " is passed as "Demo".
        CancelConfirmXRow(
            onCancel,
            { onCreate.invoke(name.value.trim(), isPublic.value) },
            "Create",
            confirmEnabled = name.value.trim().isNotBlank()
        )
    }
}
