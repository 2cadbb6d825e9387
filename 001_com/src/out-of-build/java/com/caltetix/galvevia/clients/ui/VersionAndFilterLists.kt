/*
 * Builds the lazy-list rows of two plot-area side panels, and each row's controls write directly
 * into the shared state holders passed in. Each version row has a filter checkbox and a baseline
 * radio button, plus edit and delete buttons when editing is allowed. The edit and delete buttons
 * only record the chosen version in state. Inputs and hardware are split into selected and
 * unselected groups by set arithmetic whenever the list content is rebuilt.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.MutableStateSet
import com.caltetix.galvevia.clients.data.ProjectVM
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// Content of the versions list in the plot area: one row per version, ordered by version number.
@OptIn(ExperimentalUuidApi::class)
internal fun LazyListScope.versionListContent(
    versions: State<Map<Uuid, ProjectVM.Version>>,
    versionFilter: MutableStateSet<Uuid>,
    baseline: MutableState<ProjectVM.Version?>,
    editable: State<Boolean>,
    editingVersion: MutableState<ProjectVM.Version?>,
    deletingVersion: MutableState<UInt?>,
) {
    // Map pairs are sorted by version number, so the map's iteration order does not affect row
    // order.
    items(versions.value.toList().sortedBy { it.second.version }) { (id, version) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box is checked when the version's id is in versionFilter, and toggling it adds
            // or removes that id.
            Checkbox(
                checked = id in versionFilter,
                onCheckedChange = { if (it) versionFilter.add(id) else versionFilter.remove(id) }
            )
            // A baseline counts as selected when its version number matches, even if it is a
            // different instance. onClick looks up the current map entry by id, so the baseline
            // gets the map's latest value.
            RadioButton(
                selected = baseline.value?.version == version.version,
                onClick = { baseline.value = versions.value[id] }
            )
            // The row shows the hash when the version has no name.
            Text(version.name ?: version.hash, Modifier.weight(1f))
            // Edit and delete controls appear only while editable is true.
            if (editable.value) {
                IconButton(onClick = { editingVersion.value = version }) {
                    Icon(Icons.Default.Edit, contentDescription = "Edit Version")
                }
                // Delete stores only the version number, whereas edit stores the whole Version
                // object.
                IconButton(onClick = { deletingVersion.value = version.version }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete Version")
                }
            }
        }
    }
}

// Content of the filter list in the plot area: the visible inputs (those in the filter first,
// then the rest, each sorted by name), followed by the hardware (enabled first, then the rest).
internal fun LazyListScope.filterListContent(
    inputFilter: MutableStateSet<String>,
    enabledHardware: MutableStateSet<String>,
    visibleInputs: MutableState<Set<String>>,
    allInputs: State<Set<String>>,
    enabledInputs: MutableStateSet<String>,
    allHardware: State<Set<String>>,
    filterHardware: MutableState<Boolean>,
) {
    item { Text("Inputs", style = MaterialTheme.typography.titleMedium) }
    item { Spacer(Modifier.height(8.dp)) }
    item { HorizontalDivider() }

    // This group holds visible inputs that are in the filter. For example, visible {a,b,c} with
    // filter {b,x} gives [b], and x is not listed because it is not visible.
    items(visibleInputs.value.intersect(inputFilter.toSet()).sorted()) { input ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box is always checked here, so unchecking it can only remove the input. It is
            // disabled for inputs missing from allInputs.
            Checkbox(
                checked = true,
                onCheckedChange = { inputFilter.remove(input) },
                enabled = input in allInputs.value
            )
            Text(input, Modifier.weight(1f))
            // Only filtered inputs get the switch that toggles membership in enabledInputs.
            Switch(
                checked = input in enabledInputs,
                onCheckedChange = { if (it) enabledInputs.add(input) else enabledInputs.remove(input) }
            )
        }
    }
    // The remaining visible inputs go here, [a,c] in the example above. Checking one adds it to
    // the filter, which moves it to the first group.
    items((visibleInputs.value - inputFilter.toSet()).sorted()) { input ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = false,
                onCheckedChange = { inputFilter.add(input) },
                enabled = input in allInputs.value
            )
            Text(input)
        }
    }

    item { Spacer(Modifier.height(8.dp)) }
    item { HorizontalDivider() }
    item { Spacer(Modifier.height(8.dp)) }
    item { Text("Hardware", style = MaterialTheme.typography.titleMedium) }
    item { Spacer(Modifier.height(8.dp)) }
    item { HorizontalDivider() }

    // No sort is applied, so hardware rows follow the set's iteration order.
    items(allHardware.value.intersect(enabledHardware.toSet()).toList()) { hardware ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Every enabled hardware row is bound to the same single filterHardware flag, so
            // toggling any one of them flips all of them.
            Checkbox(
                checked = filterHardware.value,
                onCheckedChange = { filterHardware.value = it }
            )
            Text(hardware)
        }
    }
    // Hardware that is not enabled is shown as muted text with no control.
    items((allHardware.value - enabledHardware.toSet()).toList()) { hardware ->
        Text(hardware, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
