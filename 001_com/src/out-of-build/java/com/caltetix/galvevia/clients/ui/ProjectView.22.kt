package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caltetix.galvevia.clients.randomColor
import com.kborowy.colorpicker.KolorPicker

// Dialog asking for a version's name, colour and metadata; both text fields are trimmed before onAdd gets them.
@Composable
fun AddVersionDialog(onCancel: () -> Unit, onAdd: (String, Color, String) -> Unit) = Dialog(onDismissRequest = onCancel) {
    var name by remember { mutableStateOf("") }
    // The random starting colour is remembered, so recomposition does not pick a new one while the
    // dialog stays open.
    var color by remember { mutableStateOf(randomColor()) }
    var meta by remember { mutableStateOf("") }

    Surface(Modifier.padding(15.dp).widthIn(min = 400.dp), shape = MaterialTheme.shapes.medium) {
        Column(Modifier.padding(8.dp).width(IntrinsicSize.Min)) {
            Text("Create version", Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.headlineMedium)

            OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Name") })
            Spacer(Modifier.height(10.dp))
            // Square picker sized to the column's width.
            KolorPicker(color, { color = it }, modifier = Modifier.aspectRatio(1f), showColorPreview = false)
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(meta, { meta = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Metadata") })
            Spacer(Modifier.height(10.dp))

            // Keyed only on onAdd, yet the lambda reads the state-backed name, color and meta when
            // it runs, so it submits the current input rather than values captured when it was
            // created.
            val onConfirm = remember(onAdd) { { onAdd(name.trim(), color, meta.trim()) } }
            // A name that is empty or only whitespace keeps Create disabled, so onAdd never gets
            // an empty name.
            CancelConfirmXRow(cancel = onCancel, confirm = onConfirm, name = "Create", enabled = !name.trim().isBlank())
        }
    }
}
