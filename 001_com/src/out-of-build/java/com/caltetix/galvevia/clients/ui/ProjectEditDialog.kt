/*
 * Shows the project edit form on a padded Material surface, keeping the edited name and public
 * flag as remembered state passed to the body with the incoming values.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ProjectEditDialog(name: String, public: Boolean, onCancel: () -> Unit, onSave: (String, Boolean) -> Unit) {
    // Without keys, remember seeds these from the parameters only on first composition, so later
    // changes to name or public do not reset them.
    val updName = remember { mutableStateOf(name) }
    val isPublic = remember { mutableStateOf(public) }
    Surface(modifier = Modifier.padding(15.dp), shape=MaterialTheme.shapes.medium) {
        ProjectEditDialogBody(onCancel, onSave, name, public, updName, isPublic)
    }
}
