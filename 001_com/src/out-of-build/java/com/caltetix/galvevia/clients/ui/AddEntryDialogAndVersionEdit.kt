/*
 * Compose UI for adding a measured entry to a project, plus helpers for editing a version. The add
 * dialog keeps raw text and parsed lists as remembered state, and re-parses the text whenever it
 * changes. Its state and callbacks are passed to addEntryDialogFields, and a nested version dialog
 * opens while addingLabel is true. The edit helpers write text into state holders, then compare
 * the trimmed values with the current version before calling onUpdate.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.clients.nonEq
import com.caltetix.galvevia.common.TimeUnit
import com.caltetix.galvevia.common.value
import java.util.UUID

@Composable
private fun AddEntryDialog(
    labels: Map<String, ProjectVM.Label>,
    usedInputs: Set<ProjectVM.Input?>,
    usedHardware: Set<String>,
    onCancel: () -> Unit,
    onAddLbl: (String, Color, String) -> Unit,
    onAdd: (ProjectVM.Label, TimeUnit, ProjectVM.Input?, Set<ProjectVM.Hardware>, Set<ProjectVM.Warmup>, List<Long>) -> Unit
) {
    // No label is selected at first; remember keeps all this state across recompositions, but it
    // resets when the dialog leaves composition.
    val label =          remember {mutableStateOf<String?>(null)}
    val warmups =        remember {mutableStateOf("")}
    val measurements =   remember {mutableStateOf("")}
    val unit =           remember {mutableStateOf(TimeUnit.SECONDS)}
    val input =          remember {mutableStateOf("")}
    val hardware =       remember {mutableStateOf("")}
    val addingLabel =    remember {mutableStateOf(false)}
    // Parsed lists start as empty lists wrapped by value; the effects below also run once on first
    // composition with the empty text.
    val warmupParsed =   remember {mutableStateOf(value(listOf<Long>()))}
    val measureParsed =  remember {mutableStateOf(value(listOf<Long>()))}

    // Re-parse the raw text whenever it changes
    LaunchedEffect(warmups.value) { addEntryDialogWarmupParse(warmups, warmupParsed) }
    // Keyed on the text, so each edit cancels a still-running parse and starts a new one.
    LaunchedEffect(measurements.value) { addEntryDialogMeasureParse(measurements, measureParsed) }

    Surface(
        modifier = Modifier.padding(15.dp).widthIn(min = 400.dp),
        shape = MaterialTheme.shapes.medium
    ) {
        // The same state holders the effects update are handed down, so the fields can show the
        // latest parse results.
        addEntryDialogFields(onCancel, onAdd, label, labels, addingLabel, unit, input, usedInputs, hardware, usedHardware, warmups, warmupParsed, measurements, measureParsed)
    }

    // Closing the version dialog only clears addingLabel; text typed into the entry fields is
    // kept.
    if(addingLabel.value) AddVersionDialog({addingLabel.value = false}, onAddLbl)
}

/**
 * Plain assignment, so any composable reading the name recomposes.
 */
internal fun editNameChanged(name: MutableState<String>, newName: String) {
    name.value = newName
}

internal fun editMetaChanged(meta: MutableState<String>, newMeta: String) {
    meta.value = newMeta
}

// Only fields that differ from the current version are passed on; unchanged ones become null
internal fun saveVersionEdit(current: ProjectVM.Version, onUpdate: (UUID, String?, Color?, String?) -> Unit, name: MutableState<String>, color: MutableState<Color>, meta: MutableState<String>) {
    // Name and meta are trimmed before comparing, while color is compared as it is.
    val useName = nonEq(name.value.trim(), current.name)
    val useColor = nonEq(color.value, current.uiColor)
    val useMeta = nonEq(meta.value.trim(), current.meta)
    onUpdate(current.id, useName,useColor, useMeta)
}
