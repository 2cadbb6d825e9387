/*
 * Builds autocomplete support for two text values, an input and a hardware entry, each kept in a
 * caller-owned MutableState together with a focus flag. Typing and focus events go through small
 * handlers that pass the new value to the matching setter along with its state. The input field's
 * menu is expanded according to its focus flag. Each suggestion list reads the current text on
 * every recomposition, and clicking a suggestion writes it back into the same text state.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged

// Input field of the add-entry dialog; the suggestion menu is shown while the field has focus.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.InputField(usedInputs: Set<String>, inputState: androidx.compose.runtime.MutableState<String>, inputFocusedState: androidx.compose.runtime.MutableState<Boolean>) {
    // menuAnchor with PrimaryEditable makes this field the menu's anchor while keeping it
    // typeable, and onFocusChanged feeds focus into the flag that opens the menu.
    OutlinedTextField(
        value = inputText(inputState),
        onValueChange = { onInputValueChange(inputState, it) },
        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable).onFocusChanged { onInputFocusChange(inputFocusedState, it) },
        label = { Text("Input") },
    )
    // Dismissal is a no-op, so expansion follows only what isInputFocused returns for the focus
    // flag.
    ExposedDropdownMenu(expanded = isInputFocused(inputFocusedState), onDismissRequest = {}) {
        InputSuggestions(usedInputs, inputState)
    }
}

private fun onInputValueChange(inputState: androidx.compose.runtime.MutableState<String>, value: String) {
    setInputText(inputState, value)
}

private fun onInputFocusChange(inputFocusedState: androidx.compose.runtime.MutableState<Boolean>, focusState: FocusState) {
    setInputFocused(inputFocusedState, focusState.isFocused)
}

// Known inputs containing the typed text (case-insensitive), sorted.
@Composable
private fun ColumnScope.InputSuggestions(usedInputs: Set<String>, inputState: androidx.compose.runtime.MutableState<String>) {
    // Matching is a case-insensitive substring test, and an empty text matches every entry. For
    // example, typing "al" against {"Beta", "alpha", "ALPS"} keeps "alpha" and "ALPS". Natural
    // String order then lists "ALPS" before "alpha", since uppercase sorts first.
    usedInputs.filter { it.lowercase().contains(inputText(inputState).lowercase()) }
        .sorted()
        .forEach { inp ->
            DropdownMenuItem(
                text = { InputSuggestionText(inp) },
                onClick = { selectInputSuggestion(inp, inputState) }
            )
        }
}

@Composable
private fun InputSuggestionText(inp: String) {
    Text(inp)
}

private fun selectInputSuggestion(inp: String, inputState: androidx.compose.runtime.MutableState<String>) {
    // The chosen suggestion is written into the text state, which also changes the filter applied
    // on the next recomposition.
    setInputText(inputState, inp)
}

// Expanded-state change of the hardware dropdown box: clears the input field's focus flag.
private fun onHardwareExpandedChange(inputFocusedState: androidx.compose.runtime.MutableState<Boolean>, expanded: Boolean) {
    setInputFocused(inputFocusedState, false)
}

private fun onHardwareValueChange(hardwareState: androidx.compose.runtime.MutableState<String>, value: String) {
    setHardwareText(hardwareState, value)
}

private fun onHardwareFocusChange(hardwareFocusedState: androidx.compose.runtime.MutableState<Boolean>, focusState: FocusState) {
    setHardwareFocused(hardwareFocusedState, focusState.isFocused)
}

// Known hardware entries containing the typed text (case-insensitive), sorted.
@Composable
private fun ColumnScope.HardwareSuggestions(usedHardware: Set<String>, hardwareState: androidx.compose.runtime.MutableState<String>) {
    // This uses the same filter and sort rules as InputSuggestions, applied to the hardware text.
    usedHardware.filter { it.lowercase().contains(hardwareText(hardwareState).lowercase()) }
        .sorted()
        .forEach { hw ->
            DropdownMenuItem(
                text = { HardwareSuggestionText(hw) },
                onClick = { selectHardwareSuggestion(hw, hardwareState) }
            )
        }
}

@Composable
private fun HardwareSuggestionText(hw: String) {
    Text(hw)
}

private fun selectHardwareSuggestion(hw: String, hardwareState: androidx.compose.runtime.MutableState<String>) {
    // Selecting a suggestion replaces the whole hardware text with the chosen entry.
    setHardwareText(hardwareState, hw)
}
