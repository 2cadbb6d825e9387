/*
 * Builds the body of a dialog that creates a data entry, with every piece of state supplied by the
 * caller as MutableState holders that the widgets read and write. The label selector and its
 * dropdown share a local open flag, and the input and hardware pickers each get a local expanded
 * flag. The two data fields show the Error side of their caller-supplied parse results beneath
 * them. The confirm action is enabled only when every required value is present, and it hands the
 * parsed values and strings to onAdd.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.common.Either

// Content column of the add-entry dialog: label picker, unit choice, input and hardware
// pickers, the data fields with their parse errors, and the cancel and confirm row.
@Composable private fun AddEntryDialogContent(
    onCancel: () -> Unit, onAdd: (ProjectVM.Version, Any, Any, String, String, String) -> Unit,
    label: MutableState<ProjectVM.Version?>, labels: Map<String, ProjectVM.Version>,
    addingLabel: MutableState<Boolean>, unit: MutableState<String>, input: MutableState<String>,
    usedInputs: Set<String>, hardware: MutableState<String>, usedHardware: Set<String>,
    warmups: MutableState<String>, warmupParsed: MutableState<Either<String, Any>>, measurements: MutableState<String>,
    measureParsed: MutableState<Either<String, Any>>
) {
    // IntrinsicSize.Min sizes the column to its children's minimum intrinsic width, so the
    // fillMaxWidth children stretch to that width and not to the whole dialog.
    Column(
        Modifier.padding(8.dp).width(IntrinsicSize.Min), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Create data entry", Modifier.align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.headlineMedium
        )
        Spacer(Modifier.height(5.dp))

        // The open flag is remembered across recompositions and shared by the selector and the
        // menu items, and the menu's dismiss request resets it to false.
        val dropDownOpen = remember { mutableStateOf(false) }
        // DropdownMenu positions itself relative to its parent, so putting it in the same Box
        // anchors it to the selector surface.
        Box(contentAlignment = Alignment.TopStart) {
            Surface(
                Modifier.fillMaxWidth().padding(8.dp), shape = MaterialTheme.shapes.small,
                tonalElevation = 2.dp,
            ) {
                labelSelector(dropDownOpen, label)
            }
            DropdownMenu(dropDownOpen.value, { dropDownOpen.value = false }) {
                labelMenuItems(labels, label, dropDownOpen, addingLabel)
            }
        }

        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            unitOptions(unit)
        }

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each flag drives the expanded argument of one ExposedDropdownMenuBox, and both are
            // remembered within this Row.
            val inputFocused = remember { mutableStateOf(false) }
            val hardwareFocused = remember { mutableStateOf(false) }
            Box(Modifier.weight(0.5f)) {
                // The expand callback is empty here, so only inputMenu, through inputFocused,
                // changes whether this box is open.
                ExposedDropdownMenuBox(
                    inputFocused.value, {},
                ) {
                    inputMenu(input, inputFocused, usedInputs)
                }
            }
            Spacer(Modifier.width(5.dp))
            Box(Modifier.weight(0.5f)) {
                ExposedDropdownMenuBox(
                    hardwareFocused.value,
                    { inputFocused.value = false },
                ) {
                    hardwareMenu(hardware, hardwareFocused, usedHardware)
                }
            }
        }

        Spacer(Modifier.height(7.dp))
        Text("Data (separate data points by commas)")
        Spacer(Modifier.height(5.dp))
        OutlinedTextField(
            warmups.value, { warmups.value = it }, Modifier.fillMaxWidth(),
            label = { warmupsHint() }, singleLine = false, minLines = 10,
        )
        ((warmupParsed.value as? Either.Error)?.errorData)?.let {
            // This is reached only when the parse result is Either.Error, because for Either.Value
            // the safe cast yields null and nothing is drawn.
            Text(
                it, color = MaterialTheme.colorScheme.error, fontStyle = FontStyle.Italic
            )
        }

        Spacer(Modifier.height(5.dp))
        OutlinedTextField(
            measurements.value, { measurements.value = it },
            Modifier.fillMaxWidth(), label = { measurementsHint() }, singleLine = false, minLines = 10,
        )
        ((measureParsed.value as? Either.Error)?.errorData)?.let {
            Text(
                it, color = MaterialTheme.colorScheme.error, fontStyle = FontStyle.Italic
            )
        }

        Spacer(Modifier.height(5.dp))
        // remember(onAdd) keeps one lambda instance until onAdd changes. The lambda reads the
        // state values when it runs, not when it is created, so edits made after the first
        // composition are still passed on. Its non-null assertions rely on confirmEnable.
        val confirmUp = remember(onAdd) {
            {
                onAdd(
                    label.value!!,
                    (warmupParsed.value as? Either.Value)?.value!!,
                    (measureParsed.value as? Either.Value)?.value!!,
                    unit.value, input.value, hardware.value
                )
            }
        }
        // For example, with a label chosen, both parses holding Either.Value and input "gpu", a
        // hardware value of "  " still disables confirm because the blank string fails isNotBlank.
        val confirmEnable = label.value != null
                && warmupParsed.value is Either.Value
                && measureParsed.value is Either.Value
                && input.value.isNotBlank() && hardware.value.isNotBlank()
        // The row receives the remembered lambda as its confirm action, together with the computed
        // enable flag.
        CancelConfirmXRow(onCancel, confirmUp, "Create", confirmEnable = confirmEnable)
    }
}
