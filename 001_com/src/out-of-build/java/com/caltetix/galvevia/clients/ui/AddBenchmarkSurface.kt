/*
 * Wraps the add-benchmark dialog body in a rounded surface that owns the name being typed, and
 * adds two setters that replace a string state's value with new text.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun AddBenchmarkSurface(onCancel: () -> Unit, onAdd: (String) -> Unit) {
    // Starts empty and lives here rather than in the body, so typed text survives while the
    // surface stays composed.
    val name = remember { mutableStateOf("") }

    // Padding comes first, so the 15 dp margin lies outside the surface and the 400 dp minimum
    // width applies to the surface itself.
    Surface(
        modifier = Modifier
            .padding(15.dp)
            .widthIn(min = 400.dp),
        shape = MaterialTheme.shapes.medium
    ) { AddBenchmarkDialogBody(onCancel, onAdd, name) }
}

/**
 * Compose re-reads the state, so readers of it recompose.
 */
private fun addVersionNameChanged(name: MutableState<String>, text: String) { name.value = text }
private fun addVersionMetaChanged(meta: MutableState<String>, text: String) { meta.value = text }
