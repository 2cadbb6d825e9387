package com.caltetix.galvevia.clients.ui

import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

// This file shows one part of the ProjectView screen's file-level helpers. It holds the
// hardware dropdown of the add-entry dialog and the warmups and measurements change handlers.
// Members used here and declared elsewhere in the file:
// private fun isHardwareFocused(hardwareFocused: MutableState<Boolean>): Boolean
// private fun setHardwareFocused(hardwareFocused: MutableState<Boolean>, focused: Boolean)
// private fun setWarmups(warmups: MutableState<String>, s: String)
// private fun setMeasurements(measurements: MutableState<String>, s: String)
// private fun readHardware(hardware: MutableState<String>): String
// private fun onHardwareChanged(hardware: MutableState<String>, it: String)
// private fun onHardwareFocusChanged(hardwareFocused: MutableState<Boolean>, it: FocusState)
// @Composable private fun ColumnScope.HardwareMenuItems(usedHardware: Set<String>, hardware: MutableState<String>)

// Editable hardware field whose menu of used hardware is open while the field has focus.
@Composable
private fun ExposedDropdownMenuBoxScope.HardwareDropdown(
    hardware: MutableState<String>,
    hardwareFocused: MutableState<Boolean>,
    usedHardware: Set<String>
) {
    // PrimaryEditable anchors the menu to this field while keeping it typable, and focus changes
    // feed hardwareFocused, which decides whether the menu is open.
    OutlinedTextField(
        value = readHardware(hardware),
        onValueChange = { onHardwareChanged(hardware, it) },
        modifier = Modifier
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable)
            .onFocusChanged { onHardwareFocusChanged(hardwareFocused, it) },
        label = { Text("Hardware") }
    )
    // The menu is open exactly while hardwareFocused is true; a dismiss clears that flag, so the
    // menu closes even if the field keeps focus.
    ExposedDropdownMenu(
        expanded = isHardwareFocused(hardwareFocused),
        onDismissRequest = { setHardwareFocused(hardwareFocused, false) }
    ) {
        // The entries come from usedHardware and get the hardware state so that a pick can change
        // it.
        HardwareMenuItems(usedHardware, hardware)
    }
}

/**
 * The typed text goes on unchanged and is not parsed here.
 */
private fun warmupsChanged(warmups: MutableState<String>, it: String) {
    setWarmups(warmups, it)
}

/**
 * As with warmups, the raw text goes on without parsing.
 */
private fun measurementsChanged(measurements: MutableState<String>, it: String) {
    setMeasurements(measurements, it)
}
