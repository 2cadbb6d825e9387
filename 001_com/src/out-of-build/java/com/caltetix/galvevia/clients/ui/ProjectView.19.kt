package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ProjectEditDialog(name: String, public: Boolean, onCancel: () -> Unit, onSave: (String, Boolean) -> Unit) {
    // The state is seeded once from name and public, so later changes to those arguments do not
    // reset an edit in progress while this dialog stays composed.
    val updName = remember { mutableStateOf(name) }
    val isPublic = remember { mutableStateOf(public) }
    Surface(modifier = Modifier.padding(15.dp), shape=MaterialTheme.shapes.medium) {
        ProjectEditDialogBody(onCancel, onSave, name, public, updName, isPublic)
    }
}

@Composable
fun ConfirmDeleteProjectDialog(name: String, onCancel: () -> Unit, onDelete: () -> Unit) {
    Surface(modifier = Modifier.padding(15.dp), shape = MaterialTheme.shapes.medium) {
        // The column is at least 250dp wide and otherwise as narrow as its content's minimum
        // intrinsic width, so a long name wraps instead of widening the dialog.
        Column(modifier = Modifier.padding(8.dp).widthIn(min=250.dp).width(IntrinsicSize.Min),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Confirm deletion", modifier=Modifier.align(Alignment.CenterHorizontally), style=MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(10.dp))
            Text("Are you sure you want to delete $name?")
            Spacer(Modifier.height(10.dp))
            // This dialog deletes nothing itself; deletion happens only through onDelete.
            CancelConfirmXRow(onCancel, onDelete, "Delete")
        }
    }
}
